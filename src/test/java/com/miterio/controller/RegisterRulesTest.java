/*
 * Checks two rules in isolation: which activation codes MotpGenerator accepts, and how
 * MOTPActivity names, selects and finds saved accounts.
 */
package com.miterio.controller;

import static com.miterio.controller.RegisterTestDevice.*;
import static org.junit.Assert.*;

import app.motp.MotpGenerator;
import registration.Token;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterRulesTest {

    @Test
    public void activationCheckAcceptsOnlyLuhnCodesOf8Or10() throws Exception {
        MotpGenerator generator = new MotpGenerator(prepare());
        // A result ending in 0 means the Luhn check passed. For 12345674, doubling every second
        // digit from the right gives 4+5+6+1+4+6+2+2 = 30; for 12345678 the same steps give 34.
        assertEquals(0, generator.activate("12345674") % 10);
        assertEquals(0, generator.activate("0000000000") % 10);
        assertNotEquals(0, generator.activate("12345678") % 10);
        assertNotEquals(0, generator.activate("1234567401") % 10);
        // A 9-digit code and null both give -1, so only lengths 8 and 10 are checked.
        assertEquals(-1, generator.activate("123456740"));
        assertEquals(-1, generator.activate(null));
    }

    @Test
    public void nextServerLabelAndDuplicateSerial() throws Exception {
        prepare();
        MOTPActivity activity = Robolectric.buildActivity(MOTPActivity.class).create().get();
        Vector tokens = new Vector();
        for (String label : new String[] {"Server_0", "Server_3", "Server_x", "Work_9", "Server_1_2"})
            tokens.add(new Token("12345674", label, "SN" + tokens.size(), (byte) 0));
        // With no label given, the new token becomes Server_N, where N is one above the highest
        // plain Server_<number> label. Here that label is Server_3, while Server_x, Work_9 and
        // Server_1_2 are ignored, so the result is Server_4.
        activity.saveAccount(tokens, new Token("12345674", null, "SN5", (byte) 0), (byte) 18);
        assertEquals("Server_4", ((Token) tokens.lastElement()).label);
        // The appended token sits at index 5 and becomes the selected one.
        assertEquals(5, activity.selectedIndex);
        // The lookup returns the stored object itself and null when no serial matches.
        assertSame(tokens.get(3), activity.findAccountBySn(tokens, "SN3"));
        assertNull(activity.findAccountBySn(tokens, "SN9"));
    }
}
