/*
 * Robolectric tests for the settings page, opened through settingTab. They cover the version
 * label, the notification checkbox, PIN entry in the lock dialog, the fingerprint option and
 * turning the lock off. Results are read from default SharedPreferences, PinKeyStore and the
 * newest AlertDialog. answer() presses a dialog button and returns whatever dialog is newest
 * afterwards, which is how the message following each step is read.
 */
package app.otp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.otp.StreamCipher;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;

import java.security.MessageDigest;
import java.util.Vector;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private static final String ID = "a1b2c3d4e5f60718";
    /**
     * JUnit builds a new instance per test, so these fields pick up that test's application and
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MOTPActivity activity;

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        // Automatic time is switched on so the settings page starts from a device using network
        // time.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        TokenStore.saveRecords(app, new Vector());
    }

    private void openSettings() {
        activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        // Each click drains the main looper so the dialog or view change it causes is visible at
        // once.
        click(R.id.settingTab);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest dialog after the click, which is the same dialog if the button opened
     * none.
     */
    private AlertDialog answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Enters a PIN twice in the lock dialog and returns the message shown. */
    private String enterPin(String pin, String confirm) {
        click(R.id.lock);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pin_text)).setText(pin);
        ((EditText) dialog.findViewById(R.id.pin_confirm)).setText(confirm);
        // The message of the dialog that follows OK tells whether the PIN was accepted.
        return shadowOf(answer(dialog, AlertDialog.BUTTON_POSITIVE)).getMessage().toString();
    }

    private int fingerprintRow() {
        return activity.findViewById(R.id.fingerprint_row).getVisibility();
    }

    @Test
    public void pinEntryNotificationBoxAndVersion() {
        openSettings();
        assertEquals("Version 0.1", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        CheckBox notify = activity.findViewById(R.id.notify);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notify_row).getVisibility());
        assertTrue(notify.isChecked());
        click(R.id.notify);
        // Unticking the box stores false under "checkNotificationPermission".
        assertFalse(prefs.getBoolean("checkNotificationPermission", true));

        // A three-digit PIN and two mismatched confirmations are refused, and none leaves a PIN or
        // a ticked lock; only the matching four-digit pair sets the PIN.
        assertEquals(app.getString(R.string.pin_error), enterPin("123", "123"));
        assertEquals(app.getString(R.string.pin_confirm_error), enterPin("1234", "12"));
        assertEquals(app.getString(R.string.pin_confirm_error), enterPin("1234", "1235"));
        assertFalse(((CheckBox) activity.findViewById(R.id.lock)).isChecked());
        assertFalse(new PinKeyStore(app).hasPin());
        assertEquals(app.getString(R.string.setup_pin_info), enterPin("1234", "1234"));
        assertTrue(((CheckBox) activity.findViewById(R.id.lock)).isChecked());
        assertTrue(new PinKeyStore(app).verifyPin("1234"));
        // No fingerprint hardware is set up in this test, so the row stays hidden even with a PIN.
        assertEquals(View.GONE, fingerprintRow());
    }

    @Test
    public void fingerprintRowToggleAndPinRemoval() throws Exception {
        // Hardware, one enrolled fingerprint and a secure keyguard are present, yet the row shows
        // only once a PIN exists.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        openSettings();
        assertEquals(View.GONE, fingerprintRow());
        enterPin("2468", "2468");
        assertEquals(View.VISIBLE, fingerprintRow());

        click(R.id.use_fingerprint);
        assertTrue(prefs.getBoolean("PRED_FINGERPRINT", false));
        // With fingerprint on, PREF_DATA holds the PIN as Base64 CBC cipher text under a key that
        // is the SHA-256 of the ANDROID_ID; decrypting it gives "2468".
        byte[] key = MessageDigest.getInstance("SHA256").digest(ID.getBytes());
        byte[] data = Base64.decode(prefs.getString("PREF_DATA", null), Base64.DEFAULT);
        assertEquals("2468", new String(new StreamCipher(key).cbcCrypt(Cipher.DECRYPT_MODE, null, data)));
        // Turning fingerprint off asks for confirmation; accepting clears the preference and the
        // box.
        click(R.id.use_fingerprint);
        answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("PRED_FINGERPRINT", true));
        assertFalse(((CheckBox) activity.findViewById(R.id.use_fingerprint)).isChecked());

        // Fingerprint is turned back on so the check below shows that removing the lock also turns
        // it off.
        click(R.id.use_fingerprint);
        click(R.id.lock);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_lock_off_confirm), shadowOf(confirm).getMessage().toString());
        answer(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new PinKeyStore(app).hasPin());
        assertFalse(((CheckBox) activity.findViewById(R.id.lock)).isChecked());
        assertFalse(prefs.getBoolean("PRED_FINGERPRINT", true));
        assertEquals(View.GONE, fingerprintRow());
    }
}
