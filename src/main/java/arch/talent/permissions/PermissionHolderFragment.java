/*
 * Queues permission-request chains and runs them one at a time, so each system permission dialog
 * result comes back to this fragment. A chain enters from the fragment arguments on first creation
 * or through offerOrProceedChain, and tryRequestNextPermission starts the next one only when no
 * chain is current. Each chain is requested directly or first sent to a rationale page shown by
 * PermissionsDog, which answers through dispatchRequestPermission or
 * dispatchCancelRequestPermission. Results from the system dialog or from onActivityResult go to
 * PermissionsDog for a status that picks retry, settings page or finish, and finishing drops the
 * callbacks stored under the chain's unique id before the next chain starts.
 */
package arch.talent.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import arch.talent.permissions.proto.PermissionDispatcher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class PermissionHolderFragment extends Fragment implements PermissionDispatcher {
    public static final String TAG = "PermissionHolderFragment";
    private static final String KEY_STATE = "key_state";

    /**
     * First-in first-out list of chains waiting their turn; only the head is polled, and only
     * while no chain is current.
     */
    private final Queue<Chain> mPendingQueues = new ArrayDeque<>();
    /**
     * Keyed by the chain's unique id; entries are removed when that chain finishes or is
     * cancelled, and cleared on detach.
     */
    private final Map<String, PermissionCallbacks> mPermissionCallbacks = new HashMap<>();
    private final Map<String, RationaleCallbacks> mRationaleCallbacks = new HashMap<>();

    /**
     * Set false in onDetach, after which offerOrProceedChain drops every new chain.
     */
    private boolean mUseAbleDispatcher;
    /**
     * The chain whose dialog, rationale page or settings page is in progress; null means the
     * fragment is idle.
     */
    private Chain mCurrentAccessChain = null;

    private Activity mActivity;
    private boolean mStateSaved;

    /**
     * register Callbacks
     *
     * @param request request which contains some config info.
     */
    public final void registerCallbacks(Request request) {
        // Registering the same id again replaces both earlier callbacks.
        final Chain chain = request.getChain();
        final String id = chain.getUniqueId();

        mPermissionCallbacks.put(id, request.getCallbacks());
        mRationaleCallbacks.put(id, request.getRationCallbacks());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Recorded so that onCreate can tell a recreated fragment from a new one.
        outState.putBoolean(KEY_STATE, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mUseAbleDispatcher = true;

        // restore saved state flag
        if (savedInstanceState != null) {
            mStateSaved = savedInstanceState.getBoolean(KEY_STATE, false);
        }

        // Only a fresh fragment queues the chain from its arguments, so a restored one does not
        // request it a second time.
        if (!isSavedState()) {
            final Bundle args = getArguments();
            if (args == null) {
                return;
            }

            final Chain chain = args.getParcelable("key_arg_chain");
            if (chain == null) {
                return;
            }

            mPendingQueues.offer(chain);
        }
        // With an empty queue poll returns null and tryToApplyPermissions returns at once.
        tryRequestNextPermission();
    }

    private boolean isSavedState() {
        // The flag written in onSaveInstanceState marks a restored fragment on every version; a
        // recreated fragment manager does not report saved state while it creates its fragments.
        return mStateSaved || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getFragmentManager().isStateSaved());
    }

    private void tryRequestNextPermission() {
        // A chain offered while another is current just waits in the queue.
        if (mCurrentAccessChain == null) {
            mCurrentAccessChain = mPendingQueues.poll();
            tryToApplyPermissions(mCurrentAccessChain);
        }
    }

    private void tryToApplyPermissions(Chain chain) {
        if (mActivity == null || chain == null) return;

        // The rationale page is shown only when the chain asks for it and at least one permission
        // needs a rationale; the direct path skips the rationale-accepted callback.
        if (shouldShowRationaleBySettings(chain)) {
            PermissionsDog.getDefault().showRationalPage(mActivity, this, chain);
        } else {
            dispatchRequestPermission(chain, false);
        }
    }

    private boolean shouldShowRationaleBySettings(@NonNull Chain chain) {
        return chain.isAccessRationale() && shouldShowPermissionRationale(chain.getPermissions());
    }

    private boolean shouldShowPermissionRationale(String[] permission) {
        boolean needShow = false;
        if (mActivity != null) {
            // Below API 23, or with no activity, the answer is false; otherwise the loop returns
            // true at the first permission that needs a rationale, for example at the second of
            // two.
            needShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            if (needShow) {
                for (String per : permission) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, per)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return needShow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Chain curChain = mCurrentAccessChain;

        if (curChain == null) {
            tryRequestNextPermission();
            return;
        }

        final String id = curChain.getUniqueId();
        final PermissionCallbacks callbacks = mPermissionCallbacks.get(id);
        if (mActivity == null) {
            return;
        }
        // chain.call() runs before each request, so the attempt count passed here is the call
        // count minus one, 0 on the first result.
        final int status = PermissionsDog.getDefault().onRequestPermissionsResult(curChain.getCalls() - 1,
                mActivity, callbacks, curChain.isAccurateCompatEnable(), permissions, grantResults);

        // Status 2 re-runs the request while calls remain; status 3 with the notice flag opens the
        // settings page and keeps the chain current for onActivityResult; any other case finishes
        // the chain.
        if (status == 2 &&
                !curChain.isMaxCalls()) {// retry
            tryToApplyPermissions(curChain);
        } else if (status == 3 &&
                curChain.isNoticeOnDeniedPermanently()) {
            PermissionsDog.getDefault().showSettingsPage(mActivity, this, curChain);
        } else {
            mPermissionCallbacks.remove(id);
            mRationaleCallbacks.remove(id);
            // The current chain is cleared before onFinishPermissionRequest, so a chain offered
            // from inside that callback starts right away.
            mCurrentAccessChain = null;
            if (callbacks != null) {
                callbacks.onFinishPermissionRequest(status);
            }
            tryRequestNextPermission();
        }
    }

    @Override
    public void onDetach() {
        // Pending chains are discarded without running, and their callbacks are never called.
        mUseAbleDispatcher = false;
        mPermissionCallbacks.clear();
        mRationaleCallbacks.clear();
        mPendingQueues.clear();
        mCurrentAccessChain = null;
        super.onDetach();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void dispatchRequestPermission(@NonNull Chain chain, boolean isCallRationaleCallback) {
        // Counts this attempt on the chain before the request is made.
        chain.call();
        final String id = chain.getUniqueId();
        final RationaleCallbacks rationaleCallback = mRationaleCallbacks.get(id);

        // Only the rationale-page path passes true, so onRationaleAccepted does not fire on the
        // direct path.
        if (rationaleCallback != null && isCallRationaleCallback) {
            rationaleCallback.onRationaleAccepted(chain);
        }

        if (mActivity != null) {
            // The result arrives in onRequestPermissionsResult on this fragment.
            requestPermissions(chain.getPermissions(), 65535);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void dispatchRequestPermission(@NonNull Chain chain) {
        // default rationale callback will be called
        dispatchRequestPermission(chain, true);
    }

    @Override
    public void dispatchCancelRequestPermission(@NonNull Chain chain) {
        // A cancel counts as a call, reports every permission of the chain as denied with an empty
        // second list, then finishes with status 2 and starts the next chain.
        chain.call();
        final String id = chain.getUniqueId();
        final PermissionCallbacks callback = mPermissionCallbacks.remove(id);
        final RationaleCallbacks rationaleCallback = mRationaleCallbacks.remove(id);

        if (rationaleCallback != null) {
            rationaleCallback.onRationaleDenied(chain);
        }

        if (callback != null) {
            callback.onPermissionDenied(chain.getCalls() - 1, Arrays.asList(chain.getPermissions()), Collections.emptyList());
        }

        mCurrentAccessChain = null;
        if (callback != null) {
            callback.onFinishPermissionRequest(2);
        }
        tryRequestNextPermission();
    }

    public void offerOrProceedChain(Chain nextUpChain) {
        if (nextUpChain == null || !mUseAbleDispatcher) return;

        mPendingQueues.offer(nextUpChain);
        tryRequestNextPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentAccessChain == null) {
            tryRequestNextPermission();
            return;
        }

        final Chain chain = mCurrentAccessChain;

        // No grant array comes back here, so each permission is re-checked in order, two
        // permissions giving two results; the chain then always finishes, with no retry.
        if (requestCode == 16061) {
            String[] permission = chain.getPermissions();

            if (mActivity == null) {
                return;
            }

            int[] results = new int[permission.length];
            for (int i = 0; i < permission.length; i++) {
                results[i] = PermissionChecker.checkSelfPermission(mActivity, permission[i]);
            }

            final PermissionCallbacks callbacks = mPermissionCallbacks.get(chain.getUniqueId());
            final int status = PermissionsDog.getDefault().onRequestPermissionsResult(chain.getCalls() - 1, mActivity, callbacks, chain.isAccurateCompatEnable(),
                    permission, results);

            final String id = chain.getUniqueId();
            mPermissionCallbacks.remove(id);
            mRationaleCallbacks.remove(id);
            mCurrentAccessChain = null;
            if (callbacks != null) {
                callbacks.onFinishPermissionRequest(status);
            }
            tryRequestNextPermission();
        }
    }
}
