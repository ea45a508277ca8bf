/*
 * Turns Wi-Fi on or off through the system WifiManager, and calls setWifiEnabled only when the
 * current state differs from the wanted one; without a Wi-Fi service nothing happens.
 */
package com.elmelix.silentlauncher.apps;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi 开关 for the launch config's Wi-Fi mode.
 */
public class WifiControl {

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled() != enabled) {
            wifiManager.setWifiEnabled(enabled);
        }
    }
}
