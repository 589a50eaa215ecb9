/*
 * Relays Wi-Fi Direct system broadcasts to a P2pEventListener and a P2pController. The owner calls
 * register with a context to subscribe, setListener to receive events, and unregister to stop; the
 * registered flag makes repeated register or unregister calls do nothing. onReceive reports P2P
 * on/off and device changes to the listener and peer lists to both. On connection changes it
 * either asks the controller to handle the connection or tells the listener there is no connection
 * info. Without a listener, only peer changes reach the controller and the other events are
 * dropped.
 */
package com.miterio.motp_c.util.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;

import p2p.P2pController;
import p2p.P2pEventListener;

public class WifiP2PBroadCastReceiver extends BroadcastReceiver {

    private P2pController controller;
    private android.net.wifi.p2p.WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private P2pEventListener listener;
    /**
     * Tracks whether this instance is currently registered, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private boolean registered;

    public WifiP2PBroadCastReceiver(android.net.wifi.p2p.WifiP2pManager manager, WifiP2pManager.Channel channel,
                                    P2pController controller) {
        this.manager = manager;
        this.channel = channel;
        this.controller = controller;
    }

    public void register(Context context) {
        if (context != null) {
            if (!registered) {
                //Register
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                intentFilter.addAction(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                intentFilter.addAction(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                intentFilter.addAction(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
                intentFilter.addAction(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intentFilter.addAction("p2pGroupInfo");
                }
                // From API 33 a receiver registered at runtime must declare whether other apps may
                // send to it. NOT_EXPORTED limits it to system broadcasts and this app's own.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, intentFilter,Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, intentFilter);
                }
                registered = true;
            }
        }

    }

    public void setListener(P2pEventListener listener) {
        this.listener = listener;
    }

    public void unregister(Context context) {
        if (context != null) {
            if (registered) {
                //Unregister
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is handled without a context, an action or a manager.
        if (context == null || intent == null || TextUtils.isEmpty(intent.getAction())
                || manager == null) {
            return;
        }
        final String action = intent.getAction();
        if (android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // The -1 default makes a missing extra count as P2P off, since only
            // WIFI_P2P_STATE_ENABLED sets p2pOn.
            int state = intent.getIntExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_STATE, -1);
            boolean p2pOn = (state == android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_ENABLED);
            // The device is forwarded only when P2P is on and the extra is present.
            android.net.wifi.p2p.WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            if (listener != null) {
                listener.onP2pStateChanged(p2pOn);
                if (p2pOn && device != null) {
                    listener.onDeviceChanged(device);
                }
            }
        } else if (android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            WifiP2pDeviceList list = intent.getParcelableExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (listener != null && list != null) {
                listener.onPeerListChanged(list.getDeviceList());
            }
            // The controller hears about peer changes even when no listener is set or the list
            // extra is missing.
            controller.handlePeersChanged();
        } else if (android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO);
            // A connected network with a listener present goes to the controller. Any other case
            // with a listener, a disconnect included, reports null connection info.
            if (info != null && info.isConnected() && manager != null && listener != null) {
                controller.handleConnected();
            } else if (listener != null) {
                listener.onConnectionInfoAvailable(null);
            }
        } else if (android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Unlike the state branch, this device is forwarded to the listener even when it is
            // null.
            WifiP2pDevice device = intent.getParcelableExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (listener != null) {
                listener.onDeviceChanged(device);
            }
        }
    }

}
