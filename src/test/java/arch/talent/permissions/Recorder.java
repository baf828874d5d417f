/*
 * Records each permission and rationale callback as one text line in a single list, so tests can
 * compare both the content and the order of events. A line holds the event kind, the calls count
 * and the lists, which print as [a, b].
 */
package arch.talent.permissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes down every callback as one line, in order.
 */
class Recorder implements PermissionCallbacks, RationaleCallbacks {
    final List<String> events = new ArrayList<>();

    @Override
    public void onPermissionGranted(int calls, List<String> granted, boolean allGranted) {
        events.add("granted " + calls + " " + granted + " " + allGranted);
    }

    @Override
    public void onPermissionDenied(int calls, List<String> denied, List<String> deniedPermanently) {
        events.add("denied " + calls + " " + denied + " " + deniedPermanently);
    }

    @Override
    public void onFinishPermissionRequest(int result) {
        events.add("finish " + result);
    }

    @Override
    public void onRationaleAccepted(Chain chain) {
        events.add("rationale accepted");
    }

    @Override
    public void onRationaleDenied(Chain chain) {
        events.add("rationale denied");
    }

    Request request(Chain chain) {
        return new Request(chain, this, this);
    }
}
