/*
 * Drives one scripted run of the app under Robolectric. It fixes device settings, starts a local
 * TokenServer, enrols a user and hands the enrolment JSON to RegisterTestDevice.showToCamera. It
 * then walks from StartActivity through MOTPActivity and ScannerActivity to the screen a push
 * request opens. next builds each activity from the intent the previous one started, show prints
 * and draws it, and click and idle pump the main looper between steps. The shot counter is the
 * only state shared across calls and numbers the PNG files in capture order.
 */
package com.miterio.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.motp.TokenStore;
import bank.TokenServer;
import com.miterio.controller.service.PushIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as a phone would, with the bank's server, the push SDK and a camera that sees
 * the bank's QR code: StartActivity, then each activity it leads to. Every screen reached is
 * printed (its texts) and drawn to target/start/NN-Name.png. Not a test: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Incremented inside show before the name is formatted, so the first capture is 01 and later
     * ones follow in the order show is called.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so code reading ANDROID_ID sees this value on every
        // run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // With automatic time on, MOTPActivity does not raise its date warning dialog
        // (MOTPActivityTest checks the warning with the value 0).
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ShadowSettings.setCanDrawOverlays(true);
        // Reads the key bytes from the app's own raw resource file, so the server and the app
        // start from the same key material.
        TokenServer server = new TokenServer(Files.readAllBytes(Paths.get("src/main/res/raw/motp_key")));
        server.start(0, 0);
        // The server must be running before enrolment; the two booleans are passed as given.
        TokenServer.Enrolment enrolment = server.enrol("alice", true, false);
        // This has to happen before ScannerActivity is built below, because the scanner reads what
        // is put before the fake camera.
        RegisterTestDevice.showToCamera(enrolment.json);

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(start);
        // Agreeing raises a dialog, so the screen is captured again and the dialog's positive
        // button is pressed.
        start.findViewById(R.id.btnAgree).performClick();
        show(start);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        // getNextStartedActivity removes the start from the queue, so the later next(start) sees
        // only the activity started after the permission result.
        shadowOf(start).getNextStartedActivity();
        // The permission result is sent back with the request code the activity actually used, as
        // read from its last permission request.
        start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});

        MOTPActivity main = (MOTPActivity) next(start);
        main.findViewById(R.id.qr_scan).performClick();
        // The same intent is reused in receiveResult below, which needs it to match the pending
        // for-result request.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        show(scanner);
        // Polls for up to 20 seconds in 50 ms steps, pumping the looper each time. The loop ends
        // when the scanner finishes or the time runs out, and the run continues either way.
        for (long end = System.currentTimeMillis() + 20000; !scanner.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
            idle();
        // Delivers the scanner's result code and intent to MOTPActivity as onActivityResult would.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        show(main);
        click(DialogInterface.BUTTON_NEUTRAL);
        show(main);

        // The last stored record is taken as the token just registered by the scan, and its serial
        // addresses the push.
        String serial = ((registration.Token) TokenStore.loadRecords(app).lastElement()).serial;
        // The server returns the message body; the two numbers are passed as given.
        String body = server.push(serial, "Payment", "SI", "Pay 25.00 EUR to Bob's Books", 7, 2);
        // Starts the push service with the body as its extra: create, then one start command with
        // start id 1.
        Robolectric.buildService(PushIntentService.class, new Intent().putExtra("body", body)).create().startCommand(0, 1);
        // next is applied twice because the first screen reached starts another one, which is the
        // request screen used below.
        Activity request = next(next(main));
        request.findViewById(R.id.btn_accept).performClick();
        View mark = request.findViewById(R.id.check_image);
        // Waits up to 20 seconds until the check image gets a content description, which marks
        // that the accept round trip has ended.
        for (long end = System.currentTimeMillis() + 20000; mark.getContentDescription() == null && System.currentTimeMillis() < end; Thread.sleep(50))
            idle();
        show(request);
        server.stop();
    }

    /** Starts the activity the given one started, and shows it. */
    private Activity next(Activity from) throws Exception {
        // Runs posted work first so that any startActivity call still queued on the main looper
        // has happened.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded by the name in the intent's component, so it works for whichever
        // activity was started.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        // An activity that finishes during setup is returned but not captured.
        if (!activity.isFinishing())
            show(activity);
        return activity;
    }

    private static void idle() {
        // Runs only tasks already due on the main looper. It does not wait for background threads,
        // which is why start polls in loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        // Idles first so a dialog shown by posted work exists. The cast assumes the latest dialog
        // is an AlertDialog.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles again so the click handlers' posted work runs before the caller continues.
        idle();
    }

    /** Prints the texts of the screen, and of a dialog over it, and draws both to a PNG. */
    private void show(Activity activity) throws Exception {
        idle();
        View window = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it is only drawn when it is showing.
        View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        // For example, the third capture of StartActivity is named 03-StartActivity.
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        System.out.println("== " + name);
        print(window);
        if (over != null) {
            System.out.println("-- dialog");
            print(over);
        }
        // The bitmap takes the decor view's size; Bitmap.createBitmap rejects a width or height of
        // zero, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (over != null) {
            // Centres the dialog over the screen: a 1080x1920 window with a 900x600 dialog gives
            // an offset of (90, 660).
            canvas.translate((window.getWidth() - over.getWidth()) / 2f, (window.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        new File("target/start").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first, printing each non-empty TextView in layout order.
     */
    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
