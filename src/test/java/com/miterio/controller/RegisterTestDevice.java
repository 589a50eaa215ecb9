/*
 * Static helpers shared by the controller tests. prepare fixes the device settings and permissions
 * and empties the token list. idle drains the main looper. awaitDialog and awaitMessage poll for
 * the next non-progress dialog. showToCamera renders a QR image to a temp file and publishes its
 * path in the camera.picture system property.
 */
package com.miterio.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;

import app.motp.TokenStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** A device as the app finds it after StartActivity's first run, and the dialogs it shows. */
public class RegisterTestDevice {

    /**
     * Sets a fixed device id, automatic time, overlay and notification permission, an empty saved
     * token list and a cleared pending PIN.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TokenStore.saveRecords(app, new Vector());
        // pendingPin is a static field, so it is cleared here rather than left to whatever an
        // earlier test put there.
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
                // Resetting the dialog record keeps the next call from returning this same dialog
                // again.
                ShadowAlertDialog.reset();
                return dialog;
            }
        }
        // On timeout the result is null, so awaitMessage returns null and the caller's assertion
        // fails instead of waiting forever.
        return null;
    }

    public static String awaitMessage() throws InterruptedException {
        AlertDialog dialog = awaitDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Puts a QR code of text before the camera stand-in: a PNG named by "camera.picture". */
    public static void showToCamera(String text) throws Exception {
        // Each set module becomes a black pixel (0) and every other pixel becomes white (0xFFFFFF)
        // in a 400 by 400 RGB image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        File picture = File.createTempFile("camera", ".png");
        picture.deleteOnExit();
        ImageIO.write(image, "png", picture);
        // The property is set only after the file is fully written, so anything that reads it
        // finds a complete image.
        System.setProperty("camera.picture", picture.getPath());
    }
}
