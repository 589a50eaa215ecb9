/*
 * Drives StartActivity through the first-run agreement, the notification permission answer, the
 * move of a stored PIN file into PinKeyStore, and the warnings for secured and rooted builds.
 * start builds the activity and drains the looper. dialog asserts the latest dialog's message.
 * click presses a dialog button and drains the looper. next reports the next started activity by
 * class name, or by action when it has no component.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.otp.PinKeyStore;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    private StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private AlertDialog dialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String next(StartActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A permission request intent has no component, so its action is what gets compared.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** Agree asks for the notification permission; the launcher's answer decides what follows. */
    private StartActivity agree(boolean granted) {
        StartActivity activity = start();
        // The notification channel already exists right after start, before anything is clicked,
        // and no activity has been opened yet.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("MOTP_Notification"));
        assertNull(next(activity));
        activity.findViewById(R.id.btnAgree).performClick();
        click(dialog(R.string.allow_notification_permission), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(activity));
        // The request code is read back from the shadow, so the result below matches whatever code
        // the activity used.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission is also granted in the shadow, so a later permission check agrees with
        // the result array.
        if (granted) shadowOf(app).grantPermissions(NOTIFY);
        activity.onRequestPermissionsResult(code, new String[]{NOTIFY},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstRunAgreementAndPermission() {
        StartActivity denied = agree(false);
        // A denial leads to the important_notification dialog.
        AlertDialog important = dialog(R.string.important_notification);
        click(important, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(denied).getNextStartedActivity();
        // Its positive button opens this app's notification settings and keeps StartActivity open.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(denied.isFinishing());
        // The negative button goes on to MOTPActivity and records that the agreement was accepted.
        click(important, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MOTPActivity.class.getName(), next(denied));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkPrivacyAgree", false));

        // Preferences are cleared so the next start shows the agreement again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        StartActivity granted = agree(true);
        // When the permission is granted, StartActivity opens MOTPActivity at once and finishes.
        assertEquals(MOTPActivity.class.getName(), next(granted));
        assertTrue(granted.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        StartActivity rejected = start();
        // Rejecting the agreement finishes the activity without opening anything.
        rejected.findViewById(R.id.btnReject).performClick();
        assertTrue(rejected.isFinishing());
        assertNull(next(rejected));
    }

    @Test
    public void laterRunsSkipTheAgreementAndOpenThePinPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkPrivacyAgree", true).commit();
        assertEquals(MOTPActivity.class.getName(), next(start()));

        // A PIN file in app storage is removed at start, and its PIN is moved into PinKeyStore;
        // InputPINActivity opens instead of MOTPActivity.
        FileOutputStream out = app.openFileOutput(StartActivity.passwordFileName, 0);
        out.write("4321".getBytes());
        out.close();
        assertEquals(InputPINActivity.class.getName(), next(start()));
        assertFalse(app.getFileStreamPath(StartActivity.passwordFileName).exists());
        assertTrue(new PinKeyStore(app).verifyPin("4321"));
    }

    @Test
    public void rootedAndSecuredDevicesAreWarned() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkPrivacyAgree", true).commit();
        // With this fingerprint, start shows device_secured and waits; the neutral button lets it
        // go on to MOTPActivity.
        ShadowBuild.setFingerprint("generic/sdk/emu:15");
        StartActivity secured = start();
        AlertDialog warning = dialog(R.string.device_secured);
        assertNull(next(secured));
        click(warning, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MOTPActivity.class.getName(), next(secured));

        // The fingerprint set above still applies. Adding test-keys to the build tags leads to
        // root_detected, and its positive button finishes the activity.
        ShadowBuild.setTags("release-keys,test-keys");
        StartActivity rooted = start();
        AlertDialog root = dialog(R.string.root_detected);
        assertNull(next(rooted));
        click(root, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rooted.isFinishing());

        // Pressing the negative button on root_detected opens nothing and leaves the warning
        // showing.
        StartActivity quick = start();   // cancel at once: the warning stays, nothing opens
        click(dialog(R.string.root_detected), DialogInterface.BUTTON_NEGATIVE);
        assertNull(next(quick));
        assertTrue(dialog(R.string.root_detected).isShowing());
    }
}
