/*
 * Runs one end-to-end QR registration against a local TokenServer that is built before each test
 * and stopped after it. The scan button on MOTPActivity is driven through push registration, a
 * camera permission request and a real scan of a generated QR image. Further scan results are then
 * passed straight to the activity through receiveResult, and each outcome is read from the next
 * dialog's message. The server's recorded POST requests are checked for which operations ran and
 * in what order.
 */
package com.miterio.controller;

import static com.miterio.controller.RegisterTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.motp.TokenStore;
import bank.TokenServer;
import registration.Token;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RegisterByQrTest {
    private TokenServer server;
    private MOTPActivity activity;

    @Before
    public void setUp() throws Exception {
        // The key file path is relative to the working directory, so the test only finds it when
        // run from the module root.
        server = new TokenServer(Files.readAllBytes(Paths.get("src/main/res/raw/motp_key")));
        // A new server object per test keeps one test's enrolments and request log apart from the
        // next.
        server.start(0, 0);
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the server is stopped on every path.
        server.stop();
    }

    @Test
    public void scanRegistersTokensAndReportsEachFailure() throws Exception {
        Application app = prepare();
        // Without a stored push id, the first click registers for push instead of opening the
        // scanner, and the assertions after that click depend on this.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("PREF_PUSH_ID").commit();
        ActivityController<MOTPActivity> main = Robolectric.buildActivity(MOTPActivity.class).setup();
        activity = main.get();
        // Drains work that setup posted to the main looper, so the clicks below act on a settled
        // activity.
        idle();

        activity.findViewById(R.id.qr_scan).performClick();   // no device token: push registration
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID", null));
        activity.findViewById(R.id.qr_scan).performClick();   // no camera permission
        // The second click finds a push id but no camera permission, so it starts
        // PermissionActivity for a result with request code 21.
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(21, asked.requestCode);
        // The permission is granted before the result is delivered, so when the activity handles
        // the result its camera check passes and it starts the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(asked.intent, 21, new Intent());
        idle();
        // This scan intent is reused as the request intent for every later result in the test.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;

        TokenServer.Enrolment alice = server.enrol("alice", true, false);
        // Writes the QR image of the enrolment JSON to a file and points the camera.picture
        // property at it before the scanner is built.
        showToCamera(alice.json);
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
        // One idle is not enough for the scan to finish, so the loop keeps draining the main
        // looper every 50 ms until the scanner finishes itself or 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; !scanner.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
            idle();
        Intent scanned = shadowOf(scanner.get()).getResultIntent();
        // The scanner is taken down through its lifecycle before its result is handed back to the
        // main activity.
        scanner.pause().stop().destroy();
        assertEquals(alice.json, scanned.getStringExtra("data"));
        // -1 is Activity.RESULT_OK, the code a successful scan returns.
        shadowOf(activity).receiveResult(scan, -1, scanned);
        // The registration answers asynchronously, so awaitMessage polls for the resulting dialog.
        assertEquals(activity.getString(0x7f0e0011), awaitMessage());
        // The newest record is the token just registered; it must carry an encrypted key and have
        // a non-empty file in app storage named by its serial.
        Token token = (Token) TokenStore.loadRecords(activity).lastElement();
        assertNotNull(token.encKey);
        assertTrue(new File(activity.getFilesDir(), token.serial).length() > 0);

        // Scanning the same code a second time is answered with a message that starts with the
        // existing token's serial.
        assertEquals(token.serial + activity.getString(0x7f0e012b), deliver(scan, alice.json));
        // Each of these enrolments uses a different pair of server flags, and every one of them is
        // answered with the same message.
        assertEquals(activity.getString(0x7f0e0011), deliver(scan, server.enrol("bob", false, true).json));
        assertEquals(activity.getString(0x7f0e0011), deliver(scan, server.enrol("carol", false, false).json));
        TokenServer.Enrolment dave = server.enrol("dave", false, false);
        // The url-and-code query form is accepted as well as JSON.
        assertEquals(activity.getString(0x7f0e0011), deliver(scan, "url=" + server.registerUrl() + "&code=" + dave.activation + "&type=0&account=dave"));
        // Four tokens in total: the first scan plus three new ones, so the repeated scan added
        // nothing.
        assertEquals(4, TokenStore.loadRecords(activity).size());
        String posts = "";
        // Only POST requests count, each written as operation/action followed by a space.
        for (Map<String, String> request : server.requests)
            posts += "POST".equals(request.get("method")) ? request.get("operation") + "/" + request.get("action") + " " : "";
        // The expected string fixes both the operations and their order across all the
        // registrations above, so adding or reordering a server call changes it.
        assertEquals("register_push/null null/UserRegister register_token/null register_token/null ", posts);
        // 12345678 fails the Luhn check (RegisterRulesTest asserts this), so a valid payload with
        // that activation gets a message of its own.
        assertEquals(activity.getString(0x7f0e0099), deliver(scan, new JSONObject(alice.json).put("activation", "12345678").toString()));
        // The enrolment is made for one account, but the payload names a different one.
        String unknown = new JSONObject(server.enrol("erin", false, false).json).put("account", "mallory").toString();
        assertTrue(deliver(scan, unknown).startsWith("66251:"));
        // The first three unreadable texts produce one message and the fourth produces another, so
        // the activity counts consecutive failed scans.
        for (int i = 0; i < 3; i++)
            assertEquals(activity.getString(0x7f0e007d), deliver(scan, "not a code"));
        assertEquals(activity.getString(0x7f0e007e), deliver(scan, "not a code"));

        // The result is delivered, and the activity is paused before its answer arrives.
        shadowOf(activity).receiveResult(scan, -1, new Intent().putExtra("data", server.enrol("frank", false, true).json));
        main.pause();   // left while the server answers: its answer still shows
        assertEquals(activity.getString(0x7f0e0011), awaitMessage());
    }

    /**
     * Delivers text as a successful scan result and returns the message of the dialog that
     * follows.
     */
    private String deliver(Intent scan, String text) throws Exception {
        shadowOf(activity).receiveResult(scan, -1, new Intent().putExtra("data", text));
        return awaitMessage();
    }
}
