package p2p;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Drives Wi-Fi Direct for the device that hands its tokens over: it owns a group, which the new
 * device joins.
 */
public class P2pController {
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final P2pEventListener listener;

    public P2pController(WifiP2pManager manager, WifiP2pManager.Channel channel, P2pEventListener listener) {
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    public void createGroup() {
        manager.createGroup(channel, null);
    }

    public void removeGroup() {
        manager.removeGroup(channel, null);
    }

    /** The broadcast carries the peer list, already given to the listener: nothing to ask. */
    public void handlePeersChanged() {
    }

    public void handleConnected() {
        manager.requestConnectionInfo(channel, listener);
    }
}
