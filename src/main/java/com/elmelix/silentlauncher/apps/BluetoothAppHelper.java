package com.elmelix.silentlauncher.apps;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.log.Logger;

import java.util.List;

/**
 * 蓝牙开关: turned on when a flagged app is launched, off again at screen on.
 */
public class BluetoothAppHelper {

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * packages are the configured apps that turned Bluetooth on; with none of them there is
     * nothing to turn off.
     */
    public static void disableBluetooth(Context context, List<String> packages) {
        if (packages == null || packages.isEmpty()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            Logger.debug(LaunchIconUtils.LOG_TAG, "disableBluetooth for " + packages);
            adapter.disable();
        }
    }
}
