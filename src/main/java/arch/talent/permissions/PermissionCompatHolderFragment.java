/*
 * Runs queued permission request chains one at a time inside a support fragment attached to a
 * FragmentActivity. A chain arrives either from the fragment arguments in onCreate or through
 * offerOrProceedChain, and waits in a FIFO queue. tryRequestNextPermission makes the head of the
 * queue current only when no chain is active. The current chain either goes to the PermissionsDog
 * rationale page or straight to requestPermissions. The outcome, from onRequestPermissionsResult
 * or from onActivityResult after the settings page, either retries the chain, opens the settings
 * page, or ends it and starts the next. Both callback maps are keyed by the chain's unique id and
 * cleared when its chain ends.
 */
package arch.talent.permissions;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.PermissionChecker;

import arch.talent.permissions.proto.PermissionDispatcher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class PermissionCompatHolderFragment extends Fragment implements
        PermissionDispatcher {

    private static final String KEY_STATE = "key_state";
    public static final String TAG = "PermissionCompatHolderFragment";

    /**
     * Set in onCreate; until then it is null, and every request path returns early on that null.
     */
    private FragmentActivity mActivity;
    /**
     * Chains waiting their turn; only the head is polled, and only while no chain is active.
     */
    private final Queue<Chain> mPendingQueues = new ArrayDeque<>();
    /**
     * Keyed by chain unique id; registering the same id again replaces the earlier callbacks.
     */
    private final Map<String, PermissionCallbacks> mPermissionCallbacks = new HashMap<>();
    private final Map<String, RationaleCallbacks> mRationaleCallbacks = new HashMap<>();

    /**
     * The single chain being requested; null lets tryRequestNextPermission start the next queued
     * one.
     */
    private Chain mCurrentAccessChain = null;
    /**
     * True from onCreate until onDetach; offerOrProceedChain drops any chain offered outside that
     * window.
     */
    private boolean mUseAbleDispatcher = false;
    /**
     * Read back from the saved bundle; when true, the argument chain is not queued again, so a
     * recreated fragment does not repeat its first request.
     */
    private boolean mStateSaved = false;

    /**
     * Must run before the chain is applied, otherwise lookups by its id return null and its
     * rationale and result callbacks are skipped.
     */
    public final void registerCallbacks(Request request) {
        final Chain chain = request.getChain();
        final String id = chain.getUniqueId();
        mPermissionCallbacks.put(id, request.getCallbacks());
        mRationaleCallbacks.put(id, request.getRationCallbacks());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = getActivity();
        this.mUseAbleDispatcher = true;
        if (savedInstanceState != null) {
            mStateSaved = savedInstanceState.getBoolean(KEY_STATE);
        }

        if (!mStateSaved) {
            Bundle bundle = getArguments();
            if (bundle == null) {
                return;
            }

            Chain chain = bundle.getParcelable("key_arg_chain");
            if (chain == null) {
                return;
            }

            mPendingQueues.offer(chain);
        }

        // Request permission if activity is not null.
        tryRequestNextPermission();
    }

    /**
     * poll returns null on an empty queue, and tryToApplyPermissions ignores a null chain, so the
     * fragment simply stays idle.
     */
    private void tryRequestNextPermission() {
        if (mCurrentAccessChain == null) {
            mCurrentAccessChain = mPendingQueues.poll();
            tryToApplyPermissions(mCurrentAccessChain);
        }

    }

    private void tryToApplyPermissions(Chain chain) {
        if (mActivity == null || chain == null) {
            return;
        }

        // The rationale page is shown only when the chain enables rationale and the system says
        // one is due; the direct path passes false so onRationaleAccepted is not fired.
        if (shouldShowRationaleBySettings(chain)) {
            PermissionsDog.getDefault().showRationalPage(mActivity, this, chain);
        } else {
            dispatchRequestPermission(chain, false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(KEY_STATE, true);
        super.onSaveInstanceState(outState);
    }

    private boolean shouldShowRationaleBySettings(@NonNull Chain chain) {
        return chain.isAccessRationale()
                && shouldShowPermissionRationale(chain.getPermissions());
    }

    private boolean shouldShowPermissionRationale(String[] permission) {
        if (mActivity != null) {
            // Below API 23 the loop is skipped and false is returned.
            boolean needShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            // Check permissions
            if (needShow) {
                for (String perm : permission) {
                    // One permission needing a rationale is enough to return true for the whole
                    // array.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, perm)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull int[] grantResults) {
        // With no active chain, for example after onDetach cleared it, the result is ignored and
        // the queue just moves on.
        final Chain curChain = mCurrentAccessChain;
        if (curChain == null) {
            tryRequestNextPermission();
            return;
        }

        final String uniqueId = curChain.getUniqueId();
        PermissionCallbacks callbacks = mPermissionCallbacks.get(uniqueId);

        if (mActivity != null) {
            int result = PermissionsDog.getDefault().onRequestPermissionsResult(
                    curChain.getCalls() - 1, mActivity, callbacks,
                    curChain.isAccurateCompatEnable(), permissions, grantResults
            );

            // Code 2 while calls remain repeats the whole apply step, rationale check included;
            // the chain stays current and keeps its callbacks.
            if (result == 2
                    && !curChain.isMaxCalls()) {
                tryToApplyPermissions(curChain);
            } else if (result == 3
                    && curChain.isNoticeOnDeniedPermanently()) {
                // Code 3 with the permanent-denial notice enabled opens the settings page; the
                // chain stays current and is finished in onActivityResult for request code 16061.
                PermissionsDog.getDefault().showSettingsPage(mActivity, this, curChain);
            } else {
                // Callbacks are removed and the slot cleared before onFinishPermissionRequest
                // runs, so a chain offered from inside that callback starts right away.
                mPermissionCallbacks.remove(uniqueId);
                mRationaleCallbacks.remove(uniqueId);
                mCurrentAccessChain = null;

                if (callbacks != null) {
                    callbacks.onFinishPermissionRequest(result);
                }

                tryRequestNextPermission();
            }
        }
    }

    @Override
    public void onDetach() {
        // Every pending and active chain is dropped, and their callbacks are cleared without being
        // notified.
        mUseAbleDispatcher = false;
        mPermissionCallbacks.clear();
        mRationaleCallbacks.clear();
        mPendingQueues.clear();
        mCurrentAccessChain = null;

        super.onDetach();
    }

    /**
     * callRation is true only through the interface overload used after the rationale page;
     * tryToApplyPermissions passes false.
     */
    public void dispatchRequestPermission(@NonNull final Chain chain, final boolean callRation) {
        chain.call();

        RationaleCallbacks r = mRationaleCallbacks.get(chain.getUniqueId());
        if (r != null && callRation) {
            r.onRationaleAccepted(chain);
        }

        if (mActivity != null) {
            // The fragment's own requestPermissions routes the result back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(chain.getPermissions(),
                    65535);
        }
    }

    @Override
    public void dispatchRequestPermission(@NonNull Chain chain) {
        dispatchRequestPermission(chain, true);
    }

    @Override
    public void dispatchCancelRequestPermission(@NonNull Chain chain) {
        // A cancel still counts as a call. It reports all of the chain's permissions as denied,
        // with an empty second list, finishes with code 2, and then starts the next chain.
        chain.call();
        String id = chain.getUniqueId();
        PermissionCallbacks callbacks = mPermissionCallbacks.remove(id);

        RationaleCallbacks r = mRationaleCallbacks.remove(id);
        if (r != null) {
            r.onRationaleDenied(chain);
        }

        if (callbacks != null) {
            callbacks.onPermissionDenied(chain.getCalls() - 1,
                    Arrays.asList(chain.getPermissions()),
                    Collections.emptyList());
            callbacks.onFinishPermissionRequest(2);
        }
        mCurrentAccessChain = null;
        tryRequestNextPermission();
    }

    /**
     * Queued behind any active chain; if none is active, the chain starts at once.
     */
    public void offerOrProceedChain(Chain chain) {
        if (chain == null || !mUseAbleDispatcher) {
            return;
        }
        mPendingQueues.offer(chain);
        tryRequestNextPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentAccessChain == null) {
            tryRequestNextPermission();
            return;
        }

        final Chain chain = mCurrentAccessChain;
        // Only request code 16061 is handled; any other code leaves the current chain in place.
        if (requestCode == 16061) {
            final String[] perms = chain.getPermissions();
            if (mActivity != null) {
                // Add recheck the permissions
                int[] results = new int[perms.length];
                // The settings screen returns no grant array, so each permission is rechecked and
                // the fresh results go through the same PermissionsDog handling.
                for (int i = 0; i < perms.length; i++) {
                    results[i] = PermissionChecker.checkSelfPermission(mActivity, perms[i]);
                }

                PermissionCallbacks callbacks = mPermissionCallbacks.get(chain.getUniqueId());
                int r = PermissionsDog.getDefault().onRequestPermissionsResult(
                        chain.getCalls() - 1, mActivity, callbacks,
                        chain.isAccurateCompatEnable(),
                        perms, results);
                // Unlike onRequestPermissionsResult, the chain ends here whatever code comes back,
                // with no retry and no settings page.
                String id = chain.getUniqueId();
                mPermissionCallbacks.remove(id);
                mRationaleCallbacks.remove(id);
                mCurrentAccessChain = null;

                if (callbacks != null) {
                    callbacks.onFinishPermissionRequest(r);
                }

                tryRequestNextPermission();
            }
        }
    }
}
