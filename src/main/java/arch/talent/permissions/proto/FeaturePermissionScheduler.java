/*
 * Lets custom code take over a chain: PermissionsDog sends any chain that a scheduler matches to
 * the holder activity, which calls scheduleRequestPermission and doesn't show the system dialog.
 */
package arch.talent.permissions.proto;

import android.app.Activity;
import android.content.Context;

import arch.talent.permissions.Chain;

/**
 * Grants permissions that the system dialog can't, such as a special permission set on a system
 * screen. The holder activity checks the permissions again when it resumes.
 */
public interface FeaturePermissionScheduler {

    /**
     * Whether this scheduler takes over the chain.
     */
    boolean isMatch(Context context, Chain chain);

    void scheduleRequestPermission(Activity activity, Chain chain) throws Exception;
}
