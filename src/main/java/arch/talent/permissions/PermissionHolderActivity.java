/*
 * Runs permission request chains from an AppCompatActivity that opens and closes without
 * transition animation and finishes itself once its queue is empty. Chains arrive in the launch
 * intent or through onNewIntent and wait in a FIFO queue. Each chain gets a rationale page, or
 * goes to a matching FeaturePermissionScheduler, or is requested through ActivityCompat. Results
 * come back through onRequestPermissionsResult, through onActivityResult for the settings page, or
 * through onResume after a feature scheduler. Each of these paths retries or ends the chain and
 * then advances the queue. The callback maps are static and keyed by chain id, so
 * registerCallbacks can run before an instance exists; onDestroy drops them.
 */
package arch.talent.permissions;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import arch.talent.permissions.proto.FeaturePermissionScheduler;
import arch.talent.permissions.proto.PermissionDispatcher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Holder activity to carry permission requirements and results.
 */

public class PermissionHolderActivity extends AppCompatActivity implements
        PermissionDispatcher {
    private static final String TAG = "PermissionActivity";

    private static final String KEY_STATE = "key_state";

    /**
     * Static so callbacks can be registered before the activity is created; shared by every
     * instance and set to null in onDestroy.
     */
    private static Map<String, PermissionCallbacks> mPermissionCallbacks = null;
    private static Map<String, RationaleCallbacks> mRationaleCallbacks = null;
    // Queue all the requests.
    private Queue<Chain> mPendingQueues = null;
    // Current permission that is granting.
    private Chain mCurrentAccessChain = null;

    /**
     * False before onCreate and after onDestroy; handleIntent drops incoming chains while it is
     * false.
     */
    private boolean mUseAbleDispatcher = false;
    /**
     * True when the activity is being recreated from saved state; the launch intent is then not
     * replayed and only tryRequestNextPermission runs.
     */
    private boolean mStateSaved = false;
    // True if the current chain is handled by a feature scheduler.
    private boolean isCurrentFeaturePermission = false;

    /**
     * Each map is created lazily because onDestroy sets both to null. This must run before the
     * chain's intent is handled, or its callbacks are not found.
     */
    public static void registerCallbacks(Request request) {
        final Chain chain = request.getChain();
        final String id = chain.getUniqueId();
        if (mPermissionCallbacks == null) { // Lazy load task.
            mPermissionCallbacks = new HashMap<>();
        }
        mPermissionCallbacks.put(id, request.getCallbacks());
        if (mRationaleCallbacks == null) {
            mRationaleCallbacks = new HashMap<>();
        }
        mRationaleCallbacks.put(id, request.getRationCallbacks());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Make start transition invisible.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        mUseAbleDispatcher = true;
        if (savedInstanceState != null) {
            mStateSaved = savedInstanceState.getBoolean(KEY_STATE);
        }

        if (!mStateSaved) {
            final Intent intent = getIntent();
            if (intent != null) {
                handleIntent(intent);
            }
        } else {
            tryRequestNextPermission();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_STATE, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A chain delivered to a running instance is queued behind the active one instead of
        // starting a new activity.
        handleIntent(intent);
    }

    /**
     * The queue is created before the gate check, so it exists even when the chain is dropped. An
     * intent without a chain still reaches tryRequestNextPermission, which finishes the activity
     * if nothing is pending.
     */
    private void handleIntent(Intent intent) {
        Chain chain = intent.getParcelableExtra("key_arg_chain");
        if (chain != null) {
            if (mPendingQueues == null) {
                mPendingQueues = new ArrayDeque<>();
            }

            if (!mUseAbleDispatcher) {
                return;
            }
            mPendingQueues.offer(chain);
        }
        tryRequestNextPermission();
    }

    private void tryRequestNextPermission() {
        // A null queue means no chain was ever received, so nothing happens and the activity is
        // not finished here.
        if (mCurrentAccessChain == null && mPendingQueues != null) {
            mCurrentAccessChain = mPendingQueues.poll();

            // poll gave null because the queue is empty; the activity finishes and suppresses the
            // exit animation.
            if (mCurrentAccessChain == null && mPendingQueues.isEmpty()) {
                // No more pending request, finish the activity.
                finish();
                overridePendingTransition(0, 0);
            } else {
                // Request permission by preference and current permission setting
                tryToApplyPermissions(mCurrentAccessChain);
            }
        }
    }

    private void tryToApplyPermissions(Chain chain) {
        if (chain == null) {
            return;
        }

        // For feature permissions, the system rationale check is skipped and the chain's rationale
        // flag alone decides.
        boolean isFeaturePermission = PermissionsDog.getDefault().isFeaturePermission(this, chain);
        if (shouldShowRationaleBySettings(chain, isFeaturePermission)) {
            PermissionsDog.getDefault().showRationalPage(this, this, chain);
        } else {
            // No rationale specified or not need show content, just request directly.
            dispatchRequestPermission(chain, false);
        }
    }

    private boolean shouldShowRationaleBySettings(@NonNull Chain chain, boolean isFeaturePermission) {
        // Feature permissions always show the rationale when it is enabled.
        return chain.isAccessRationale() && (isFeaturePermission
                || shouldShowPermissionRationale(chain.getPermissions()));
    }

    private boolean shouldShowPermissionRationale(String[] permission) {
        // Below API 23, false is returned without asking the system.
        boolean needShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // Check permissions
        if (needShow) {
            for (String perm : permission) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Destroy it");
        // The static maps are cleared too, so callbacks for chains still queued are dropped
        // without being notified.
        mUseAbleDispatcher = false;
        if (mPermissionCallbacks != null) {
            mPermissionCallbacks.clear();
            mPermissionCallbacks = null;
        }

        if (mRationaleCallbacks != null) {
            mRationaleCallbacks.clear();
            mRationaleCallbacks = null;
        }

        if (mPendingQueues != null) {
            mPendingQueues.clear();
            mPendingQueues = null;
        }

        mCurrentAccessChain = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull int[] grantResults) {
        // A result with no active chain is ignored apart from advancing the queue.
        final Chain curChain = mCurrentAccessChain;
        if (curChain == null) {
            tryRequestNextPermission();
            return;
        }

        final String uniqueId = curChain.getUniqueId();
        PermissionCallbacks callbacks = null;
        if (mPermissionCallbacks != null) {
            callbacks = mPermissionCallbacks.get(uniqueId);
        }
        int result = PermissionsDog.getDefault().onRequestPermissionsResult(
                curChain.getCalls() - 1, this, callbacks,
                curChain.isAccurateCompatEnable(), permissions, grantResults
        );

        // Code 2 while calls remain repeats the apply step, including the feature-permission and
        // rationale checks; the chain stays current.
        if (result == 2
                && !curChain.isMaxCalls()) {
            tryToApplyPermissions(curChain);
        } else if (result == 3
                && curChain.isNoticeOnDeniedPermanently()) {
            // Code 3 with the permanent-denial notice enabled opens the settings page;
            // internalHandleActivityResult finishes the chain for request code 16061.
            PermissionsDog.getDefault().showSettingsPage(this, this, curChain);
        } else {
            if (mPermissionCallbacks != null) {
                mPermissionCallbacks.remove(uniqueId);
            }

            if (mRationaleCallbacks != null) {
                mRationaleCallbacks.remove(uniqueId);
            }
            // The slot is cleared before onFinishPermissionRequest, so a chain that arrives while
            // that callback runs can start immediately.
            endCallChain();

            if (callbacks != null) {
                callbacks.onFinishPermissionRequest(result);
            }
            tryRequestNextPermission();
        }

    }

    @Override
    public void dispatchRequestPermission(@NonNull Chain chain) {
        dispatchRequestPermission(chain, true);
    }

    /**
     * callRation is true only through the interface overload used after the rationale page is
     * accepted.
     */
    public void dispatchRequestPermission(@NonNull final Chain chain, boolean callRation) {
        chain.call();

        RationaleCallbacks r = null;

        if (mRationaleCallbacks != null) {
            r = mRationaleCallbacks.get(chain.getUniqueId());
        }

        if (r != null && callRation) {
            r.onRationaleAccepted(chain);
        }
        // A matching scheduler takes the request instead of the system dialog, and the flag set
        // below makes onResume report the outcome.
        FeaturePermissionScheduler scheduler = PermissionsDog.getDefault().findMatchFeatureScheduler(this, chain);
        if (scheduler != null) {
            // If scheduling fails, finish the chain with an error result.
            isCurrentFeaturePermission = true;
            try {
                // Any Throwable from the scheduler finishes the chain with code 4 and moves on.
                // The flag stays true, but the slot is already cleared, so onResume skips it.
                scheduler.scheduleRequestPermission(this, chain);
            } catch (Throwable e) {
                PermissionCallbacks callbacks = null;
                if (mPermissionCallbacks != null) {
                    callbacks = mPermissionCallbacks.get(chain.getUniqueId());
                }
                if (callbacks != null) {
                    callbacks.onFinishPermissionRequest(4);
                }
                finishAChain(chain);
                tryRequestNextPermission();
            }
        } else {
            isCurrentFeaturePermission = false;
            // The result arrives in onRequestPermissionsResult with request code 65535.
            ActivityCompat.requestPermissions(this, chain.getPermissions(),
                    65535);
        }
    }

    @Override
    public void dispatchCancelRequestPermission(@NonNull Chain chain) {
        // A cancel counts as a call. It reports all of the chain's permissions denied with an
        // empty second list, finishes with code 2, and advances the queue.
        chain.call();
        PermissionCallbacks callbacks = null;
        if (mPermissionCallbacks != null) {
            callbacks = mPermissionCallbacks.remove(chain.getUniqueId());
        }

        RationaleCallbacks r = null;
        if (mRationaleCallbacks != null) {
            r = mRationaleCallbacks.remove(chain.getUniqueId());
        }

        if (r != null) {
            r.onRationaleDenied(chain);
        }

        if (callbacks != null) {
            callbacks.onPermissionDenied(chain.getCalls() - 1,
                    Arrays.asList(chain.getPermissions()),
                    Collections.emptyList());
            callbacks.onFinishPermissionRequest(2);
        }
        endCallChain();
        tryRequestNextPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume while a scheduler-handled chain is current is treated as its return. The
        // permissions are checked as they stand, and the chain ends without retry.
        if (mCurrentAccessChain != null && isCurrentFeaturePermission) {
            // Back from the feature scheduler: check the permissions again and report the result.
            final Chain chain = mCurrentAccessChain;
            final String uniqueId = chain.getUniqueId();

            PermissionCallbacks callbacks = null;
            if (mPermissionCallbacks != null) {
                callbacks = mPermissionCallbacks.get(uniqueId);
            }

            // Stays 0 when no callbacks are registered, because the check runs only when there is
            // a listener.
            int result = 0;

            if (callbacks != null) {
                final String[] permissions = chain.getPermissions();
                // All permissions held gives 1 and a granted report; any one missing gives 2 and a
                // denied report listing every permission of the chain.
                if (PermissionsDog.hasPermissions(this, permissions)) {
                    result = 1;
                    callbacks.onPermissionGranted(chain.getCalls() - 1,
                            Arrays.asList(permissions),
                            true);
                } else {
                    result = 2;
                    callbacks.onPermissionDenied(chain.getCalls() - 1,
                            Arrays.asList(permissions),
                            Collections.emptyList());
                }
            }

            if (mPermissionCallbacks != null) {
                mPermissionCallbacks.remove(uniqueId);
            }

            if (mRationaleCallbacks != null) {
                mRationaleCallbacks.remove(uniqueId);
            }
            endCallChain();

            if (callbacks != null) {
                callbacks.onFinishPermissionRequest(result);
            }
            tryRequestNextPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The queue advances after every activity result; while a chain is still current,
        // tryRequestNextPermission does nothing.
        internalHandleActivityResult(requestCode, resultCode, data);
        tryRequestNextPermission();
    }

    private void internalHandleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentAccessChain == null) {
            return;
        }

        final Chain chain = mCurrentAccessChain;
        final String uniqueId = chain.getUniqueId();

        PermissionCallbacks callbacks = null;
        if (mPermissionCallbacks != null) {
            callbacks = mPermissionCallbacks.get(uniqueId);
        }
        // Only request code 16061 ends the chain; other codes leave it current.
        if (requestCode == 16061) {
            final String[] perms = chain.getPermissions();
            // Add recheck the permissions
            int[] results = new int[perms.length];
            // No grant array comes back from the settings screen, so each permission is rechecked
            // and the results go through the normal PermissionsDog handling.
            for (int i = 0; i < perms.length; i++) {
                results[i] = PermissionChecker.checkSelfPermission(this, perms[i]);
            }

            int r = PermissionsDog.getDefault().onRequestPermissionsResult(
                    chain.getCalls() - 1, this, callbacks,
                    chain.isAccurateCompatEnable(),
                    perms, results);
            // The chain ends here whatever code PermissionsDog returns, with no retry and no
            // second settings page.
            if (mPermissionCallbacks != null) {
                mPermissionCallbacks.remove(uniqueId);
            }
            if (mRationaleCallbacks != null) {
                mRationaleCallbacks.remove(uniqueId);
            }
            endCallChain();

            if (callbacks != null) {
                callbacks.onFinishPermissionRequest(r);
            }
        }
    }

    /**
     * Only clears the active slot; each caller removes the chain's callbacks itself.
     */
    private void endCallChain() {
        mCurrentAccessChain = null;
    }

    /**
     * Removes both callbacks for the chain's id and clears the active slot; a null chain only
     * clears the slot.
     */
    private void finishAChain(Chain chain) {
        if (chain != null) {
            String id = chain.getUniqueId();
            if (mPermissionCallbacks != null) {
                mPermissionCallbacks.remove(id);
            }
            if (mRationaleCallbacks != null) {
                mRationaleCallbacks.remove(id);
            }
        }
        endCallChain();
    }
}
