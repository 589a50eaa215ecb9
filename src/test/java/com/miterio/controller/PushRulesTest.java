/*
 * Checks push rules without a server. These are PushRecordStore ordering and updates, how
 * PushMessage finds a push's type and opens plain or sealed content, and how PushSIActivity's
 * countdown follows the validity and send time. setUp stores a single token with serial S1, whose
 * encKey comes from PinKeyStore.deriveKey for push id p1. The encrypt helper seals test content
 * under that key, and PushMessage must open it again. message builds the raw push JSON that both
 * the parsing and the countdown tests feed in.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.miterio.gcm.PushRecord;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.otp.StreamCipher;
import app.payment.AppStateHolder;
import push.PushMessage;
import push.PushRecordStore;
import registration.Token;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * S1 is the serial that message() writes into SN and that most records below use.
     */
    final Token token = new Token("12345674", "t", "S1", (byte) 18);

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The key is set before saving, so the stored token carries the key that encrypt uses for
        // sealed pushes.
        token.encKey = PinKeyStore.deriveKey(new byte[16], "p1");
        Vector tokens = new Vector();
        tokens.add(token);
        TokenStore.saveRecords(app, tokens);
    }

    /**
     * The OTP is built from the time, so each record's time and OTP pair is distinct and can
     * identify a record that has no pgId.
     */
    PushRecord record(String pgId, long time, String sn) {
        PushRecord r = new PushRecord();
        r.setPgId(pgId);
        r.setCreatedAt(time);
        r.setOtp("otp" + time);
        r.setSerial(sn);
        new PushRecordStore(app).addRecord(r);
        return r;
    }

    @Test
    public void recordsComeNewestFirstAndTakeTheirStatus() {
        PushRecordStore store = new PushRecordStore(app);
        PushRecord oldest = record("a", 1000, "S1"), od = record(null, 3000, "S1");
        record("b", 2000, "S2");
        List<PushRecord> all = store.getAllRecords();
        // Created at 1000, 3000 and 2000, the records come back ordered 3000, 2000, 1000.
        assertArrayEquals(new long[] {3000, 2000, 1000}, all.stream().mapToLong(PushRecord::getCreatedAt).toArray());
        // getRecords keeps only the given serial, so S1 has two of the three.
        assertEquals(2, store.getRecords("S1").size());

        assertTrue(store.hasRecord(oldest)); // the last (oldest) record counts too
        oldest.setState(3);
        store.updateRecord(oldest);
        store.updateStatus(od, 2); // no pgId: found by time and OTP
        all = store.getAllRecords();
        // Index 0 is the record created at 3000 (state 2), index 1 is the untouched one (state 0),
        // and index 2 is the oldest (state 3).
        assertEquals(2, all.get(0).getState());
        assertEquals(0, all.get(1).getState());
        assertEquals(3, all.get(2).getState());
    }

    @Test
    public void aRecordWithoutTransactionNumberIsReadBackAndAnUnreadableStoreIsKept() {
        PushRecordStore store = new PushRecordStore(app);
        PushRecord r = new PushRecord();
        r.setTransactionNo(null); // a push without TRNO
        store.addRecord(r);
        assertEquals(1, store.getAllRecords().size());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The store value is replaced by a string it cannot read back as records.
        prefs.edit().putString("recordStore", "AAAA").commit();
        store.addRecord(r);
        // Adding a record then leaves the unreadable value in place instead of writing over it.
        assertEquals("AAAA", prefs.getString("recordStore", null));
    }

    /**
     * Builds a push as JSON: SN serial, FG flag, CONT content, pushid, VT validity in minutes, and
     * PST send time in milliseconds.
     */
    String message(int flag, String content, String pushId, double minutes, long sent) throws Exception {
        return new JSONObject().put("SN", "S1").put("FG", flag).put("CONT", content).put("pushid", pushId)
                .put("VT", minutes).put("PST", sent).toString();
    }

    /**
     * Encrypts with StreamCipher in CTR mode and Base64-encodes the result with the DEFAULT flags,
     * which wrap long output.
     */
    static String encrypt(byte[] key, String text) throws Exception {
        byte[] out = new StreamCipher(key).ctrCrypt(Cipher.ENCRYPT_MODE, text.getBytes(), new ByteArrayOutputStream());
        return Base64.encodeToString(out, Base64.DEFAULT);
    }

    @Test
    public void theTypeAndTheContentOfAPush() throws Exception {
        // With several keys present, CR is the one reported; a lowercase si comes back as given,
        // and an unknown key yields null.
        assertEquals("CR", PushMessage.messageType(new JSONObject("{\"TB\":1,\"CR\":1}")));
        assertEquals("si", PushMessage.messageType(new JSONObject("{\"si\":1}")));
        assertNull(PushMessage.messageType(new JSONObject("{\"XX\":1}")));

        long now = System.currentTimeMillis();
        // Flag 0 means CONT is plain JSON: the type is its key OD and the payload is that key's
        // value.
        PushMessage plain = new PushMessage(app, "t", message(0, "{\"OD\":\"778899\"}", "p1", 1, now));
        assertEquals("OD", plain.type);
        assertEquals("778899", plain.payload);
        String cont = "{\"SI\":\"Pay\",\"TRNO\":\"T1\"}";
        // Flag 1 means CONT is Base64 ciphertext under the token's key; decrypted, it gives the SI
        // payload.
        PushMessage sealed = new PushMessage(app, "t", message(1, encrypt(token.encKey, cont), "p1", 1, now));
        assertEquals("Pay", sealed.payload);
        // Sealed for another push id: the retry key derived from it opens it.
        byte[] retry = PinKeyStore.deriveKeyOrdered(token.encKey, "p2");
        PushMessage retried = new PushMessage(app, "t", message(1, encrypt(retry, cont), "p2", 1, now));
        assertEquals("SI", retried.type);
        // Type and TRNO both come out of the decrypted content.
        assertEquals("T1", retried.transactionNo);
    }

    /**
     * Opens an SI push with flag 4, the given validity, sent secondsAgo earlier, with the app
     * marked active. It returns the countdown label with the assign_second text removed, which
     * leaves only the seconds.
     */
    String countdown(double minutes, long secondsAgo) throws Exception {
        String json = message(4, "{\"SI\":\"Pay\"}", "p1", minutes, System.currentTimeMillis() - secondsAgo * 1000);
        AppStateHolder.getInstance().setActive(true);
        Intent intent = new Intent().putExtra("PushData", new PushMessage(app, "t", json)).putExtra("msg", json).putExtra("title", "t");
        PushSIActivity a = Robolectric.buildActivity(PushSIActivity.class, intent).setup().get();
        return ((TextView) a.findViewById(R.id.label_countdown)).getText().toString()
                .replace(app.getString(R.string.assign_second), "");
    }

    @Test
    public void theCountdownFollowsTheValidMinutesAndTheTimeLeft() throws Exception {
        // 0.5 minutes gives 30 seconds and 1.25 minutes gives 75.
        assertEquals("30", countdown(0.5, 0));
        assertEquals("75", countdown(1.25, 0));
        // A VT of 0 sent 20 s ago shows 40, which is a 60-second window less the 20 s already
        // gone.
        assertEquals("40", countdown(0, 20));
        // 0.5 minutes sent 40 s ago leaves 30 - 40 < 0 seconds, so the screen shows the timeout
        // dialog instead.
        countdown(0.5, 40);
        assertEquals(app.getString(R.string.error_timeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
