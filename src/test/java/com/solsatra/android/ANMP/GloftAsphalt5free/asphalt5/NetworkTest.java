package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** No Wi-Fi, mobile data and the background search. */
public class NetworkTest extends OnDevice {
    GameInstaller installer;

    @Before
    public void setUp() throws Exception {
        this.device.install(276);
        this.device.network(-1);
        this.installer = this.device.question();
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_NO_WIFI);
        assertEquals(Device.text(R.string.DOWNLOAD_NO_WIFI), this.installer.statusMessage);
    }

    /**
     * Taps the first, second or third of three button places: the no-Wi-Fi menu's WIFI, 3G or
     * CANCEL; the search screen's CANCEL stands in the second.
     */
    void tapMenu(int button) {
        int x = InstallerView.screenWidth / 3 * button - 75 - (button == 1 ? 0 : button == 2 ? 40 : 90);
        this.device.tap(x, InstallerView.screenHeight / 2 + 65);
    }

    void waitForNoWifiDetected() throws Exception {
        tapMenu(1);
        this.device.waitForState(GameInstaller.STATE_WAIT_WIFI);
        this.device.waitFor(() -> this.installer.state == GameInstaller.STATE_NO_WIFI_DETECTED, 60000);
        assertEquals(Device.text(R.string.NO_WIFI_DETECTED), this.installer.statusMessage);
    }

    @Test
    public void wifiWaitTurnsWifiOnAndDownloadsOnceConnected() throws Exception {
        this.installer.wifiManager.setWifiEnabled(false);
        tapMenu(1);
        this.device.waitForState(GameInstaller.STATE_WAIT_WIFI);
        assertEquals(Device.text(R.string.DOWNLOAD_WAIT_WIFI), this.installer.statusMessage);
        this.device.waitFor(() -> this.installer.wifiLock != null && this.installer.wifiLock.isHeld(), 5000);
        assertTrue(this.installer.wifiManager.isWifiEnabled());
        this.device.network(ConnectivityManager.TYPE_WIFI);
        this.device.waitForState(GameInstaller.STATE_DOWNLOAD_SUCCESS);
    }

    @Test
    public void mobileDataConfirmsTheSizeAndDownloadsOverTheCarrierWithWifiOff() throws Exception {
        this.device.network(ConnectivityManager.TYPE_MOBILE);
        tapMenu(2);
        this.device.waitForState(GameInstaller.STATE_CONFIRM_3G);
        // this screen counts kilobytes of 1024 bytes, the download screen of 1000
        assertEquals(Device.text(R.string.DOWNLOAD_CONFIRM_3G).replace("%", "14KB"), this.installer.statusMessage);
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_DOWNLOADING);
        assertEquals(Device.text(R.string.DOWNLOADING).replace("%", "15KB").replace("@", Device.text(R.string.CARRIER_NETWORK)), this.installer.statusMessage);
        assertFalse(this.installer.wifiManager.isWifiEnabled());
        this.device.waitForState(GameInstaller.STATE_DOWNLOAD_SUCCESS);
    }

    @Test
    public void noDataNetworkThenNoQuitsAndCancelGoesBack() throws Exception {
        tapMenu(2);
        this.device.waitForState(GameInstaller.STATE_CONFIRM_3G);
        this.device.tapButton(false);
        this.device.waitForState(GameInstaller.STATE_NO_WIFI);
        tapMenu(2);
        this.device.waitForState(GameInstaller.STATE_CONFIRM_3G);
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_NO_DATA_NET);
        assertEquals(Device.text(R.string.DOWNLOAD_NO_DATA_NET), this.installer.statusMessage);
        this.device.tapButton(false);
        this.device.waitFor(this.installer::isFinishing, 5000);
        assertNull(Device.started());
    }

    @Test
    public void cancelQuits() throws Exception {
        tapMenu(3);
        this.device.waitFor(this.installer::isFinishing, 5000);
        assertNull(Device.started());
    }

    @Test
    public void wifiNeverUpShowsNoWifiDetectedAndNoGoesBack() throws Exception {
        waitForNoWifiDetected();
        this.device.tapButton(false);
        this.device.waitForState(GameInstaller.STATE_NO_WIFI);
    }

    @Test
    public void searchMovesToTheBackAndCancelOnItGoesBack() throws Exception {
        waitForNoWifiDetected();
        this.device.tapButton(true);
        this.device.waitFor(() -> this.installer.wifiReceiver != null, 5000);
        assertEquals(Device.text(R.string.SEARCHING_WIFI), this.installer.statusMessage);
        assertTrue(this.installer.inBackground);
        tapMenu(2);
        this.device.waitForState(GameInstaller.STATE_NO_WIFI);
        assertFalse(this.installer.inBackground);
    }

    @Test
    public void wifiArrivingDuringTheSearchDownloadsAndComesBackToTheFront() throws Exception {
        waitForNoWifiDetected();
        Intent change = Device.wifiChange(true);
        this.device.tapButton(true);
        this.device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change), 5000);
        assertTrue(this.installer.inBackground);
        this.device.network(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        Intent[] front = new Intent[1];
        this.device.waitFor(() -> (front[0] = Device.started()) != null, 20000);
        assertEquals(GameInstaller.STATE_DOWNLOAD_SUCCESS, this.installer.state);
        assertNull(this.installer.wifiReceiver);
        assertEquals(GameInstaller.class.getName(), front[0].getComponent().getClassName());
        assertTrue((front[0].getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
