/*
 * Follows a push from PushIntentService to the screen that handles it. With the app in the
 * background and no overlay permission, it vibrates and posts a notification whose tap goes
 * through PushNotifyActivity to the request screen. With a PIN set, the PIN screen comes first.
 * Expired and malformed pushes are also covered, as is a push arriving while the app cannot be
 * seen. Each test uses a new PushFixture and stops its server afterwards.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;

import com.miterio.controller.service.PushNotifyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import app.otp.PinKeyStore;
import push.PushMessage;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    PushFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PushFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    @Test
    public void aPushVibratesNotifiesAndItsTapOpensTheRequest() throws Exception {
        f.main.pause().stop(); // in the background, without the overlay permission
        // deliver returns null here: nothing is started directly, so the user can only learn of
        // the push through the vibration and notification checked next.
        assertNull(f.deliver(f.server.push(f.token.serial, "Pay +1", "SI", "Pay 10 EUR to Bob", 7, 2)));
        assertTrue(shadowOf((Vibrator) f.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Notification n = shadowOf((NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The icon and the title are compared with fixed resource ids.
        assertEquals(0x7f070060, n.getSmallIcon().getResId());
        assertEquals(f.app.getString(0x7f0e00f8), n.extras.getString(Notification.EXTRA_TITLE));
        // send() fires the notification's pending intent as a tap would.
        n.contentIntent.send();
        Intent notify = shadowOf(f.app).getNextStartedActivity();
        assertEquals(PushNotifyActivity.class.getName(), notify.getComponent().getClassName());
        assertEquals("Pay +1", notify.getStringExtra("title"));
        // follow sets up PushNotifyActivity from the tapped intent and returns the activity it
        // starts next.
        Intent si = f.follow(notify);
        assertEquals(PushSIActivity.class.getName(), si.getComponent().getClassName());
        assertEquals("Pay 10 EUR to Bob", ((PushMessage) si.getSerializableExtra("PushData")).payload);
        // A request opened in time sends no time_out_msg to the server.
        assertNull(f.sent("operation", "time_out_msg"));
    }

    @Test
    public void withAPinSetThePinIsAskedFirst() throws Exception {
        new PinKeyStore(f.app).setPin("1234");
        // With a PIN stored, the notify screen forwards to a PAGE_PUSH page instead of the
        // request.
        Intent pin = f.follow(f.deliver(f.server.push(f.token.serial, "Code", "OD", "778899", 0, 2)));
        assertEquals("PAGE_PUSH", pin.getStringExtra("PAGE"));
        InputPINActivity input = Robolectric.buildActivity(InputPINActivity.class, pin).setup().get();
        ((EditText) input.findViewById(R.id.pinEText)).setText("1234");
        // The correct PIN goes through, and the next started activity carries it on to the code
        // screen.
        input.findViewById(R.id.btnPin).performClick();
        Intent od = f.follow(shadowOf(f.app).getNextStartedActivity());
        assertEquals(PushODActivity.class.getName(), od.getComponent().getClassName());
        // The entered PIN is passed on under INTENT_KEY_PIN.
        assertEquals("1234", od.getStringExtra("INTENT_KEY_PIN"));
    }

    @Test
    public void expiredMalformedAndUnseenPushes() throws Exception {
        // Its validity is short enough that the 1.1 s sleep below outlasts it.
        String late = f.server.push(f.token.serial, "Late", "SI", "Pay", 0, 0.001);
        Thread.sleep(1100);
        f.follow(f.deliver(late));
        // Opening the expired request makes the app report time_out_msg; until waits for the
        // background send.
        assertTrue(f.until(() -> f.sent("operation", "time_out_msg") != null));

        JSONObject bad = new JSONObject().put("body", new JSONObject().put("title", "x").put("custom", "not json"));
        // A custom field that is not JSON starts no request screen and raises an error dialog
        // instead.
        assertNull(f.follow(f.deliver(bad.toString())));
        assertEquals(f.app.getString(0x7f0e00bc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        f.main.pause().stop();
        // Delivering the same push again while the app is stopped starts nothing.
        assertNull(f.deliver(late));
        ShadowSettings.setCanDrawOverlays(true);
        // Once overlay drawing is allowed, the same push starts an activity even from the
        // background.
        assertNotNull(f.deliver(late));
    }
}
