/*
 * Robolectric tests for activating a token by typing a code on page 5 of MOTPActivity. prepare(),
 * idle() and awaitMessage() come statically from RegisterTestDevice. enter() types a code, presses
 * OK and returns what is left in the field, showing how the input was handled. The tests cover
 * adding, refusing, repeating and failing activations, and the detour to PIN entry when a PIN is
 * set.
 */
package com.miterio.controller;

import static com.miterio.controller.RegisterTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import app.motp.MotpGenerator;
import app.motp.TokenStore;
import app.otp.PinKeyStore;
import registration.Token;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivateByCodeTest {

    @Test
    public void codeOnPage5AddsSelectsAndRefuses() throws Exception {
        Application app = prepare();
        Vector old = new Vector();
        // Two stored tokens make page 5 hide its no-token view.
        old.add(new Token("00000000", "Server_3", "AAAA0000", (byte) 0));
        old.add(new Token("00000000", "Server_v12a", "BBBB0000", (byte) 0));
        TokenStore.saveRecords(app, old);
        MOTPActivity activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        activity.showPage(5);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.token_no_item).getVisibility());

        // A seven-digit code opens no dialog; an eight-digit code that fails the check gives
        // activate_fail; "12345674" is accepted and added as "Server_13", and the PinKeyStore
        // counter becomes 2.
        assertEquals("1234567", enter(activity, "1234567"));   // other lengths do nothing
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1234567", enter(activity, "12345678"));  // fails the check: last character dropped
        assertEquals(activity.getString(R.string.activate_fail), awaitMessage());
        enter(activity, "12345674");
        assertEquals(activity.getString(R.string.active_message), awaitMessage());
        Token added = (Token) TokenStore.loadRecords(activity).lastElement();
        assertEquals("Server_13", added.label);
        assertEquals(2, new PinKeyStore(activity).getCounter());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InfoFragment"));

        activity.showPage(5);
        idle();
        // Entering the same code again shows the serial with repeat_active_message and adds
        // nothing, so three tokens remain.
        assertEquals("1234567", enter(activity, "12345674"));
        assertEquals(added.serial + activity.getString(R.string.repeat_active_message), awaitMessage());
        assertEquals(3, TokenStore.loadRecords(activity).size());
    }

    @Test
    public void codeOnPage5WithNoneStoredIsAddedOrAsksForThePinAndFailsWithABadKeyFile() throws Exception {
        Application app = prepare();
        // Without the IKRECORD_MOTP preference and with no tokens, page 5 shows its no-token view,
        // and activation still succeeds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("IKRECORD_MOTP").commit();
        MOTPActivity activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.token_item).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.token_no_item).getVisibility());
        enter(activity, "12345674");
        assertEquals(activity.getString(R.string.active_message), awaitMessage());
        assertEquals(1, TokenStore.loadRecords(activity).size());

        // An empty key file makes the next activation fail.
        app.openFileOutput(MotpGenerator.keyFileName, 0).close();   // an empty key file
        activity.showPage(5);
        idle();
        enter(activity, "12345674");
        assertEquals(activity.getString(R.string.activate_fail), awaitMessage());

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("IKRECORD_MOTP").commit();
        app.deleteFile(MotpGenerator.keyFileName);
        // With the preference and key file gone and a PIN set, activating starts InputPINActivity
        // and finishes this activity.
        new PinKeyStore(app).setPin("2468");
        activity = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        idle();
        enter(activity, "12345674");
        assertEquals(InputPINActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static String enter(MOTPActivity activity, String code) {
        EditText input = activity.findViewById(R.id.input_script);
        input.setText(code);
        activity.findViewById(R.id.input_ok).performClick();
        idle();
        return input.getText().toString();
    }
}
