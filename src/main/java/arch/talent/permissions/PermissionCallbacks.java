/*
 * Declares the callbacks through which a holder reports each round of answers and then the chain's
 * final code; codes 1 to 3 come from PermissionsDog.onRequestPermissionsResult.
 */
package arch.talent.permissions;

import java.util.List;

/**
 * What became of a chain. {@code calls} counts the asks before this one, starting at 0.
 */
public interface PermissionCallbacks {

    void onPermissionGranted(int calls, List<String> granted, boolean allGranted);

    /**
     * @param deniedPermanently those of {@code denied} that the system no longer asks for
     */
    void onPermissionDenied(int calls, List<String> denied, List<String> deniedPermanently);

    /**
     * @param result 1 all granted, 2 denied, 3 denied permanently, 4 a feature scheduler failed,
     *               0 nothing reported
     */
    void onFinishPermissionRequest(int result);
}
