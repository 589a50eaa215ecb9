/*
 * Robolectric tests for page 2 of MOTPActivity, which the app shows right after activating
 * "12345674". They check the serial, the time the code next changes, the code, the seconds left
 * and the push ID. They also check the redraw when the minute ends, the empty page with no token,
 * and the device-info dialog on the tenth tap of the tab. Expected codes and timing come from the
 * PushTokenFragmentTest helpers.
 */
package app.otp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import app.motp.MotpGenerator;
import app.motp.TokenStore;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** MOTPActivity page 2: the token's serial, time and code. */
@RunWith(RobolectricTestRunner.class)
public class TokenFragmentTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TokenStore.saveRecords(app, new Vector());
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates "12345674" on page 5; the app then shows page 2. */
    private MOTPActivity activate() throws InterruptedException {
        MOTPActivity activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.input_script)).setText("12345674");
        // Waiting just before OK keeps activation and the assertions in the same minute.
        PushTokenFragmentTest.awayFromMinuteEnd();
        activity.findViewById(R.id.input_ok).performClick();
        idle();
        return activity;
    }

    private static String text(MOTPActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSerialTimeCodeAndPushIdAndRefreshesAtTheMinute() throws Exception {
        prefs.edit().putString("PREF_PUSH_ID", "push-7").apply();
        MOTPActivity activity = activate();
        long now = System.currentTimeMillis();

        assertEquals(((registration.Token) TokenStore.loadRecords(app).get(0)).serial, text(activity, R.id.serial));
        // The next change is the start of the next minute: for now at 10:15:23.400 it shows
        // 10:16:00.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((now / 60000 + 1) * 60000)), text(activity, R.id.change));
        assertEquals(PushTokenFragmentTest.codeNow(), text(activity, R.id.code));
        // The countdown reads like "37 s"; its number must match the seconds left in the minute
        // within one.
        int left = Integer.parseInt(text(activity, R.id.timeoutBarTxt).replace(" s", ""));
        assertTrue(Math.abs(60 - now / 1000 % 60 - left) <= 1);
        assertEquals("push-7", text(activity, R.id.pushId));

        TextView code = activity.findViewById(R.id.code);
        // The code is blanked so a redraw can be seen: left-1 seconds of looper time stay before
        // the minute ends, and 2 more cross it, when the page must write the code again.
        code.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 1));
        assertEquals("", code.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PushTokenFragmentTest.codeNow(), code.getText().toString());
    }

    @Test
    public void tabWithoutTokensShowsAnEmptyPage() {
        MOTPActivity activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        idle();
        // With no token stored, the tab still shows a resumed InfoFragment whose code text is
        // empty.
        activity.findViewById(R.id.registerTab).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("InfoFragment").isResumed());
        assertEquals("", text(activity, R.id.code));
    }

    @Test
    public void tenthTapOnTheTabShowsDeviceInfoAndTogglesScreenshotsOnce() throws Exception {
        MOTPActivity activity = activate();
        ShadowAlertDialog.reset();
        // Nine taps open no dialog and leave "SCREENSHOT" off.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.registerTab).performClick();
            idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getBoolean("SCREENSHOT", false));

        activity.findViewById(R.id.registerTab).performClick();
        idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the value extractSerialFrom derives from the ANDROID_ID, followed by
        // "No IMEI" because no device ID is set.
        String hashed = new MotpGenerator(app).extractSerialFrom("a1b2c3d4e5f60718");
        assertTrue(shadowOf(info).getMessage().toString().startsWith("AndroidID = " + hashed + "\nNo IMEI\n"));
        assertTrue(prefs.getBoolean("SCREENSHOT", false));

        activity.findViewById(R.id.registerTab).performClick();
        idle();
        // An eleventh tap opens a new dialog, but "SCREENSHOT" is not switched back.
        assertNotSame(info, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("SCREENSHOT", false));
    }
}
