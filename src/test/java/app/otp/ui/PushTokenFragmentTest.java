/*
 * Robolectric tests for page 0 of MOTPActivity, which shows the selected token's current code.
 * Each test activates "12345674" through page 5. It then reaches page 0 by going to the register
 * tab and back, so the fragment is rebuilt and reads the token store and preferences again. The
 * tests cover the code, its countdown and item dialog, the logo file, and the "<serial>_timestamp"
 * and "<serial>_deadline" preferences. They also cover the alerts for a missing device ID, a
 * changed device, overlays and notification permission. The static helpers codeNow and
 * awayFromMinuteEnd are also used by TokenFragmentTest.
 */
package app.otp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.motp.MotpGenerator;
import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.otp.view.ProgressView;
import bank.TokenServer;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;
import registration.Token;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** MOTPActivity page 0: the selected token's current code. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenFragmentTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TokenStore.saveRecords(app, new Vector());
        ShadowSettings.setCanDrawOverlays(true);
        // Any AsyncTask run by the code under test now executes inline on the calling thread, so
        // its work is done before the following assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates "12345674" on page 5 as the user does; the app then shows page 2. */
    private MOTPActivity activate() {
        // Activation is done with the real views: type the code, press OK, drain the looper.
        MOTPActivity activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.input_script)).setText("12345674");
        activity.findViewById(R.id.input_ok).performClick();
        idle();
        return activity;
    }

    /** Page 0 from another page, so the fragment is made anew. */
    private static void openOtpPage(MOTPActivity activity) {
        // Going to another tab first forces page 0 to be built again rather than kept.
        activity.findViewById(R.id.registerTab).performClick();
        idle();
        activity.findViewById(R.id.otpTab).performClick();
        idle();
    }

    /** The code changes with the wall clock: leave room before the next whole minute. */
    static void awayFromMinuteEnd() throws InterruptedException {
        // Sleeps while the second of the minute is 55 to 59, so the code read from the page and
        // codeNow() fall in the same 60-second period; at second 57 it waits until second 0.
        while (System.currentTimeMillis() / 1000 % 60 >= 55)
            Thread.sleep(200);
    }

    private Token token() throws Exception {
        // With the store emptied in setUp, the first record is the token that activate() added.
        return (Token) TokenStore.loadRecords(app).get(0);
    }

    /** The code of "12345674" now, made apart from the page. */
    static String codeNow() throws Exception {
        // Computed with its own generator and the wall clock, so it is independent of what the
        // page shows.
        MotpGenerator generator = new MotpGenerator(RuntimeEnvironment.getApplication());
        generator.resetKey("12345674");
        return generator.generateOtpAt(new Date(), 0, 8);
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheCodeWithCountdownAndOffersSeenAndCopy() throws Exception {
        MOTPActivity activity = activate();
        awayFromMinuteEnd();
        openOtpPage(activity);
        String serial = token().serial;

        // Label of the token made by activating "12345674".
        assertEquals("Token: Server_0", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        TextView code = activity.findViewById(R.id.textView);
        assertTrue(code.getText().toString().matches("\\d{6}"));
        assertEquals(codeNow(), code.getText().toString());
        ProgressView bar = (ProgressView) ((ViewGroup) activity.findViewById(R.id.fTimerBar)).getChildAt(0);
        // Seconds left in the current minute, for example 42 at second 18; one second of slack
        // allows for time passing between drawing and reading.
        long left = 60 - System.currentTimeMillis() / 1000 % 60;
        assertTrue(Math.abs(bar.getProgress() - left) <= 1);
        ImageView logo = activity.findViewById(R.id.imgView_incontroller);
        // With no logo file for the serial, the logo is the app_icon_noinit background.
        assertEquals(R.drawable.app_icon_noinit, shadowOf(logo.getBackground()).getCreatedFromResId());

        code.performClick();
        idle();
        assertArrayEquals(new CharSequence[]{"Mark this code as seen", "Copy"}, shadowOf(latest()).getItems());
        // "Mark this code as seen" saves the time in seconds under "<serial>_timestamp"; dividing
        // by 60 gives the same minute as millis / 60000, which awayFromMinuteEnd keeps valid.
        shadowOf(latest()).clickOnItem(0);
        idle();
        assertEquals("This code is still valid.", shadowOf(latest()).getMessage().toString());
        long seen = prefs.getLong(serial + "_timestamp", 0);
        assertEquals(System.currentTimeMillis() / 60000, seen / 60);

        code.performClick();
        idle();
        shadowOf(latest()).clickOnItem(1);
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly the shown code on the clipboard and confirms it with a toast.
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The code has been copied to the clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoComesFromTheFileNamedAfterTheSerial() throws Exception {
        MOTPActivity activity = activate();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is stored in the app's files under the token's serial; the page must load it
        // as a bitmap and drop the default background.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        try (FileOutputStream out = app.openFileOutput(token().serial, 0)) {
            out.write(png.toByteArray());
        }
        openOtpPage(activity);

        ImageView logo = activity.findViewById(R.id.imgView_incontroller);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        assertNull(logo.getBackground());
    }

    @Test
    public void savedTimestampKeepsItsCodeUntilItsPeriodEndsThenIsCleared() throws Exception {
        MOTPActivity activity = activate();
        String key = token().serial + "_timestamp";
        awayFromMinuteEnd();
        long now = System.currentTimeMillis() / 1000;
        // A timestamp in the current minute is left alone when the page opens; one 60 seconds
        // older belongs to a past period and is reset to 0, and the live code is shown.
        prefs.edit().putLong(key, now).apply();
        openOtpPage(activity);
        assertEquals(now, prefs.getLong(key, -1));

        prefs.edit().putLong(key, now - 60).apply();
        openOtpPage(activity);
        assertEquals(0, prefs.getLong(key, -1));
        assertEquals(codeNow(), ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void noDeviceIdShowsThePrivacyAlertThatClosesTheApp() {
        // Without an ANDROID_ID the page shows the privacy alert, and its neutral button finishes
        // the activity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MOTPActivity activity = activate();
        openOtpPage(activity);

        assertEquals(app.getString(R.string.Message_Capture_Exception_PrivacyErr), shadowOf(latest()).getMessage().toString());
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedDeviceWarnsFor240HoursThenRemovesEveryToken() throws Exception {
        // a seed kept from a device whose IMEI was another one
        try (FileOutputStream out = app.openFileOutput(MotpGenerator.dataFileName, 0)) {
            // Writes a seed file encrypted by PinKeyStore, then gives the phone a device ID
            // different from the one the seed was kept under.
            out.write(new PinKeyStore(app).encryptBytes(new byte[10]));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // A local TokenServer, using the app's raw motp_key, enrols a token passed in through
        // PAGE_REG and REG_DATA; it is stopped in finally even if setup throws.
        TokenServer server = new TokenServer(Files.readAllBytes(Paths.get("src/main/res/raw/motp_key")));
        server.start(0, 0);
        MOTPActivity activity;
        try {
            activity = Robolectric.buildActivity(MOTPActivity.class, new Intent().putExtra("PAGE", "PAGE_REG")
                    .putExtra("REG_DATA", server.enrol("alice", false, false).json)).setup().get();
            openOtpPage(activity);
        } finally {
            server.stop();
        }
        String deadlineKey = token().serial + "_deadline";

        assertEquals(app.getString(R.string.device_changed_title), shadowOf(latest()).getTitle().toString());
        // 240 hours is 10 days; the pattern accepts 10 or 11 to allow for how the days left are
        // rounded.
        assertTrue(shadowOf(latest()).getMessage().toString().matches("(?s).*\\(Time left: 1[01] day\\(s\\)\\)"));
        long deadline = prefs.getLong(deadlineKey, 0);
        // The saved deadline is now plus 240 hours (864,000,000 ms), within one minute.
        assertTrue(Math.abs(deadline - System.currentTimeMillis() - 240 * 3600 * 1000L) < 60000);
        // Dismissing the warning keeps the single token and still shows a six-digit code.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, TokenStore.loadRecords(app).size());
        assertTrue(((TextView) activity.findViewById(R.id.textView)).getText().toString().matches("\\d{6}"));

        // commit() writes synchronously, so the page rebuilt next already sees a deadline 1 ms in
        // the past.
        prefs.edit().putLong(deadlineKey, System.currentTimeMillis() - 1).commit();
        openOtpPage(activity);
        assertEquals(app.getString(R.string.device_changed_title), shadowOf(latest()).getMessage().toString());
        // After the deadline the neutral button deletes every token and returns to the activation
        // page, whose input field is then present.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(TokenStore.loadRecords(app).isEmpty());
        assertNotNull(activity.findViewById(R.id.input_script));
    }

    @Test
    public void overlayPromptShowsUntilTheUserSaysDontAskAgain() {
        ShadowSettings.setCanDrawOverlays(false);
        MOTPActivity activity = activate();
        openOtpPage(activity);

        assertEquals(app.getString(R.string.FloatingWindowTitle), shadowOf(latest()).getTitle().toString());
        // The neutral button stores "not_ask_again"; after the reset, a null latest dialog proves
        // the prompt was not shown again.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs.getBoolean("not_ask_again", false));
        ShadowAlertDialog.reset();
        openOtpPage(activity);
        assertNull(latest());
    }

    @Test
    public void notificationPromptIsForPushTokensWithoutThePermission() throws Exception {
        MOTPActivity activity = activate();
        // The reset makes a null result mean that no dialog at all opened for a token without an
        // encKey.
        ShadowAlertDialog.reset();
        openOtpPage(activity);
        assertNull(latest());

        Vector tokens = TokenStore.loadRecords(app);
        ((Token) tokens.get(0)).encKey = new byte[]{1, 2, 3};
        TokenStore.saveRecords(app, tokens);
        openOtpPage(activity);
        assertEquals(app.getString(R.string.Check_Notification_Permission_Title), shadowOf(latest()).getTitle().toString());
        assertTrue(prefs.getBoolean("alreadyShowCheckNotificationPermission", false));

        // With the flag cleared but POST_NOTIFICATIONS granted, no prompt may appear.
        prefs.edit().putBoolean("alreadyShowCheckNotificationPermission", false).apply();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlertDialog.reset();
        openOtpPage(activity);
        assertNull(latest());
    }
}
