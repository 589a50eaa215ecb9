/*
 * Checks how the app keeps the bank's record of this device's push id in step with the device
 * token. When the stored token changes, a fresh launch of the main activity uploads the old and
 * new ids once, clears the per-host update record, and pushes still reach the token. Each test
 * builds a new PushFixture and stops its server afterwards, so server.requests holds only that
 * test's traffic. The uploads helper counts upload_push_id requests: a count of 1 after a second
 * launch means no repeat upload, and a count of 2 means a refused upload was tried again.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.miterio.controller.service.PushNotifyActivity;
import com.umeng.commonsdk.UMConfigure;

import java.net.Socket;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.payment.PushManager;
import app.payment.TlsSocketFactory;
import push.PushMessage;

@RunWith(RobolectricTestRunner.class)
public class PushIdSyncTest {
    PushFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PushFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    /**
     * Counts the requests whose operation field is upload_push_id, across everything the server
     * has taken so far in this test.
     */
    long uploads() {
        return f.server.requests.stream().filter(r -> "upload_push_id".equals(r.get("operation"))).count();
    }

    @Test
    public void aNewDeviceTokenIsUploadedOnceAndPushesStillArrive() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.app);
        // The id saved at enrolment is the value the upload must report as oldID.
        String old = prefs.getString("PREF_PUSH_ID", null);
        String gone = "{\"host\":\"h\",\"handlePushId\":\"p0\",\"alreadyUpdated\":false}";
        // Seeds two hosts still marked alreadyUpdated false; after the sync no host entry may
        // remain, which the contains("example") check below confirms.
        prefs.edit().putString("PG_UPDATE_RECORD", "{\"gone.example\":" + gone + ",\"old.example\":" + gone + "}").commit();
        // With these preferences emptied, the relaunch is expected to get a device token other
        // than PREF_PUSH_ID, and only a differing token sets off an upload.
        f.app.getSharedPreferences("umeng_push", Context.MODE_PRIVATE).edit().clear().commit();
        f.main.pause().stop().destroy();
        Robolectric.buildActivity(MOTPActivity.class).setup();
        // until polls up to 200 times, 50 ms apart, idling the main looper each time so the
        // background upload and its reply can land; the flag turning true marks the end.
        assertTrue(f.until(() -> prefs.getString("PG_UPDATE_RECORD", "").contains("\"alreadyUpdated\":true")));
        Map<String, String> upload = f.sent("operation", "upload_push_id");
        assertEquals(old, upload.get("oldID"));
        // The new id sent is the one the app keeps under PREF_PUSH_ID_FCM.
        assertEquals(prefs.getString("PREF_PUSH_ID_FCM", null), upload.get("newID"));
        assertNotEquals(old, upload.get("newID"));
        assertFalse(prefs.getString("PG_UPDATE_RECORD", "").contains("example"));

        // A second launch after a successful upload; the half-second sleep gives any background
        // send time to reach the server before the count is taken.
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        Thread.sleep(500);
        assertEquals(1, uploads());

        // pending while the token knows only its old id: "Get pending request" still finds it
        f.server.push(f.token.serial, "Pay", "SI", "Pay 8", 0, 2);
        while (shadowOf(f.app).getNextStartedActivity() != null) ;
        // The activities drained above leave the queue empty, so the activity seen next can only
        // come from this button.
        main.findViewById(R.id.btn_pushGetCode).performClick();
        assertTrue(f.until(() -> shadowOf(f.app).peekNextStartedActivity() != null));
        assertEquals(PushNotifyActivity.class.getName(), shadowOf(f.app).getNextStartedActivity().getComponent().getClassName());

        // The push is now addressed by the new id: deliver runs PushIntentService the way the SDK
        // would, and follow opens the notify screen to reach the request.
        String body = f.server.push(f.token.serial, "Pay", "SI", "Pay 9", 1, 2);
        PushMessage m = (PushMessage) f.follow(f.deliver(body)).getSerializableExtra("PushData");
        assertEquals("Pay 9", m.payload);

        PushManager manager = new PushManager(f.app);
        manager.init();
        UMConfigure.init(f.app, null, "Umeng", 1, null);
        // A one-element array lets the anonymous callback record the code, since it can only
        // capture effectively final locals.
        String[] failure = new String[1];
        manager.register(true, new PushManager.PushRegisterCallback() {
            public void onFailure(String code, String msg) {
                failure[0] = code;
            }

            public void onSuccess() {
            }
        });
        // onFailure must have been called by the time register returns.
        assertNotNull(failure[0]);
    }

    @Test
    public void aTlsSocketOnlyOpensToANameTheCertificateHolds() throws Exception {
        // The push URL's port is where the local server answers TLS.
        int port = new URL(f.server.pushUrl()).getPort();
        TlsSocketFactory tls = new TlsSocketFactory();
        // Connecting under the name localhost succeeds and the socket is closed at once.
        tls.createSocket(new Socket("localhost", port), "localhost", port, true).close();
        // The same server under a name its certificate does not hold must fail the peer check.
        assertThrows(SSLPeerUnverifiedException.class, () -> tls.createSocket(new Socket("localhost", port), "bank.example", port, true));
    }

    @Test
    public void anUploadFromAnIdTheServerNeverHadIsRefusedAndTriedAgain() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.app);
        // An id the server never saw is made the old id, so the server refuses the upload.
        prefs.edit().putString("PREF_PUSH_ID", "never-registered").commit();
        f.app.getSharedPreferences("umeng_push", Context.MODE_PRIVATE).edit().clear().commit();
        f.main.pause().stop().destroy();
        Robolectric.buildActivity(MOTPActivity.class).setup();
        assertTrue(f.until(() -> uploads() == 1));
        // Waits and idles once more so any reply handling has run before the record is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal must leave the record not marked updated, so a later launch still has work
        // to do.
        assertFalse(prefs.getString("PG_UPDATE_RECORD", "").contains("\"alreadyUpdated\":true"));

        Robolectric.buildActivity(MOTPActivity.class).setup();
        // The next launch uploads again, taking the count from 1 to 2.
        assertTrue(f.until(() -> uploads() == 2));
    }
}
