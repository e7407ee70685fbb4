/*
 * Device and network description helpers: the device model name and a label for the active
 * network.
 */
package com.lornerel.app.simpledlna.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The Wi-Fi SSID on Wi-Fi, else the network type name; "" without a network. */
    public static String getNetworkName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, yields an empty string.
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssid = wifi.getConnectionInfo().getSSID();
            // When the system reports the unknown SSID, the network type name is returned instead.
            if (ssid != null && !ssid.equals(WifiManager.UNKNOWN_SSID)) {
                // SSIDs come wrapped in double quotes, which are stripped, e.g. "Home" becomes
                // Home.
                return ssid.replace("\"", "");
            }
        }
        return info.getTypeName();
    }
}
