/*
 * Robolectric tests for the challenge page (page 14) of MOTPActivity. Before each test, the code
 * "12345674" is activated and page 14 is opened through the OTP page's info button. Pressing scan
 * starts ScannerActivity when the camera permission is already granted. Otherwise it goes through
 * PermissionActivity first. Each scan result is a "suite|challenge" string, delivered back by
 * answer() in the lifecycle order Android uses. Responses are compared with
 * MotpGenerator.computeOcra for the same key and suite, and rejected inputs are judged by the
 * message of the newest AlertDialog.
 */
package app.otp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PermissionActivity;
import com.miterio.controller.R;
import com.miterio.controller.RegisterTestDevice;
import com.miterio.controller.ScannerActivity;

import app.motp.MotpGenerator;
import app.motp.TokenStore;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ChallengeFragmentTest {
    /**
     * Suite used both in the scanned text and in expected(); its T1M part brings the clock into
     * the response, so the response can differ on either side of a minute boundary.
     */
    private static final String SUITE = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
    private Application app;
    private ActivityController<MOTPActivity> controller;
    private MOTPActivity activity;
    /**
     * Text of the info button, read before it is clicked and checked by the first test.
     */
    private String buttonLabel;

    /**
     * Robolectric's main looper is paused, so posted work and fragment transactions run only when
     * this drains the queue; every click is followed by it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates "12345674" on page 5, then opens page 14 from the OTP page's info button. */
    @Before
    public void openChallengePage() {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID and an empty token store give each run the same device identity and
        // no tokens; allowing overlays keeps the floating-window prompt from appearing over the
        // pages.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TokenStore.saveRecords(app, new Vector());
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(MOTPActivity.class).setup();
        activity = controller.get();
        idle();
        ((EditText) activity.findViewById(R.id.input_script)).setText("12345674");
        activity.findViewById(R.id.input_ok).performClick();
        idle();
        activity.findViewById(R.id.otpTab).performClick();
        idle();
        TextView button = activity.findViewById(R.id.btn_info_fragment_mainpageop);
        buttonLabel = button.getText().toString();
        button.performClick();
        idle();
    }

    /** Leaves MOTPActivity for the started activity and comes back with its answer, as Android does. */
    private void answer(Intent started, int resultCode, Intent data) {
        // The activity is stopped and restarted before the result arrives and resumed only after,
        // so the fragment sees onActivityResult before onResume, as after a real return.
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(started, resultCode, data);
        controller.resume();
        // Lets work posted from onActivityResult or onResume run before the caller reads the page.
        idle();
    }

    /** An error leaves page 14 for page 0 (onResume), so each case opens page 14 again. */
    private String challengeResult(String text) {
        // Reopened by index because a previous error moved the activity to page 0.
        activity.showPage(14);
        idle();
        activity.findViewById(R.id.challenge_scan).performClick();
        idle();
        // The caller has granted the camera, so the started intent is the scanner's; its reply is
        // faked with the raw text in the "data" extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        answer(started, Activity.RESULT_OK, new Intent().putExtra("data", text));
        // The latest dialog's message is the page's reply to that text, whether a response or an
        // error.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A separate generator reset with the same code yields the response the page should show.
     */
    private String expected(String challenge) throws Exception {
        MotpGenerator generator = new MotpGenerator(app);
        generator.resetKey("12345674");
        return generator.computeOcra(SUITE, challenge);
    }

    @Test
    public void scannedChallengeShowsItsResponse() throws Exception {
        assertEquals("Challenge", buttonLabel);
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.challenge_scan).getParent();
        // The hint is the second child of the layout that holds the scan button.
        assertEquals(app.getString(R.string.label_challenge_hint), ((TextView) page.getChildAt(1)).getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.challenge_scan).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());

        // Makes the simulated camera see this payload, so the real ScannerActivity below decodes
        // it and finishes with the text.
        RegisterTestDevice.showToCamera(SUITE + "|123456");

        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup();
        // Scanning ends asynchronously, so this polls for up to 20 seconds of wall time, draining
        // the looper every 20 ms; the assertion below fails if the scanner never finished.
        long deadline = System.currentTimeMillis() + 20000;
        while (!scanner.get().isFinishing() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(scanner.get().isFinishing());
        // Taken before destroy so the result code and intent stay readable afterwards.
        ShadowActivity scannerShadow = shadowOf(scanner.get());
        scanner.pause().stop().destroy();

        // Expected values are computed before and after the result is delivered, because the
        // time-based suite can change if a minute ends in between; the shown response must equal
        // one of them.
        String before = expected("123456");
        answer(started.intent, scannerShadow.getResultCode(), scannerShadow.getResultIntent());
        String after = expected("123456");

        String response = ((TextView) activity.findViewById(R.id.challenge_response)).getText().toString();
        assertTrue(response.matches("\\d{6}"));
        assertTrue(Arrays.asList(before, after).contains(response));
        assertEquals("123456", ((TextView) activity.findViewById(R.id.challenge_value)).getText().toString());
        // The page keeps "challenge:response", here "123456:" followed by the six digits shown.
        assertEquals("123456:" + response, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(ChallengeFragment.PREF_CHALLENGE_RECORD, null));
    }

    @Test
    public void badChallengesShowTheirErrors() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Each case gives the page a bad input and compares the dialog text with a resource
        // string: five digits, a letter among the digits, a 65-character challenge (64 zeros then
        // 7) for a QA64 suite, and text with no "|".
        assertEquals(app.getString(0x7f0e0140), challengeResult(SUITE + "|12345"));
        assertEquals(app.getString(0x7f0e007d), challengeResult(SUITE + "|12a456"));
        String long65 = String.format("%065d", 7);
        assertEquals(app.getString(0x7f0e0141), challengeResult("OCRA-1:HOTP-SHA1-6:QA64-T1M|" + long65));
        assertEquals(app.getString(0x7f0e007d), challengeResult("no separator"));
    }

    @Test
    public void cameraPermissionFromPermissionActivityStartsTheScan() {
        // With no camera permission granted in this test, the click first starts
        // PermissionActivity for a result with request code 20.
        activity.findViewById(R.id.challenge_scan).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(20, started.requestCode);

        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, started.intent).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Simulates the user's grant; PermissionActivity then finishes with result code 20.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(20, shadowOf(permission).getResultCode());

        // Earlier starts are cleared, so the next started activity can only be one launched after
        // the result.
        shadowOf(activity).clearNextStartedActivities();
        // Delivering code 20 must keep ChallengeFragment in place and start the scanner, with
        // scanMode set to 2.
        answer(started.intent, 20, shadowOf(permission).getResultIntent());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ChallengeFragment"));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(2, activity.scanMode);
    }
}
