/*
 * Tests the main activity's tab bar and the dialogs it raises at start. setUp fixes ANDROID_ID and
 * stores one token. start builds the activity and idles the looper; click presses a view and
 * idles. The tests cover tab switching and highlighting, back navigation, an empty token store, a
 * registration code with no push id, a PIN-locked token and the automatic-time warning.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import registration.Token;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MOTPActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The same ANDROID_ID is set in every test so the stored token is read against a fixed
        // device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Vector tokens = new Vector();
        tokens.add(new Token("12345674", "Bank", "0000000001", (byte) 18));
        TokenStore.saveRecords(app, tokens);
    }

    private MOTPActivity start() {
        ActivityController<MOTPActivity> controller = Robolectric.buildActivity(MOTPActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void click(MOTPActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTabShowsItsPageAndHighlightsItself() {
        // Automatic time is on, so no date warning appears; the assertNull below relies on this.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        MOTPActivity activity = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        int[] tabs = {R.id.otpTab, R.id.recordTab, R.id.registerTab, R.id.settingTab};
        String[] pages = {"OTPFragment", "RecordFragment", "InfoFragment", "SettingFragment"};
        int[] icons = {R.id.icoOTP, R.id.icoR, R.id.icoInfo, R.id.icoSetting};
        int[] labels = {R.id.labelOTP, R.id.labelR, R.id.labelInfo, R.id.labelSetting};
        // Resource ids are compared as raw numbers. Each tab's selected icon is expected at its
        // plain id plus one: with tab 2 selected, only icons[2] must have plain[2] + 1.
        int[] plain = {0x7f07005f, 0x7f070065, 0x7f07005d, 0x7f070069};
        for (int tab = 0; tab < tabs.length; tab++) {
            click(activity, tabs[tab]);
            // Pages are found by fragment tag, and only the clicked tab's page must be visible.
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag(pages[tab]).isVisible());
            for (int i = 0; i < tabs.length; i++) {
                ImageView icon = activity.findViewById(icons[i]);
                assertEquals(plain[i] + (i == tab ? 1 : 0), shadowOf(icon.getDrawable()).getCreatedFromResId());
                // Two colour ids are compared: one for the selected tab's label and one for every
                // other label.
                int color = app.getColor(i == tab ? 0x7f05002a : 0x7f050029);
                assertEquals(color, ((TextView) activity.findViewById(labels[i])).getCurrentTextColor());
            }
        }

        // After the last tab, the first back press returns to the OTP page without finishing, and
        // only the second one finishes.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("OTPFragment").isVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otpTabWithoutTokensFinishes() {
        // An empty Vector replaces the stored token, so opening the OTP tab finishes the activity.
        TokenStore.saveRecords(app, new Vector());
        MOTPActivity activity = start();
        click(activity, R.id.otpTab);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushCodeWithoutPushIdIsReportedOnce() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // With no stored push id, the registration code passed in the intent is reported through a
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("PREF_PUSH_ID").commit();
        String code = "{\"activation\":\"12345674\",\"encryptedKey\":\"00112233\",\"serverUrl\":\"http://localhost:1/\"}";
        ActivityController<MOTPActivity> controller = Robolectric.buildActivity(MOTPActivity.class,
                new Intent().putExtra("PAGE", "PAGE_REG").putExtra("REG_DATA", code)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(0x7f0e00a5), shadowOf(shown).getMessage().toString());
        // Of all dialogs ever shown, only the reported one may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertEquals(dialog == shown, dialog.isShowing());
        controller.pause().resume();   // the code is not registered again
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the same object, so resuming raised no new report.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lockedTokensOpenWithoutThePinAskForIt() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // A stored PIN with no pending PIN makes the OTP tab start InputPINActivity.
        new PinKeyStore(app).setPin("1234");
        MOTPActivity.pendingPin = null;
        MOTPActivity activity = start();
        click(activity, R.id.otpTab);
        assertEquals(InputPINActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void automaticTimeOffShowsTheDateWarning() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        start();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(0x7f0e0130), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system date settings; the start is read from the
        // application's queue.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
