package com.miterio.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;

import app.motp.TokenStore;

import java.util.Vector;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** A device as the app finds it after StartActivity's first run, and the dialogs it shows. */
public class RegisterTestDevice {

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TokenStore.saveRecords(app, new Vector());
        MOTPActivity.pendingPin = null;
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 20 s) for a dialog other than a progress dialog; gives it and forgets it. */
    public static AlertDialog awaitDialog() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog)) {
                ShadowAlertDialog.reset();
                return dialog;
            }
        }
        return null;
    }

    public static String awaitMessage() throws InterruptedException {
        AlertDialog dialog = awaitDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
