/*
 * Covers the history of pushes. A pushed one-time code is shown, saved in PushRecordStore under
 * its token's serial, and listed in the main activity's record container. History rows show only
 * the current token's records, newest first, with a status and icon taken from the record's state.
 * Tapping a row opens a detail activity, a long press deletes one record, and the clear button
 * empties the whole store. Each test uses a new PushFixture and stops its server afterwards.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.gcm.PushRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import push.PushRecordStore;

@RunWith(RobolectricTestRunner.class)
public class PushRecordsTest {
    PushFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PushFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, read through its
     * Robolectric shadow.
     */
    static int icon(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Confirms the latest dialog, then idles the main looper so the deletion's effects are in
     * place before the next assert.
     */
    void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds whatever activity class the intent's component names, by reflection, and runs it
     * through setup.
     */
    Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    @Test
    public void aPushedCodeShowsIsKeptAndLeadsToTheRecords() throws Exception {
        Intent od = f.follow(f.deliver(f.server.push(f.token.serial, "Code", "OD", "778899", 1, 2)));
        PushODActivity a = Robolectric.buildActivity(PushODActivity.class, od).setup().get();
        assertEquals("Code", text(a.getWindow().getDecorView(), R.id.pod_title));
        // The message label is the push_message string followed by the code itself.
        assertEquals(a.getString(R.string.push_message) + "778899", text(a.getWindow().getDecorView(), R.id.pod_message));
        // The first stored record for the token already holds the code.
        assertEquals("778899", ((PushRecord) new PushRecordStore(f.app).getRecords(f.token.serial).get(0)).getOtp());
        a.findViewById(R.id.pod_viewbtn).performClick();
        MOTPActivity main = (MOTPActivity) open(shadowOf(a).getNextStartedActivity());
        // Idling lets the record list fill before its first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Code", text(((ViewGroup) main.findViewById(R.id.recordContainer)).getChildAt(0), R.id.push_item_tv_content));
    }

    /**
     * Saves a record built from the arguments; tag serves as both title and pgId, and time as both
     * creation and expiry time.
     */
    PushRecord record(String sn, int type, int state, String tag, String otp, long time) {
        PushRecord r = new PushRecord();
        r.setSerial(sn);
        r.setType(type);
        r.setState(state);
        r.setTitle(tag);
        r.setOtp(otp);
        r.setCreatedAt(time);
        r.setPgId(tag);
        r.setFlag(2);
        // The bold markup is there to show, in the detail view, that tags are rendered and not
        // printed.
        r.setMessage("Add payee, phone <b>+46</b> 8 555 0142");
        r.setExpireTime(time);
        new PushRecordStore(f.app).addRecord(r);
        return r;
    }

    @Test
    public void historyRowsOpenDeleteAndClear() throws Exception {
        record(f.token.serial, 0, 0, "Code", "778899", 1000);
        record(f.token.serial, 1, 2, "New payee +1", "123456", 2000);
        // A record under another serial must not show in this token's list.
        record("OTHER", 1, 1, "Else", "1", 3000);
        f.main.get().findViewById(R.id.recordTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = f.main.get().findViewById(R.id.recordContainer);
        // Only the two records for the token's serial are listed.
        assertEquals(2, rows.getChildCount());
        // Newest first: the record created at 2000 is row 0 and the one created at 1000 is row 1.
        View si = rows.getChildAt(0), od = rows.getChildAt(1);
        assertEquals(f.app.getString(R.string.Rejected_String), text(si, R.id.push_item_tv_status));
        // State 2 maps to the Rejected text and the wrong-arrow icon, while state 0 leaves the
        // status empty.
        assertEquals(R.drawable.history_icon_arrow_wrong, icon(si, R.id.push_item_im_image));
        assertEquals("", text(od, R.id.push_item_tv_status));

        si.performClick();
        Activity detail = open(shadowOf(f.main.get()).getNextStartedActivity());
        assertEquals(RecordSIActivity.class, detail.getClass());
        View d = detail.getWindow().getDecorView();
        assertEquals("New payee +1", text(d, R.id.label_title));
        // The markup is rendered, so the label holds only the plain text.
        assertEquals("Add payee, phone +46 8 555 0142", text(d, R.id.label_message));
        assertEquals("OTP : 123456", text(d, R.id.label_otp));
        // In the detail view, state 2 shows record_item_cancel_unread and the reject icon.
        assertEquals(f.app.getString(R.string.record_item_cancel_unread), text(d, R.id.label_state));
        assertEquals(R.drawable.ic_reject, icon(d, R.id.icon_record_state));
        assertTrue(text(d, R.id.label_expiration).startsWith(f.app.getString(R.string.expire_time)));
        od.performClick();
        detail = open(shadowOf(f.main.get()).getNextStartedActivity());
        assertEquals("OTP : 778899", text(detail.getWindow().getDecorView(), R.id.label_otp));

        // A long press asks for confirmation before deleting a single row.
        od.performLongClick();
        yes();
        assertEquals(1, rows.getChildCount());
        // Two records remain in the store: the other serial's record and the SI one.
        assertEquals(2, new PushRecordStore(f.app).getAllRecords().size());
        f.main.get().findViewById(R.id.btn_remove_fragment_pushhistory).performClick();
        yes();
        assertEquals(0, rows.getChildCount());
        // After clearing, the store reports null rather than an empty list, and the other serial's
        // record is gone as well.
        assertNull(new PushRecordStore(f.app).getAllRecords());
    }
}
