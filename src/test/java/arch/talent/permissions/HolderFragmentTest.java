/*
 * Covers the framework-fragment holder used for activities that are not a FragmentActivity: one
 * full round trip through the settings page, and recreation.
 */
package arch.talent.permissions;

import static arch.talent.permissions.CompatHolderFragmentTest.answer;
import static arch.talent.permissions.CompatHolderFragmentTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HolderFragmentTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void plainActivityRunsTheChainThroughTheFrameworkFragment() {
        // A plain Activity has no support fragment manager, so the request takes the framework
        // fragment branch.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        PermissionsDog.getDefault().request(activity,
                recorder.request(new Chain(new String[]{CAMERA}, 1, false, false, true)));

        // CAMERA has no rationale due, so the denial is permanent and, with the notice on, the
        // settings dialog appears. CAMERA is granted while away, and the settings result makes the
        // holder check again and report it granted.
        answer(activity, PackageManager.PERMISSION_DENIED);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("denied 0 [" + CAMERA + "] [" + CAMERA + "]",
                "granted 0 [" + CAMERA + "] true", "finish 1"), recorder.events);
    }

    @Test
    public void restoredFragmentDoesNotQueueItsChainAgain() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        PermissionsDog.getDefault().request(controller.get(),
                new Recorder().request(new Chain(new String[]{CAMERA}, 1, false, false, false)));
        // The first activity's system dialog is taken off the record before the recreation.
        shadowOf(controller.get()).getNextStartedActivityForResult();
        // The recreated activity gets back the holder fragment with its arguments, and that
        // fragment must not start the chain a second time, so no new system dialog is recorded.
        Activity recreated = controller.recreate().get();

        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
    }
}
