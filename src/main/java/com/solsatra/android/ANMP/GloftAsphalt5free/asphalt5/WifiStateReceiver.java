/*
 * Reacts to network-state broadcasts by moving the installer from searching for Wi-Fi to waiting
 * for it, at most once until the installer resets receiverIdle.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Listens for network changes while the installer searches for Wi-Fi in the background. When
 * Wi-Fi connects, it sets the installer waiting for Wi-Fi, where connectWifiStep finds the
 * connection and starts the download; it acts once for each time the installer goes to the back.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    final GameInstaller installer;

    public WifiStateReceiver(GameInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without network info are ignored.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Needs a connected network, an idle receiver, and the installer still in
        // STATE_SEARCH_WIFI.
        if (info != null && info.isConnected() && this.installer.receiverIdle && this.installer.state == GameInstaller.STATE_SEARCH_WIFI) {
            // Cleared first, so further connected broadcasts do nothing until the installer sets
            // receiverIdle again.
            this.installer.receiverIdle = false;
            // The message is set before the state, so it is in place by the time the state
            // changes.
            this.installer.statusMessage = GLResLoader.getString(this.installer.resolveStringId(R.string.DOWNLOAD_WAIT_WIFI), this.installer);
            this.installer.state = GameInstaller.STATE_WAIT_WIFI;
        }
    }
}
