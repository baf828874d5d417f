/*
 * Routes each permission request to a holder that fits the calling context. Once the system
 * answers, it sorts the permissions into granted, denied and permanently denied for the callbacks.
 * Holders already present are found by fragment tag and offered the new chain, so later chains
 * queue in the one holder. The rationale and settings dialogs hand the user's choice back to the
 * holder through its PermissionDispatcher.
 */
package arch.talent.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import arch.talent.permissions.proto.FeaturePermissionScheduler;
import arch.talent.permissions.proto.PermissionDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry of the library: hands requests to a holder and turns the system's answers into
 * callbacks and result codes.
 */
public class PermissionsDog {
    /**
     * There is one shared instance, so a scheduler added through getDefault applies to every later
     * request.
     */
    private static final PermissionsDog DEFAULT = new PermissionsDog();

    /**
     * Schedulers are kept in the order added, and findMatchFeatureScheduler returns the first
     * match, so an earlier scheduler wins when several match one chain.
     */
    private final List<FeaturePermissionScheduler> mFeatureSchedulers = new ArrayList<>();

    public static PermissionsDog getDefault() {
        return DEFAULT;
    }

    public void addFeatureScheduler(FeaturePermissionScheduler scheduler) {
        mFeatureSchedulers.add(scheduler);
    }

    /**
     * Runs the request in the holder that fits the context: a support fragment in a
     * FragmentActivity, a framework fragment in another Activity, else the holder activity, which
     * alone runs feature schedulers.
     */
    public void request(Context context, Request request) {
        final Chain chain = request.getChain();
        // This is checked before the context type, so a matching chain skips both fragment
        // branches even when the context is a FragmentActivity.
        final boolean feature = isFeaturePermission(context, chain);
        final Bundle args = new Bundle();
        // Every branch passes the chain under this key, as fragment arguments or as intent extras;
        // a parcelled copy still carries the unique id that the callbacks are keyed by.
        args.putParcelable("key_arg_chain", chain);
        if (context instanceof FragmentActivity && !feature) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            PermissionCompatHolderFragment fragment = (PermissionCompatHolderFragment)
                    fm.findFragmentByTag(PermissionCompatHolderFragment.TAG);
            if (fragment == null) {
                fragment = new PermissionCompatHolderFragment();
                fragment.setArguments(args);
                // The callbacks are registered before commitNow, which adds the fragment
                // synchronously, so they are in place when the new fragment takes up the chain
                // from its arguments.
                fragment.registerCallbacks(request);
                fm.beginTransaction().add(fragment, PermissionCompatHolderFragment.TAG).commitNow();
            } else {
                fragment.registerCallbacks(request);
                // An existing holder gets the callbacks first and then the chain, which it runs at
                // once or queues behind the chain already running.
                fragment.offerOrProceedChain(chain);
            }
        } else if (context instanceof Activity && !feature) {
            android.app.FragmentManager fm = ((Activity) context).getFragmentManager();
            PermissionHolderFragment fragment = (PermissionHolderFragment)
                    fm.findFragmentByTag(PermissionHolderFragment.TAG);
            if (fragment == null) {
                fragment = new PermissionHolderFragment();
                fragment.setArguments(args);
                fragment.registerCallbacks(request);
                fm.beginTransaction().add(fragment, PermissionHolderFragment.TAG).commitNow();
            } else {
                fragment.registerCallbacks(request);
                fragment.offerOrProceedChain(chain);
            }
        } else {
            PermissionHolderActivity.registerCallbacks(request);
            // FLAG_ACTIVITY_NEW_TASK is needed because this branch also serves contexts that are
            // not activities, such as the application, and Android won't start an activity from
            // those without it.
            context.startActivity(new Intent(context, PermissionHolderActivity.class)
                    .putExtras(args)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // The loop stops at the first permission not granted; with no permissions at all the
        // method returns true.
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the callbacks what was granted and what denied, and returns 1 when all were granted,
     * 3 when any was denied permanently, else 2.
     *
     * @param accurate check each permission again rather than trusting {@code grantResults}
     */
    public int onRequestPermissionsResult(int calls, Activity activity, PermissionCallbacks callbacks,
                                          boolean accurate, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> deniedPermanently = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // With accurate set, grantResults is never read; otherwise it must be at least as long
            // as permissions.
            boolean isGranted = accurate ? hasPermissions(activity, permissions[i])
                    : grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                // A denied permission for which the system offers no rationale counts as denied
                // permanently; only denied ones are checked, so deniedPermanently is always a
                // subset of denied.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    deniedPermanently.add(permissions[i]);
                }
            }
        }
        // Granted is reported before denied, and an empty list is never reported; the code below
        // is returned even when callbacks is null.
        if (callbacks != null) {
            if (!granted.isEmpty()) {
                callbacks.onPermissionGranted(calls, granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                callbacks.onPermissionDenied(calls, denied, deniedPermanently);
            }
        }
        // For example, CAMERA granted and AUDIO denied with its rationale still due give granted
        // [CAMERA] with allGranted false, denied [AUDIO] with an empty permanent list, and 2. An
        // empty permissions array gives 1 and no callbacks.
        return denied.isEmpty() ? 1 : deniedPermanently.isEmpty() ? 2 : 3;
    }

    public void showRationalPage(Activity activity, final PermissionDispatcher dispatcher, final Chain chain) {
        // The dialog can't be cancelled, so it closes only through a button, and the dispatcher
        // always hears one of the two answers.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.permission_rationale,
                        TextUtils.join("\n", chain.getPermissions())))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> dispatcher.dispatchRequestPermission(chain))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> dispatcher.dispatchCancelRequestPermission(chain))
                .show();
    }

    /**
     * Leads to this app's page in the system settings, started from the dispatcher for request
     * code 16061, so that its onActivityResult checks the permissions again.
     */
    public void showSettingsPage(Activity activity, final PermissionDispatcher dispatcher, final Chain chain) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.permission_denied_permanently,
                        TextUtils.join("\n", chain.getPermissions())))
                .setCancelable(false)
                .setPositiveButton(R.string.permission_open_settings,
                        (dialog, which) -> dispatcher.startActivityForResult(intent, 16061))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> dispatcher.dispatchCancelRequestPermission(chain))
                .show();
    }

    public boolean isFeaturePermission(Context context, Chain chain) {
        return findMatchFeatureScheduler(context, chain) != null;
    }

    public FeaturePermissionScheduler findMatchFeatureScheduler(Context context, Chain chain) {
        for (FeaturePermissionScheduler scheduler : mFeatureSchedulers) {
            if (scheduler.isMatch(context, chain)) {
                return scheduler;
            }
        }
        return null;
    }
}
