/*
 * Registers a token through a link opened as ACTION_VIEW in UrlRegisterActivity, against a local
 * TokenServer built from the app's own raw key file. The screen shows the enrolment's name, URL
 * and serial, and registration stores a token whose serial matches the one shown. The same screen
 * refuses a repeat link, a malformed link, a wrong activation code and an unknown account.
 * Registration without a push id fails and offers a server time sync. With a PIN set, the link is
 * forwarded to the PIN screen. Helpers such as prepare, awaitDialog, awaitMessage and idle come
 * from RegisterTestDevice.
 */
package com.miterio.controller;

import static com.miterio.controller.RegisterTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import bank.TokenServer;
import registration.Token;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterByLinkTest {
    private TokenServer server;

    @Before
    public void setUp() throws Exception {
        // The server reads the same key file the app ships under res/raw.
        server = new TokenServer(Files.readAllBytes(Paths.get("src/main/res/raw/motp_key")));
        server.start(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkShowsRegistersAndRefuses() throws Exception {
        prepare();
        // The enrolment gives the link, the JSON registration data and the activation code used
        // below.
        TokenServer.Enrolment alice = server.enrol("alice", true, false);
        UrlRegisterActivity activity = open(alice.link);
        assertEquals("alice", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("alice@bank", ((TextView) activity.findViewById(R.id.txtUrl)).getText().toString());
        // The serial shown before registering is kept so it can be matched against the stored
        // token afterwards.
        String serial = ((TextView) activity.findViewById(R.id.txtSerial)).getText().toString();
        activity.findViewById(R.id.btnRegister).performClick();
        AlertDialog done = awaitDialog();
        assertEquals(activity.getString(R.string.register_successful), shadowOf(done).getMessage().toString());
        // The newest stored token carries the serial that was displayed.
        assertEquals(serial, ((Token) TokenStore.loadRecords(activity).lastElement()).serial);
        // Closing the success dialog leads on to MOTPActivity.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(MOTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        open(alice.link);
        // The same link again is refused with the serial followed by device_already_registered.
        assertEquals(serial + activity.getString(R.string.device_already_registered), awaitMessage());
        open("motpreg://register?label=x");
        // A link without the expected fields is reported as invalid_url.
        assertEquals(activity.getString(R.string.invalid_url), awaitMessage());
        open(alice.link.replace(alice.activation, "12345678"));
        // Swapping the activation code for another fails the device check.
        assertEquals(activity.getString(R.string.device_check_failed), awaitMessage());

        // An enrolment whose account in the link is changed to one the server does not know.
        open(server.enrol("carol", true, false).link.replace("account=carol", "account=nobody"))
                .findViewById(R.id.btnRegister).performClick();
        // The server's refusal shows as its code 66251, a colon, and the http_66251 text.
        assertEquals("66251:" + activity.getString(R.string.http_66251), awaitMessage());

        // With no push id stored, registration from REG_DATA is expected to fail.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("PREF_PUSH_ID").commit();
        Intent byData = new Intent().putExtra("REG_DATA", server.enrol("bob", true, false).json);
        UrlRegisterActivity failing = Robolectric.buildActivity(UrlRegisterActivity.class, byData).setup().get();
        failing.findViewById(R.id.btnRegister).performClick();
        AlertDialog failed = awaitDialog();
        assertEquals(activity.getString(R.string.register_failed), shadowOf(failed).getMessage().toString());
        // The failure dialog's positive button offers to sync with the server's time.
        assertEquals(activity.getString(R.string.sync_server_time), failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        new PinKeyStore(activity).setPin("2468");
        UrlRegisterActivity locked = open(alice.link);
        // With a PIN set, the link screen starts InputPINActivity instead of registering.
        Intent ask = shadowOf(locked).getNextStartedActivity();
        assertEquals(InputPINActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("PAGE_REG", ask.getStringExtra("PAGE"));
        assertEquals(alice.link, ask.getStringExtra("REG_DATA"));
        // The link is passed on whole as REG_DATA, and the link screen finishes itself.
        assertTrue(locked.isFinishing());
    }

    @Test
    public void firstLinkBeforeAnyTokenIsStored() throws Exception {
        // prepare returns a Context; removing IKRECORD_MOTP means the registration that follows
        // starts with no stored token list.
        PreferenceManager.getDefaultSharedPreferences(prepare()).edit().remove("IKRECORD_MOTP").commit();
        UrlRegisterActivity activity = open(server.enrol("alice", false, false).link);
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.register_successful), awaitMessage());
        // Registration creates the store, holding just the one new token.
        assertEquals(1, TokenStore.loadRecords(activity).size());
    }

    /**
     * Wraps the link in an ACTION_VIEW intent with the link as its data and sets the activity up
     * from it.
     */
    private static UrlRegisterActivity open(String link) {
        return Robolectric.buildActivity(UrlRegisterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }
}
