/*
 * Checks that the manifest registers exactly one receiver for SMS_RECEIVED and that this receiver
 * decodes the PDUs it is sent into text. The text is passed to a Handler placed in the receiver's
 * private handler field by reflection.
 */
package com.miterio.motp_c.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.payment.ByteCodec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    // GSM SMS-DELIVER from +31641600986: "How are you?"
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    @Test
    public void smsBroadcastReachesTheManifestReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // The receiver comes from the manifest, so the receiver instance used below is the one the
        // broadcast reaches.
        assertEquals(1, receivers.size());
        // Nothing in the app sets the handler; one is put in to see the text it is handed.
        final List<String> texts = new ArrayList<String>();
        Field handler = SmsReceiver.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // The handler runs on the main looper, so messages reach it only when that looper is
        // idled.
        handler.set(receivers.get(0), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                texts.add(msg.getData().getString("messages"));
            }
        });

        // The pdus extra holds one byte array per PDU, parsed here from hex.
        intent.putExtra("pdus", new Object[] {ByteCodec.parseHexBytes(PDU)});
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The message text arrives in one piece with a trailing newline, as a single handler
        // message.
        assertEquals(Arrays.asList("How are you?\n"), texts);
    }
}
