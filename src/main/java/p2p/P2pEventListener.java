package p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

/**
 * What WifiP2PBroadCastReceiver reports. onConnectionInfoAvailable is answered by
 * WifiP2pManager.requestConnectionInfo (P2pController.handleConnected), and the receiver calls
 * it with null when the connection is gone.
 */
public interface P2pEventListener extends WifiP2pManager.ConnectionInfoListener {
    void onP2pStateChanged(boolean enabled);

    void onDeviceChanged(WifiP2pDevice device);

    void onPeerListChanged(Collection<WifiP2pDevice> peers);
}
