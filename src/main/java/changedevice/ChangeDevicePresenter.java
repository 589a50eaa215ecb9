/*
 * The constructor serializes the stored tokens once and opens the listening socket, and start
 * creates the Wi-Fi Direct group after checking location permission. Receiver callbacks then drive
 * the flow: device changes redraw the QR code, and the first connection info starts a single
 * worker thread. That thread blocks in accept, does the exchange and posts the outcome to the main
 * looper. release marks the presenter released, tears down the group and closes the socket, and
 * results that arrive later are dropped.
 */
package changedevice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.motp.TokenStore;
import app.payment.ServerException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.miterio.controller.R;
import com.miterio.motp_c.util.p2p.WifiP2PBroadCastReceiver;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;

import model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import p2p.P2pController;
import p2p.P2pEventListener;

/**
 * Hands this device's tokens to a new device. This device owns a Wi-Fi Direct group and listens
 * on a port; its QR code tells the new device its Wi-Fi Direct address and name and the port.
 * Once the new device has joined the group and connected to the port, it is sent the stored token
 * list (TokenStore's JSON array) on one line and answers with one line, its DeviceInfo.
 */
public class ChangeDevicePresenter implements P2pEventListener {
    private final ChangeDeviceView view;
    private final Context context;
    private final String records;
    private final ServerSocket serverSocket;
    private final P2pController controller;
    private final WifiP2PBroadCastReceiver receiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started, released;
    private Thread transfer;

    /** The view is the activity that shows it. */
    public ChangeDevicePresenter(ChangeDeviceView view) throws ServerException, JSONException, IOException {
        this.view = view;
        this.context = (Context) view;
        // Serialized once here, so tokens stored after construction are not sent.
        records = TokenStore.toJson(TokenStore.loadRecords(context)).toString();
        // Port 0 lets the system pick a free port; getLocalPort reads the actual number later for
        // the QR code.
        serverSocket = new ServerSocket(0);
        WifiP2pManager manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel channel = manager.initialize(context, context.getMainLooper(), null);
        controller = new P2pController(manager, channel, this);
        receiver = new WifiP2PBroadCastReceiver(manager, channel, controller);
        receiver.setListener(this);
    }

    public void start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns without setting started, so start must be called again once permission is
            // granted; until then resume registers nothing and release removes no group.
            view.requestLocationPermission();
            return;
        }
        started = true;
        receiver.register(context);
        controller.createGroup();
    }

    public void resume() {
        // Registers again only after a successful start, while pause always unregisters.
        if (started) {
            receiver.register(context);
        }
    }

    public void pause() {
        receiver.unregister(context);
    }

    public void release() {
        // Set before the socket is closed so that the accept or read failure caused by the close
        // is not reported as a failed change.
        released = true;
        receiver.unregister(context);
        if (started) {
            controller.removeGroup();
        }
        try {
            // Closing the server socket makes a worker thread blocked in accept throw, which ends
            // sendRecords.
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onP2pStateChanged(boolean enabled) {
        if (!enabled) {
            view.onChangeFailed();
        }
    }

    /** This device, with its Wi-Fi Direct address; it comes again when its status changes. */
    @Override
    public void onDeviceChanged(WifiP2pDevice device) {
        // Once a transfer thread exists, status changes no longer redraw the QR code, a 512-by-512
        // bitmap of the JSON text.
        if (device == null || transfer != null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("address", device.deviceAddress);
            json.put("name", device.deviceName);
            json.put("port", serverSocket.getLocalPort());
            view.showQrCode(new BarcodeEncoder().createBitmap(
                    new QRCodeWriter().encode(json.toString(), BarcodeFormat.QR_CODE, 512, 512)));
        } catch (JSONException | WriterException e) {
            view.onChangeFailed();
        }
    }

    /** The new device finds this one, not the other way round. */
    @Override
    public void onPeerListChanged(Collection<WifiP2pDevice> peers) {
    }

    /** null: the connection is gone, and a transfer under way ends with its socket. */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // transfer is set once and never cleared, so only the first connection info starts a
        // thread, and later ones are ignored.
        if (info == null || transfer != null) {
            return;
        }
        transfer = new Thread() {
            @Override
            public void run() {
                sendRecords();
            }
        };
        transfer.start();
    }

    private void sendRecords() {
        try {
            // Blocks the worker thread until the new device connects; only this one connection is
            // ever accepted.
            Socket socket = serverSocket.accept();
            try {
                // Progress updates are made from the worker thread, while the outcome is posted to
                // the main looper through handler.
                view.updateProgress(R.string.cdi_progress_sending, 30);
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                // The trailing newline ends the line the new device reads; JSON toString escapes
                // any newlines inside strings, so the records stay on one line.
                out.write(records + "\n");
                out.flush();
                view.updateProgress(R.string.cdi_progress_waiting, 60);
                String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                // readLine gives null when the other side closes without sending a line; the
                // EOFException sends that case down the failure path.
                if (answer == null) {
                    throw new EOFException();
                }
                final DeviceInfo deviceInfo = new DeviceInfo(new JSONObject(answer));
                view.updateProgress(R.string.cdi_progress_done, 100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(deviceInfo);
                    }
                });
            } finally {
                // Closed in finally, whether or not the answer could be parsed.
                socket.close();
            }
        } catch (IOException | JSONException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, so a failure that arrives after release is
                    // dropped.
                    if (!released) {
                        view.onChangeFailed();
                    }
                }
            });
        }
    }

    private void finish(DeviceInfo deviceInfo) {
        // A result posted before release but run after it is ignored in the same way.
        if (released) {
            return;
        }
        // Status 2 shows the expired screen, any other non-zero status fails, and status 0 shows
        // the result when getDeviceCount is positive (for example 3) or succeeds when it is 0.
        if (deviceInfo.getStatus() == 2) {
            view.showDeviceExpired();
        } else if (deviceInfo.getStatus() != 0) {
            view.onChangeFailed();
        } else if (deviceInfo.getDeviceCount() > 0) {
            view.showChangeResult(deviceInfo);
        } else {
            view.onChangeSucceeded();
        }
    }
}
