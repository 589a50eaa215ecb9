/*
 * Builds two stored tokens, each with a file and a push record, opens the token list page and
 * works its rows. The test checks the row text and the highlight of the selected row, then
 * selection by tapping, renaming through the row menu, and deleting with removal of related data.
 * A second test checks that an empty list shows no rows.
 */
package com.miterio.controller;

import static com.miterio.controller.RegisterTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.motp.MotpGenerator;
import app.motp.TokenStore;
import app.otp.PinKeyStore;
import com.miterio.gcm.PushRecord;
import push.PushRecordStore;
import registration.Token;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenListTest {
    private MOTPActivity activity;

    @Test
    public void listSelectsRenamesAndDeletes() throws Exception {
        Application app = prepare();
        Vector tokens = new Vector();
        MotpGenerator generator = new MotpGenerator(app);
        // Both codes pass the Luhn check. computeSerial is read after each activate, so each token
        // gets the serial for its own code.
        for (String code : new String[] {"0000000000", "12345674"}) {
            generator.activate(code);
            tokens.add(new Token(code, "Server_" + tokens.size(), generator.computeSerial(), (byte) 0));
            // An empty file and a push record per serial let the deletes below check that both are
            // removed with the token.
            new File(app.getFilesDir(), generator.computeSerial()).createNewFile();
            PushRecord record = new PushRecord();
            record.setSerial(generator.computeSerial());
            new PushRecordStore(app).addRecord(record);
        }
        TokenStore.saveRecords(app, tokens);
        String first = ((Token) tokens.get(0)).serial, second = ((Token) tokens.get(1)).serial;
        activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        idle();
        // The settings button opens the token list page, the same page showPage(11) shows.
        activity.findViewById(R.id.btn_setting_menu_mainpageop).performClick();
        idle();
        assertEquals("Server_0 : " + first, text(0));
        assertEquals("Server_1 : " + second, text(1));
        // Only the selected row has a background, and index 0 starts selected.
        assertNotNull(row(0).getBackground());
        assertNull(row(1).getBackground());

        // Tapping row 1 stores 1 as PinKeyStore's counter and switches to OTPFragment, so the list
        // is reopened to see the highlight move.
        row(1).performClick();                                  // tapping selects
        idle();
        assertEquals(1, new PinKeyStore(activity).getCounter());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("OTPFragment"));
        activity.showPage(11);
        idle();
        assertNotNull(row(1).getBackground());

        // An empty name leaves the stored label unchanged.
        rename(0, "");                                          // ignored
        assertEquals("Server_0", ((Token) TokenStore.loadRecords(activity).get(0)).label);
        rename(0, "Work");
        assertEquals("Work : " + first, text(0));
        assertEquals("Work", ((Token) TokenStore.loadRecords(activity).get(0)).label);

        // Deleting the selected row removes its record, its file, its push record and its row, and
        // the counter falls back to 0.
        delete(1);
        assertEquals(1, TokenStore.loadRecords(activity).size());
        assertEquals(0, new PinKeyStore(activity).getCounter());
        assertFalse(new File(activity.getFilesDir(), second).exists());
        assertEquals(1, new PushRecordStore(activity).getAllRecords().size());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.token_list)).getChildCount());
        // Deleting the last token switches the activity to RegisterFragment.
        delete(0);
        assertEquals(0, TokenStore.loadRecords(activity).size());
        assertTrue(new PushRecordStore(activity).getAllRecords().isEmpty());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RegisterFragment"));
    }

    @Test
    public void noneStoredShowsNoRows() {
        Application app = prepare();
        // The stored-token preference is removed entirely, not just emptied, and the list still
        // shows no rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("IKRECORD_MOTP").commit();
        activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        activity.showPage(11);
        idle();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.token_list)).getChildCount());
    }

    private View row(int i) {
        return ((LinearLayout) activity.findViewById(R.id.token_list)).getChildAt(i);
    }

    private String text(int i) {
        return ((TextView) row(i).findViewById(R.id.list_item_text)).getText().toString();
    }

    /**
     * Opens a row's more menu, picks an item (0 renames, 1 deletes) and returns the dialog that
     * item opens.
     */
    private AlertDialog menu(int i, int item) throws Exception {
        row(i).findViewById(R.id.list_item_more).performClick();
        shadowOf(awaitDialog()).clickOnItem(item);
        idle();
        return awaitDialog();
    }

    private void rename(int i, String name) throws Exception {
        AlertDialog dialog = menu(i, 0);
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void delete(int i) throws Exception {
        menu(i, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
