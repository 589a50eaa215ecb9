/*
 * Runs the SI request screen against the local server. Accepting sends the displayed OTP and marks
 * the record 1, denying sends cancel_confirm_msg and marks it 2, and a countdown that runs out
 * keeps it at 3 and sends time_out_msg. request delivers a push body and follows the notify screen
 * to the request intent. state reads the matching record's state by pgId, and message reads the
 * latest dialog. The last test strips Url from a push and checks that the OTP is still validated,
 * at the last push URL.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.miterio.gcm.PushRecord;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import push.PushMessage;
import push.PushRecordStore;

@RunWith(RobolectricTestRunner.class)
public class PushSIActivityTest {
    PushFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PushFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    Intent request(String body) throws Exception {
        return f.follow(f.deliver(body));
    }

    PushSIActivity open(Intent request) {
        return Robolectric.buildActivity(PushSIActivity.class, request).setup().get();
    }

    String text(PushSIActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 when no stored record has the push's pgId.
     */
    int state(Intent request) {
        String pgId = ((PushMessage) request.getSerializableExtra("PushData")).pgId;
        for (Object r : new PushRecordStore(f.app).getAllRecords())
            if (pgId.equals(((PushRecord) r).getPgId()))
                return ((PushRecord) r).getState();
        return -1;
    }

    String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void acceptSendsTheOtpAndMarksTheRecordOnce() throws Exception {
        String body = f.server.push(f.token.serial, "Pay", "SI", "Pay 10 EUR to Bob", 7, 2);
        Intent request = request(body);
        // Built and torn down at once, as if the screen were closed while the countdown ran.
        Robolectric.buildActivity(PushSIActivity.class, request).setup().pause().stop().destroy();
        assertEquals(0, state(request)); // closed while the countdown ran: it can be opened again
        PushSIActivity a = open(request(body));
        // Delivering the same body a second time still leaves a single record.
        assertEquals(1, new PushRecordStore(f.app).getAllRecords().size());
        assertEquals("Pay", text(a, R.id.label_title));
        assertEquals("Pay 10 EUR to Bob", text(a, R.id.label_message));
        assertTrue(text(a, R.id.label_expiration).startsWith(a.getString(R.string.expire_time)));
        // The label is "OTP:" followed by six digits; substring(4) below strips that prefix to
        // compare with what was sent.
        assertTrue(text(a, R.id.label_otp).matches("OTP:\\d{6}"));
        assertTrue(text(a, R.id.label_countdown).startsWith(a.getString(R.string.assign_second)));
        // While the screen is showing, the record's state is 3.
        assertEquals(3, state(request));
        a.findViewById(R.id.btn_accept).performClick();
        assertTrue(f.until(() -> state(request) == 1));
        assertEquals(text(a, R.id.label_otp).substring(4), f.sent("operation", "receive_confirm_msg").get("otp"));
        // The check image's content description tells the outcome: check after accepting, cross
        // after denying.
        assertEquals("check", a.findViewById(R.id.check_image).getContentDescription());

        open(request(body));
        // Reopening an answered request shows already_handled instead of acting again.
        assertEquals(a.getString(R.string.already_handled), message());
    }

    @Test
    public void denyAndTimeOut() throws Exception {
        Intent denied = request(f.server.push(f.token.serial, "Pay", "SI", "Pay 5", 5, 2));
        PushSIActivity a = open(denied);
        a.findViewById(R.id.btn_deny).performClick();
        assertTrue(f.until(() -> state(denied) == 2));
        assertNotNull(f.sent("operation", "cancel_confirm_msg"));
        assertEquals("cross", a.findViewById(R.id.check_image).getContentDescription());

        // Its validity is short enough that the 4 s of idled looper time below outlasts it; the
        // body is kept for the reopen step at the end.
        String lateBody = f.server.push(f.token.serial, "Pay", "SI", "Pay 6", 5, 0.05);
        Intent late = request(lateBody);
        open(late);
        // idleFor moves the looper clock ahead by 4 s, so the countdown runs out without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, state(late));
        assertEquals(f.app.getString(R.string.error_timeout), message());
        // The timeout is reported to the server in the background, so until waits for it.
        assertTrue(f.until(() -> f.sent("operation", "time_out_msg") != null));

        // Answered just before the end: the countdown stops, no timeout follows the answer.
        Intent answered = request(f.server.push(f.token.serial, "Pay", "SI", "Pay 7", 5, 0.05));
        open(answered).findViewById(R.id.btn_deny).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The latest dialog must not be the timeout message.
        assertNotEquals(f.app.getString(R.string.error_timeout), message());
        assertTrue(f.until(() -> state(answered) == 2));

        // Reopened after the server dropped it: the server's error shows, the record stays 3.
        open(request(lateBody)).findViewById(R.id.btn_accept).performClick();
        assertTrue(f.until(() -> f.sent("operation", "receive_confirm_msg") != null));
        // The server's refusal shows as its code 66003, a colon, and the http_66003 text.
        assertTrue(f.until(() -> ("66003:" + f.app.getString(R.string.http_66003)).equals(message())));
        assertEquals(3, state(late));
    }

    @Test
    public void withoutUrlTheOtpIsCheckedAtTheLastPushUrl() throws Exception {
        // Two passes: first with no ACCT in the message (putOpt skips the null), then with an
        // account set.
        for (String acct : new String[] {null, "alice"}) {
            request(f.server.push(f.token.serial, "First", "SI", "Hello", 0, 2)); // its Url is kept
            JSONObject body = new JSONObject(f.server.push(f.token.serial, "Pay", "SI", "Pay 7", 5, 2));
            JSONObject inner = body.getJSONObject("body");
            // The custom field holds URL-encoded JSON; it is decoded, changed, and encoded again
            // before delivery.
            JSONObject m = new JSONObject(URLDecoder.decode(inner.getString("custom"), "UTF-8"));
            m.remove("Url");
            m.putOpt("ACCT", acct);
            inner.put("custom", URLEncoder.encode(m.toString(), "UTF-8"));
            Intent request = request(body.toString());
            open(request).findViewById(R.id.btn_accept).performClick();
            assertTrue(f.until(() -> state(request) == 1));
        }
        // sent returns the first match, so this is the validateotp request from the pass that set
        // ACCT.
        assertEquals("alice", f.sent("operation", "validateotp").get("acct"));
        // Some request to the /PushGateway/PS path carried a tr_no.
        assertNotNull(f.sent("path", "/PushGateway/PS").get("tr_no"));
    }
}
