/*
 * Tests the holder activity path: requests from the application context, or for chains that a
 * feature scheduler matches, start PermissionHolderActivity. Each test builds that activity from
 * the intent the request started. The request helper first copies the intent through a parcel, so
 * the activity reads a Chain rebuilt by CREATOR and has to find the statically registered
 * callbacks by the chain's id.
 */
package arch.talent.permissions;

import static arch.talent.permissions.CompatHolderFragmentTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import arch.talent.permissions.proto.FeaturePermissionScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HolderActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String OVERLAY = Manifest.permission.SYSTEM_ALERT_WINDOW;

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent request(Context context, Recorder callbacks, String permission) {
        PermissionsDog.getDefault().request(context,
                callbacks.request(new Chain(new String[]{permission}, 1, false, false, false)));
        // The system hands the activity a copy of the intent, read back from a parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return delivered;
    }

    @Test
    public void contextWithoutActivityStartsTheHolderActivityAndQueuesLaterRequests() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Intent started = request(app, first, CAMERA);
        assertEquals(PermissionHolderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<PermissionHolderActivity> controller =
                Robolectric.buildActivity(PermissionHolderActivity.class, started).setup();
        // A second request reaches the running holder through onNewIntent and waits behind the
        // CAMERA chain.
        controller.newIntent(request(app, second, AUDIO));
        Activity activity = controller.get();

        assertArrayEquals(new String[]{CAMERA}, answer(activity, PackageManager.PERMISSION_GRANTED));
        // The holder stays open after the first chain because another is queued, and it finishes
        // only once the queue is empty.
        assertFalse(activity.isFinishing());
        assertArrayEquals(new String[]{AUDIO}, answer(activity, PackageManager.PERMISSION_DENIED));

        assertEquals(Arrays.asList("granted 0 [" + CAMERA + "] true", "finish 1"), first.events);
        assertEquals(Arrays.asList("denied 0 [" + AUDIO + "] [" + AUDIO + "]", "finish 3"), second.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoredHolderActivityDoesNotQueueItsChainAgain() {
        ActivityController<PermissionHolderActivity> controller = Robolectric.buildActivity(
                PermissionHolderActivity.class, request(app, new Recorder(), CAMERA)).setup();
        // Recreation hands the restored activity its original intent, and the restored activity
        // neither asks the system again nor finishes.
        PermissionHolderActivity recreated = controller.recreate().get();

        assertNull(shadowOf(recreated).getLastRequestedPermission());
        assertFalse(recreated.isFinishing());
    }

    @Test
    public void featureSchedulerTakesOverAndTheHolderChecksAgainOnResume() {
        final List<String> scheduled = new ArrayList<>();
        // The scheduler matches only chains that contain OVERLAY and acts by its call count: the
        // first call grants nothing, the second grants OVERLAY and the third throws.
        PermissionsDog.getDefault().addFeatureScheduler(new FeaturePermissionScheduler() {
            @Override
            public boolean isMatch(Context context, Chain chain) {
                return Arrays.asList(chain.getPermissions()).contains(OVERLAY);
            }

            @Override
            public void scheduleRequestPermission(Activity activity, Chain chain) {
                scheduled.add(chain.getPermissions()[0]);
                if (scheduled.size() == 2) {
                    shadowOf(app).grantPermissions(OVERLAY);
                } else if (scheduled.size() == 3) {
                    throw new IllegalStateException("no settings screen");
                }
            }
        });
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Recorder denied = new Recorder();
        Recorder granted = new Recorder();
        Recorder failed = new Recorder();
        Recorder next = new Recorder();

        ActivityController<PermissionHolderActivity> controller = Robolectric.buildActivity(
                PermissionHolderActivity.class, request(host, denied, OVERLAY)).create();
        // After create() alone no system permission request has been made for the feature chain;
        // the holder checks the permissions again once the activity resumes.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        // OVERLAY is still missing on resume, so the first chain is reported denied with an empty
        // permanent list and finishes with 2.
        controller.start().resume();
        // The host is a FragmentActivity, yet the matched chain still goes to the holder activity;
        // this second scheduling grants OVERLAY, giving finish 1.
        Robolectric.buildActivity(PermissionHolderActivity.class, request(host, granted, OVERLAY)).setup();
        // The third scheduling throws, so that chain ends with 4 and no granted or denied
        // callback.
        controller = Robolectric.buildActivity(
                PermissionHolderActivity.class, request(app, failed, OVERLAY)).setup();
        // The CAMERA chain queued behind the failed one then goes through the system dialog, and
        // an intent without a chain does not disturb it.
        controller.newIntent(request(app, next, CAMERA));
        controller.newIntent(new Intent());
        answer(controller.get(), PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList(OVERLAY, OVERLAY, OVERLAY), scheduled);
        assertEquals(Arrays.asList("denied 0 [" + OVERLAY + "] []", "finish 2"), denied.events);
        assertEquals(Arrays.asList("granted 0 [" + OVERLAY + "] true", "finish 1"), granted.events);
        assertEquals(Arrays.asList("finish 4"), failed.events);
        assertEquals(Arrays.asList("granted 0 [" + CAMERA + "] true", "finish 1"), next.events);
    }
}
