package arch.talent.permissions.proto;

import android.content.Intent;
import android.support.annotation.NonNull;

import arch.talent.permissions.Chain;

/**
 * A holder that runs chains: the rationale and settings pages answer through it.
 */
public interface PermissionDispatcher {

    /**
     * The rationale was accepted: ask the system for the chain's permissions.
     */
    void dispatchRequestPermission(@NonNull Chain chain);

    /**
     * The user declined: report every permission of the chain denied and move on.
     */
    void dispatchCancelRequestPermission(@NonNull Chain chain);

    /**
     * Each holder inherits this from its fragment or activity, so that the settings page's result
     * comes back to the holder's own onActivityResult.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
