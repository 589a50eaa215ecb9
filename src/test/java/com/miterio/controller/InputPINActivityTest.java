/*
 * Tests the PIN screen and where it sends the user next. setUp stores PIN 2468 through PinKeyStore
 * and clears the static MOTPActivity.pendingPin. start builds an activity and idles. enter types a
 * PIN, presses the button and returns the next started intent, or null when nothing was started.
 * The first test covers a wrong PIN and the PAGE extra routing to three screens. The second
 * unlocks with a fingerprint using a PIN stored encrypted under a key derived from ANDROID_ID.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;

import app.otp.PinKeyStore;
import app.otp.StreamCipher;
import app.payment.AppStateHolder;

import com.miterio.controller.service.PushNotifyActivity;

import java.security.MessageDigest;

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
public class InputPINActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // pendingPin is static, so it is reset to stop a value set by one test from passing
        // another test's assertions.
        MOTPActivity.pendingPin = null;
        new PinKeyStore(app).setPin("2468");
    }

    private InputPINActivity start(Intent intent) {
        InputPINActivity activity = Robolectric.buildActivity(InputPINActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent enter(InputPINActivity activity, String pin) {
        EditText field = activity.findViewById(R.id.pinEText);
        field.setText(pin);
        activity.findViewById(R.id.btnPin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from the queue, so each call to enter sees
        // only its own start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pinOpensTheAskedPage() {
        InputPINActivity activity = start(new Intent(app, InputPINActivity.class));
        // A wrong PIN starts nothing, shows the error dialog and empties the field, as the next
        // two assertions check.
        assertNull(enter(activity, "1357"));
        assertEquals(app.getString(R.string.MOTP_catcher18),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.pinEText)).getText().toString());
        // With no PAGE extra, the right PIN opens MOTPActivity, leaves the PIN in pendingPin and
        // finishes the PIN screen.
        assertEquals(MOTPActivity.class.getName(), enter(activity, "2468").getComponent().getClassName());
        assertEquals("2468", MOTPActivity.pendingPin);
        assertTrue(activity.isFinishing());

        // The push route is exercised with the app state set to active.
        AppStateHolder.getInstance().setActive(true);
        Intent push = new Intent(app, InputPINActivity.class).putExtra("PAGE", "PAGE_PUSH")
                .putExtra("msg", "{}").putExtra("title", "Pay");
        // PAGE_PUSH goes to PushNotifyActivity, forwarding the title and adding the PIN under
        // INTENT_KEY_PIN.
        Intent next = enter(start(push), "2468");
        assertEquals(PushNotifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Pay", next.getStringExtra("title"));
        assertEquals("2468", next.getStringExtra("INTENT_KEY_PIN"));

        Intent reg = new Intent(app, InputPINActivity.class).putExtra("PAGE", "PAGE_REG").putExtra("REG_DATA", "{}");
        // PAGE_REG goes to UrlRegisterActivity with REG_DATA passed through unchanged.
        next = enter(start(reg), "2468");
        assertEquals(UrlRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{}", next.getStringExtra("REG_DATA"));
    }

    @Test
    public void recognisedFingerUnlocksWithTheStoredPin() throws Exception {
        String id = "a1b2c3d4e5f60718";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        // The key is the SHA-256 digest of the ANDROID_ID string's bytes, which gives 32 bytes.
        byte[] key = MessageDigest.getInstance("SHA256").digest(id.getBytes());
        // The PIN is encrypted the way the activity is expected to decrypt it, then stored
        // Base64-encoded with the fingerprint flag on.
        byte[] data = new StreamCipher(key).cbcCrypt(Cipher.ENCRYPT_MODE, null, "2468".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PRED_FINGERPRINT", true)
                .putString("PREF_DATA", Base64.encodeToString(data, Base64.DEFAULT)).commit();
        // Hardware detected, one enrolled fingerprint and a secure keyguard together make
        // fingerprint unlock available.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        InputPINActivity activity = start(new Intent(app, InputPINActivity.class));
        // Nothing starts until the fingerprint succeeds; the success callback then decrypts the
        // stored PIN and opens MOTPActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MOTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2468", MOTPActivity.pendingPin);
    }
}
