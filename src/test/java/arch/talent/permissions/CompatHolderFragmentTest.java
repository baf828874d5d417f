package arch.talent.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompatHolderFragmentTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private FragmentActivity activity;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private PermissionsRequest answer(int... grants) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
        return asked;
    }

    @Test
    public void reportsGrantedAndDeniedThenFinishes() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        PermissionsDog.getDefault().request(activity,
                recorder.request(new Chain(new String[]{CAMERA, AUDIO}, 1, false, false, false)));

        PermissionsRequest asked = answer(GRANTED, DENIED);

        assertArrayEquals(new String[]{CAMERA, AUDIO}, asked.requestedPermissions);
        assertEquals(Arrays.asList("granted 0 [" + CAMERA + "] false",
                "denied 0 [" + AUDIO + "] []", "finish 2"), recorder.events);
    }
}
