/*
 * Tests the hand-over of stored tokens to another device. The @Before method saves one token,
 * opens ChangeDeviceInfoActivity, presses its change button and keeps the for-result intent, which
 * each test uses to build ChangeDeviceActivity. transfer plays the new device: it broadcasts Wi-Fi
 * Direct events, decodes the QR bitmap with ZXing to get an address and port, and connects a
 * socket. It then reads one JSON line of tokens, and either answers or closes its output. The
 * result code the change screen sets (106 or 107) is then fed back to the info screen.
 */
package com.miterio.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import app.motp.TokenStore;
import registration.Token;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ChangeDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChangeDeviceInfoActivity info;
    private ShadowActivity.IntentForResult started;

    @Before
    public void openChangeDevice() {
        // A raw Vector, the type TokenStore.saveRecords is given here, holding the single token
        // every test starts with.
        Vector tokens = new Vector();
        tokens.add(new Token("12345674", "alice", "SN0001", (byte) 0));
        TokenStore.saveRecords(app, tokens);
        info = Robolectric.buildActivity(ChangeDeviceInfoActivity.class).setup().get();
        info.findViewById(R.id.cd_change_button).performClick();
        started = shadowOf(info).getNextStartedActivityForResult();
        // 106 is the request code; the change screen later reuses the same number as its success
        // result code.
        assertEquals(106, started.requestCode);
    }

    @Test
    public void theNewDeviceGetsTheTokensAndTheChangeEnds() throws Exception {
        // Location permission has not been granted in this test, so building the activity raises
        // the dialog asking for it.
        ChangeDeviceActivity change = Robolectric.buildActivity(ChangeDeviceActivity.class, started.intent).setup().get();
        // no location permission yet: asked for, then granted (request 102)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, shadowOf(change).getLastRequestedPermission().requestCode);
        // Permission is granted in the shadow app before the result callback, so any check the
        // activity makes afterwards also passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        change.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The reply {"status":0} is what the new device sends when it accepts the tokens.
        JSONArray tokens = transfer(change, "{\"status\":0}");
        assertEquals(1, tokens.length());
        assertEquals("SN0001", tokens.getJSONObject(0).getString("sn"));
        assertEquals(106, shadowOf(change).getResultCode());
        // Feeding 106 back makes the info screen finish and pass 106 on as its own result.
        shadowOf(info).receiveResult(started.intent, 106, null);
        assertTrue(info.isFinishing());
        assertEquals(106, shadowOf(info).getResultCode());
    }

    @Test
    public void aPeerThatDoesNotAnswerFailsTheChange() throws Exception {
        // Granting permission before the activity is built skips the permission dialog, so
        // transfer can start at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChangeDeviceActivity change = Robolectric.buildActivity(ChangeDeviceActivity.class, started.intent).setup().get();
        // A null answer makes transfer half-close the socket, so the activity reads end of stream
        // instead of a reply.
        transfer(change, null);
        // 107 is the failure result, and it makes the info screen show the failed-change message.
        assertEquals(107, shadowOf(change).getResultCode());
        shadowOf(info).receiveResult(started.intent, 107, null);
        assertEquals(app.getString(R.string.cdi_change_success_failed_msg),
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void withoutPermissionCancelFinishes() {
        ChangeDeviceActivity change = Robolectric.buildActivity(ChangeDeviceActivity.class, started.intent).setup().get();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.cdi_need_location), shadowOf(dialog).getMessage().toString());
        // Declining the permission ends the change screen; the info screen is then closed with its
        // own cancel button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(change.isFinishing());
        info.findViewById(R.id.cd_cancel_button).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void withoutStoredTokensAnErrorShowsAndTheScreenCloses() {
        // Removes the preference holding the token records, so the change screen finds nothing to
        // send.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("IKRECORD_MOTP").commit();
        // The whole lifecycle is run down to destroy; the error dialog stays the latest one
        // afterwards.
        Robolectric.buildActivity(ChangeDeviceActivity.class, started.intent).setup().pause().stop().destroy();
        assertEquals("Data error", shadowOf(latestDialog()).getMessage().toString());
    }

    /**
     * As the new device: scan the QR code, join over Wi-Fi Direct, connect to the port, read the
     * tokens and answer (or hang up on null). Gives the tokens received.
     */
    private JSONArray transfer(ChangeDeviceActivity change, String answer) throws Exception {
        // A fixed peer address. The activity puts it into the QR code, and the assertion below
        // checks that it comes back.
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = "02:00:00:00:00:01";
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // The QR image is read back as pixels; this assumes the ImageView holds a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) change.findViewById(R.id.cdi_qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing decodes the luminance of those pixels into the JSON the activity encoded, which
        // gives the address and the listening port.
        JSONObject scanned = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals(device.deviceAddress, scanned.getString("address"));

        // A CONNECTED Wi-Fi Direct NetworkInfo stands for the group having formed. After this
        // broadcast the socket connect below is expected to succeed.
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, joined));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray tokens;
        // Both ends run in this JVM, so the port from the QR code is opened on localhost.
        try (Socket peer = new Socket("localhost", scanned.getInt("port"))) {
            // A 10 second read timeout makes a missing token line fail with an exception instead
            // of hanging the test.
            peer.setSoTimeout(10000);
            // Exactly one line is read, so the tokens must arrive as one newline-terminated JSON
            // array.
            tokens = new JSONArray(new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8")).readLine());
            if (answer != null) {
                Writer out = new OutputStreamWriter(peer.getOutputStream(), "UTF-8");
                // The answer is newline-terminated, the same line framing used for the tokens.
                out.write(answer + "\n");
                out.flush();
            } else {
                // A half-close: the activity sees end of stream with no reply, while this side can
                // still read.
                peer.shutdownOutput();
            }
            // Polls for up to 10 seconds in 20 ms steps, pumping the looper. This stays inside the
            // try so the socket remains open while the activity finishes.
            for (long end = System.currentTimeMillis() + 10000; !change.isFinishing() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue(change.isFinishing());
        return tokens;
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog shown by posted work is registered; getLatestAlertDialog gives
        // null when none was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
