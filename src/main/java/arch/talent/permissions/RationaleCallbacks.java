/*
 * Tells the caller whether the user accepted or refused the rationale page for a chain.
 */
package arch.talent.permissions;

/**
 * The user's answer to the rationale page.
 */
public interface RationaleCallbacks {

    void onRationaleAccepted(Chain chain);

    void onRationaleDenied(Chain chain);
}
