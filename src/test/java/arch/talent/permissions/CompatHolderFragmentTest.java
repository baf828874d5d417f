/*
 * Drives the support-fragment holder under Robolectric. Each test requests chains from a fresh
 * FragmentActivity and answers the system dialog by feeding a result back to the activity. It then
 * clicks the library's dialogs and compares the Recorder's event lines. The static answer and
 * click helpers are shared with the other holder tests. Rationale state is set per permission on
 * the shadow package manager, and a permission left unset counts as denied permanently once it is
 * denied.
 */
package arch.talent.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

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
        // A new activity per test means a new fragment manager, so no holder fragment or queued
        // chain carries over between tests.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void request(Recorder callbacks, Chain chain) {
        PermissionsDog.getDefault().request(activity, callbacks.request(chain));
    }

    private void rationaleDue(String permission, boolean due) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, due);
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test checks the events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] answer(int... grants) {
        return answer(activity, grants);
    }

    /**
     * Answers the activity's next system dialog the way the system does, as an activity result,
     * and returns the permissions that it asked for. Holder activities started on the way are
     * passed over.
     */
    static String[] answer(Activity activity, int... grants) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The result carries the names and grant codes under the extras the system uses, so the
        // activity hands them to the holder as a permission result.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        return asked;
    }

    @Test
    public void reportsGrantedAndDeniedThenFinishes() {
        // AUDIO's rationale is still due, so its denial is not permanent and the chain finishes
        // with 2, not 3; CAMERA is granted, but allGranted is false.
        rationaleDue(AUDIO, true);
        request(recorder, new Chain(new String[]{CAMERA, AUDIO}, 1, false, false, false));

        assertArrayEquals(new String[]{CAMERA, AUDIO}, answer(GRANTED, DENIED));
        assertEquals(Arrays.asList("granted 0 [" + CAMERA + "] false",
                "denied 0 [" + AUDIO + "] []", "finish 2"), recorder.events);
    }

    @Test
    public void runsChainsOneAtATimeFirstInFirstOut() {
        Recorder second = new Recorder();
        request(recorder, new Chain(new String[]{CAMERA}, 1, false, false, false));
        // The second chain is requested while the first still waits for its answer; the answers
        // come in request order, and each recorder hears only of its own chain.
        request(second, new Chain(new String[]{AUDIO}, 1, false, false, false));

        assertArrayEquals(new String[]{CAMERA}, answer(GRANTED));
        assertArrayEquals(new String[]{AUDIO}, answer(GRANTED));

        assertEquals(Arrays.asList("granted 0 [" + CAMERA + "] true", "finish 1"), recorder.events);
        assertEquals(Arrays.asList("granted 0 [" + AUDIO + "] true", "finish 1"), second.events);
    }

    @Test
    public void asksAgainWhileTheChainHasCallsLeft() {
        rationaleDue(CAMERA, true);
        request(recorder, new Chain(new String[]{CAMERA}, 2, false, false, false));

        // With maxCalls 2 the first denial leaves one call, so the system is asked again; calls
        // reads 0 and then 1, and the chain finishes once the second denial reaches the limit.
        answer(DENIED);
        answer(DENIED);

        assertEquals(Arrays.asList("denied 0 [" + CAMERA + "] []",
                "denied 1 [" + CAMERA + "] []", "finish 2"), recorder.events);
    }

    @Test
    public void deniedPermanentlyWithoutNoticeFinishesWithThree() {
        // With no rationale due the denial is permanent, and with the settings notice off the
        // chain finishes with 3 at once, although maxCalls 3 would allow more asks.
        request(recorder, new Chain(new String[]{CAMERA}, 3, false, false, false));

        answer(DENIED);

        assertEquals(Arrays.asList("denied 0 [" + CAMERA + "] [" + CAMERA + "]", "finish 3"),
                recorder.events);
    }

    @Test
    public void accurateCompatChecksThePermissionsAgain() {
        rationaleDue(CAMERA, true);
        // The dialog says GRANTED, but CAMERA was never granted to the app, so the second check
        // reports it denied; the due rationale keeps it off the permanent list.
        request(recorder, new Chain(new String[]{CAMERA}, 1, false, true, false));

        answer(GRANTED);

        assertEquals(Arrays.asList("denied 0 [" + CAMERA + "] []", "finish 2"), recorder.events);
    }

    @Test
    public void rationalePageRefusedDeniesAllAndAcceptedAsksTheSystem() {
        rationaleDue(CAMERA, true);
        Recorder second = new Recorder();
        request(recorder, new Chain(new String[]{CAMERA, AUDIO}, 1, true, false, false));
        request(second, new Chain(new String[]{CAMERA}, 1, true, false, false));

        // Refusing the first chain's rationale page reports every permission of that chain denied,
        // with no permanent ones, and the system is never asked.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("rationale denied",
                "denied 0 [" + CAMERA + ", " + AUDIO + "] []", "finish 2"), recorder.events);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        // The latest dialog is now the second chain's rationale page. Accepting it leads to the
        // system dialog, and events 0 and 1 are the acceptance and the grant, so event 2 is the
        // finish.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("rationale accepted"), second.events);
        assertArrayEquals(new String[]{CAMERA}, answer(GRANTED));
        assertEquals("finish 1", second.events.get(2));
    }

    @Test
    public void settingsPageLeadsToTheAppPageAndChecksAgainOnReturn() {
        request(recorder, new Chain(new String[]{CAMERA}, 1, false, false, true));
        answer(DENIED);
        click(DialogInterface.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // CAMERA is granted while the user is in settings; the holder checks again on return and
        // reports it granted even though the settings result is RESULT_CANCELED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        Recorder second = new Recorder();
        request(second, new Chain(new String[]{AUDIO}, 1, false, false, true));
        // The same path with AUDIO still denied on return gives a second permanent denial and then
        // finish 3.
        answer(DENIED);
        click(DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("denied 0 [" + CAMERA + "] [" + CAMERA + "]",
                "granted 0 [" + CAMERA + "] true", "finish 1"), recorder.events);
        assertEquals(Arrays.asList("denied 0 [" + AUDIO + "] [" + AUDIO + "]",
                "denied 0 [" + AUDIO + "] [" + AUDIO + "]", "finish 3"), second.events);
    }

    @Test
    public void settingsPageDeclinedCancelsTheChain() {
        request(recorder, new Chain(new String[]{CAMERA}, 1, false, false, true));
        answer(DENIED);
        // Declining the settings page cancels the chain: the cancel path records a rationale
        // denial and reports the permission denied again, with calls now 1 and an empty permanent
        // list.
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("denied 0 [" + CAMERA + "] [" + CAMERA + "]", "rationale denied",
                "denied 1 [" + CAMERA + "] []", "finish 2"), recorder.events);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void callbacksRegisteredAgainUnderOneChainReplaceTheEarlier() {
        Chain chain = new Chain(new String[]{CAMERA}, 1, false, false, false);
        Recorder later = new Recorder();
        // The fragment is found by tag right after this request and given the later recorder for
        // the same chain, which replaces the first; the first recorder hears nothing.
        request(recorder, chain);
        ((PermissionCompatHolderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PermissionCompatHolderFragment.TAG)).registerCallbacks(later.request(chain));

        answer(GRANTED);

        assertTrue(recorder.events.isEmpty());
        assertEquals(Arrays.asList("granted 0 [" + CAMERA + "] true", "finish 1"), later.events);
    }

    @Test
    public void hasPermissionsSaysWhetherAllAreHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);

        assertTrue(PermissionsDog.hasPermissions(activity, CAMERA));
        assertFalse(PermissionsDog.hasPermissions(activity, CAMERA, AUDIO));
    }
}
