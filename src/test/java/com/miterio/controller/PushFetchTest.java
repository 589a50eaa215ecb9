/*
 * Tests the main screen's push button, which fetches a pending push from the local server in
 * PushFixture. setUp builds the fixture and tearDown stops its server. The first test rebuilds
 * MOTPActivity with a token carrying an old push id and checks three cases: the no-response error,
 * a waiting push opening PushNotifyActivity and then PushSIActivity, and no request sent while
 * offline. The second test checks that SendDataTask reports a reply that is not JSON through its
 * error callback.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.miterio.controller.service.PushNotifyActivity;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.motp.TokenStore;
import app.payment.SendDataTask;

@RunWith(RobolectricTestRunner.class)
public class PushFetchTest {
    PushFixture f;
    MOTPActivity main;

    @Before
    public void setUp() throws Exception {
        f = new PushFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    /**
     * Reads the latest AlertDialog's message; callers only use it once a dialog has been shown.
     */
    String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    View button() {
        // Idles before the lookup so the button reflects any posted work.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.btn_pushGetCode);
    }

    @Test
    public void thePushButtonFetchesThePendingPush() throws Exception {
        f.token.addPushId("an-old-push-id");
        Vector tokens = new Vector();
        tokens.add(f.token);
        TokenStore.saveRecords(f.app, tokens);
        // The fixture's own activity is destroyed, so only the new one built from the updated
        // store is running.
        f.main.pause().stop().destroy();
        main = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        button().performClick();
        String none = f.app.getString(R.string.Push_Request_Error_Message_No_Response);
        assertTrue(f.until(() -> none.equals(message())));
        assertNotNull(f.sent("pushId", "an-old-push-id"));
        // The count covers every request the server has recorded so far, and must be exactly two.
        assertEquals(2, f.server.requests.stream().filter(r -> "get_unverified_push".equals(r.get("operation"))).count());

        f.server.push(f.token.serial, "Pay", "SI", "Pay 8", 0, 2);
        button().performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still receives it.
        assertTrue(f.until(() -> shadowOf(f.app).peekNextStartedActivity() != null));
        Intent notify = shadowOf(f.app).getNextStartedActivity();
        assertEquals(PushNotifyActivity.class.getName(), notify.getComponent().getClassName());
        assertTrue(notify.getBooleanExtra("isManual", false));
        assertEquals(PushSIActivity.class.getName(), f.follow(notify).getComponent().getClassName());

        // With no active network, pressing the button shows the offline error and sends nothing;
        // the request count proves no request was made.
        shadowOf((ConnectivityManager) f.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int sent = f.server.requests.size();
        button().performClick();
        assertEquals(f.app.getString(R.string.Push_Request_Error_Message_00), message());
        assertEquals(sent, f.server.requests.size());
    }

    @Test
    public void aReplyThatIsNotJsonReachesTheErrorCallback() throws Exception {
        // A one-slot array lets the lambda store the message; the test only needs it to become
        // non-null.
        String[] error = new String[1];
        SendDataTask task = new SendDataTask(f.server.pushUrl(), "operation=validateotp", json -> { });
        task.setErrorCallback((code, message) -> error[0] = message);
        task.execute();
        assertTrue(f.until(() -> error[0] != null));
    }
}
