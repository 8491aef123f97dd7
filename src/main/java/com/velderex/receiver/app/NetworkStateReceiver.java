/*
 * Reacts to connectivity broadcasts by telling the MeltaVoProcess when the device's local address
 * on Wi-Fi or Ethernet has changed. It does nothing unless at least one of the three receivers is
 * enabled in settings. Network info comes from the broadcast or, failing that, from
 * ConnectivityManager, and the process's last known address is compared with the current one.
 */
package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

import meltavo.MeltaVoProcess;
import meltavo.SettingsStore;
import util.Logger2;
import util.NetUtils;

/**
 * This receiver listens to network changes and notify process.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        // Assumes the application object is VeldeRexAppImpl.
        VeldeRexAppImpl app = (VeldeRexAppImpl) context.getApplicationContext();
        // Any other action is logged and ignored.
        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Logger2.debug(TAG, "called with and " + intent);
            return;
        }

        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Logger2.debug(TAG, "CONNECTIVITY : " + !noConnectivity);

        SettingsStore settings = app.getSettings();
        // With AirPlay, the renderer and Chromecast all off, the broadcast is dropped.
        if (!settings.isAirPlayEnabled() && !settings.isDlnaRendererEnabled() && !settings.isChromecastEnabled()) {
            return;
        }

        if (intent.getExtras() != null) {
            final NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            final MeltaVoProcess networkController = app.getNetworkController();
            InetAddress lastInetAddress = networkController.getLocalAddress();
            InetAddress latestInetAddress = NetUtils.getCurrentAddress();
            NetworkInfo netInfo = null;
            // Without network info in the extras, the active network is asked for instead; no info
            // at all ends the check.
            if (ni == null) {
                ConnectivityManager cm = (ConnectivityManager) app
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    netInfo = cm.getActiveNetworkInfo();
                }
            } else {
                netInfo = ni;
            }

            if (netInfo == null) {
                Logger2.info(TAG, "null info");
                return;
            }

            Logger2.info(TAG, "Connected via type " + netInfo.getTypeName());
            Logger2.verbose(TAG, netInfo.toString());


            Logger2.verbose(TAG, "lastInetAddress: " + lastInetAddress);
            Logger2.verbose(TAG, "latestInetAddress: " + latestInetAddress);

            if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                    || netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // The reference test skips the same object, including both being null; the inner
                // test then counts one null side, or unequal addresses, as a change. E.g. an
                // address giving way to null calls onNetworkChanged with null.
                if (lastInetAddress != latestInetAddress) {
                    if (lastInetAddress == null || latestInetAddress == null
                            || !lastInetAddress.equals(latestInetAddress)) {
                        Logger2.info(TAG, "network interface changed:  " + lastInetAddress + " --> " + latestInetAddress);
                        networkController.onNetworkChanged(latestInetAddress);
                    }
                }
            }

        }

    }

}
