/*
 * Pairs a chain with its permission and rationale callbacks so that PermissionsDog can register
 * both with the holder; only the chain itself travels in a Bundle.
 */
package arch.talent.permissions;

/**
 * A chain with the callbacks that hear of it.
 */
public class Request {
    private final Chain mChain;
    private final PermissionCallbacks mCallbacks;
    private final RationaleCallbacks mRationCallbacks;

    public Request(Chain chain, PermissionCallbacks callbacks, RationaleCallbacks rationCallbacks) {
        mChain = chain;
        mCallbacks = callbacks;
        mRationCallbacks = rationCallbacks;
    }

    public Chain getChain() {
        return mChain;
    }

    public PermissionCallbacks getCallbacks() {
        return mCallbacks;
    }

    public RationaleCallbacks getRationCallbacks() {
        return mRationCallbacks;
    }
}
