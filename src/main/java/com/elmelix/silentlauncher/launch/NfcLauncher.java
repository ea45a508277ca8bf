/*
 * Sends the user to the NFC settings and waits for the adapter state broadcast through a receiver
 * on the application context. When the state matches the requested one, the shortcut activity
 * starts again. Only one such receiver exists at a time; it is held in a static field that the
 * receiver clears itself.
 */
package com.elmelix.silentlauncher.launch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.elmelix.silentlauncher.ShortcutActivity;

/**
 * NFC 不能由应用直接开关: opens the NFC settings for the user and, once NFC is in the configured
 * state, opens the app's shortcut again with "nfcReady", so only the launch part is left to run.
 */
public class NfcLauncher {

    // The receiver still waiting for a state change; a newer request replaces it.
    private static BroadcastReceiver pendingReceiver;

    /**
     * @param nfcState 1 NFC on, 2 NFC off (as LaunchIconUtils.getNfcState)
     */
    public static void startNfcHelper(Activity activity, final String packageName, final int nfcState) {
        final Context appContext = activity.getApplicationContext();
        // A new request while an earlier one still waits drops the earlier receiver, so that
        // receiver can never relaunch a different package.
        if (pendingReceiver != null) {
            appContext.unregisterReceiver(pendingReceiver);
        }
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intermediate states and changes in the wrong direction are ignored, and the
                // receiver stays registered.
                if (LaunchIconUtils.getNfcState(context) != nfcState) {
                    return;
                }
                appContext.unregisterReceiver(this);
                pendingReceiver = null;
                // 与快捷方式相同的intent
                Intent shortcut = new Intent(appContext, ShortcutActivity.class);
                shortcut.setAction(Intent.ACTION_VIEW);
                shortcut.putExtra("packageName", packageName);
                shortcut.putExtra("nfcReady", true);
                // Needed because the start comes from the application context, not from an
                // activity.
                shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(shortcut);
            }
        };
        // Registered before the settings page opens, so no change made there is missed.
        appContext.registerReceiver(pendingReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }
}
