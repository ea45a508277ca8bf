/*
 * Checks what opening a pinned app shortcut does. Each test stores a ConfigData for a package,
 * pins a shortcut through ShortcutCreator and builds ShortcutActivity from the pinned intent. It
 * then asserts the device state the config sets (volume, brightness, Bluetooth, Wi-Fi, NFC, hidden
 * state) and the PrefsHelper keys listenerpname and buttonname that MyAccessibilityService later
 * reads. It also asserts the launch of the app's MainActivity. Volume re-times are traced by
 * advancing the main looper's clock.
 */
package com.elmelix.silentlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewRootImpl;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.ShortcutCreator;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.service.MyAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** The pinned app shortcut opens ShortcutActivity, which applies the config. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLaunchTest {
    /**
     * Installed in setUp, so every test has it as a launchable app with a MainActivity.
     */
    static final String PKG = "com.example.notes";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static config map so that configs from other tests are never applied.
        ConfigStore.getAll().clear();
        TestApps.install(PKG, "Notes", false);
    }

    /**
     * Every option stays at its default except the freeze flag; each test then switches on what it
     * checks.
     */
    static ConfigData config(String pkg, boolean freeze) {
        ConfigData cd = new ConfigData();
        cd.packName = pkg;
        cd.appOrgName = pkg;
        cd.isFreeze = freeze;
        ConfigStore.putConfig(pkg, cd);
        return cd;
    }

    /** Pins the app's shortcut through ShortcutCreator, then opens it. */
    static ShortcutActivity tap(String pkg) {
        ConfigData cd = ConfigStore.getConfig(pkg);
        // A package without a config is pinned as not frozen.
        ShortcutCreator.createShortcut(RuntimeEnvironment.getApplication(), pkg, pkg, null, cd != null && cd.isFreeze);
        return open(pkg);
    }

    /** Opens the pinned shortcut's intent as the launcher does. */
    static ShortcutActivity open(String id) {
        ShortcutManager sm = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // The lookup uses the package name that tap passed, so the shortcut is expected to carry
        // that id; if none matches, the test fails.
        for (ShortcutInfo info : sm.getPinnedShortcuts()) {
            if (info.getId().equals(id)) {
                // setup runs onCreate through onResume, so the whole config has been applied
                // before this returns.
                return Robolectric.buildActivity(ShortcutActivity.class, info.getIntent()).setup().get();
            }
        }
        throw new AssertionError("not pinned: " + id);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertLaunched() {
        // Every launch is expected to target the MainActivity that TestApps registered.
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), nextStarted().getComponent());
    }

    @Test
    public void appShortcutAppliesTheConfigAndLaunchesTheApp() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With a maximum of 15 and a current level of 12, musicValue 20 acts as a percentage: 20 %
        // of 15 is 3.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // isRetime 1 restores the volume later, lightValue 50 of 255 gives 127, isWifi 2 is an
        // even mode that turns Wi-Fi off, and btnTxt is the text the accessibility service will
        // search for.
        ConfigData cd = config(PKG, false);
        cd.isMusic = true;
        cd.musicValue = 20;
        cd.isRetime = 1;
        cd.isLight = true;
        cd.lightValue = 50;
        cd.isBluetooth = true;
        cd.isWifi = 2;
        cd.btnTxt = "OK";

        ShortcutActivity activity = tap(PKG);

        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The level from before the change is kept under originalVolume for the ramp back.
        assertEquals(12, PrefsHelper.getInt(app, "originalVolume", -1));
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
        // The package and button text are left for MyAccessibilityService to act on.
        assertEquals(PKG, PrefsHelper.getString(app, "listenerpname", null));
        assertEquals("OK", PrefsHelper.getString(app, "buttonname", null));
        assertLaunched();
        assertTrue(activity.isFinishing());

        // re-time 1 = 10 s, then VolumeResetTask ramps one step per 300 ms back to 12
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At 9.9 s the 10 s re-time has not fired yet, so the volume is still 3.
        main.idleFor(Duration.ofMillis(9900));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At 10.6 s the ramp has run about 600 ms, roughly two steps, so the level sits strictly
        // between 3 and 12.
        main.idleFor(Duration.ofMillis(700));
        int midway = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue("ramping: " + midway, midway > 3 && midway < 12);
        // Nine steps from 3 to 12 at 300 ms each take 2.7 s, well inside the extra 5 s.
        main.idleFor(Duration.ofSeconds(5));
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void accessibilityServiceClicksTheConfiguredButtonOnce() throws Exception {
        config(PKG, false).btnTxt = "OK";
        // Applying the config stores PKG and "OK" for the service.
        tap(PKG);
        final int[] clicks = {0};
        // The one-element array is the counter the row's click listener increments.
        AccessibilityNodeInfo root = window("OK", clicks);
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        shadowOf(service).setRootInActiveWindow(root);

        // An event from another package is ignored even though the window holds the matching text.
        service.onAccessibilityEvent(event("com.other.app"));
        assertEquals(0, clicks[0]);
        service.onAccessibilityEvent(event(PKG));
        // The click is posted, so the looper must run before clicks are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
        // After one click the listener package is cleared, which stops later events from clicking
        // again.
        assertNull(PrefsHelper.getString(app, "listenerpname", null));

        // no such text: no click, the listener stays
        PrefsHelper.putString(app, "listenerpname", PKG);
        PrefsHelper.putString(app, "buttonname", "Skip");
        service.onAccessibilityEvent(event(PKG));
        assertEquals(1, clicks[0]);
        assertEquals(PKG, PrefsHelper.getString(app, "listenerpname", null));
    }

    private static AccessibilityEvent event(String pkg) {
        // A window-state change is the event type these tests feed the service.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        return event;
    }

    /** The launched app's window: a clickable row, its label child has the text; real node queries. */
    private static AccessibilityNodeInfo window(String text, final int[] clicks) throws Exception {
        // A real activity gives the views a window and a ViewRootImpl, which node queries go
        // through.
        Activity target = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(target);
        LinearLayout row = new LinearLayout(target);
        // Only the row is clickable and the text sits on its child, so a click counts only if it
        // reaches the row that holds the matching text.
        row.setOnClickListener(v -> clicks[0]++);
        TextView label = new TextView(target);
        label.setText(text);
        row.addView(label);
        root.addView(row);
        target.setContentView(root);
        // Robolectric never tells the window it is shown
        Method visible = ViewRootImpl.class.getDeclaredMethod("handleAppVisibility", boolean.class);
        visible.setAccessible(true);
        visible.invoke(root.getViewRootImpl(), true);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityNodeInfo node = root.createAccessibilityNodeInfo();
        // Enables queries on this node from the app process and seals it, so text searches made by
        // the service run against the live views.
        node.setQueryFromAppProcessEnabled(root, true);
        node.setSealed(true);
        return node;
    }

    @Test
    public void nfcInTheOtherStateHandsOverToNfcLauncherThenLaunches() {
        // NFC is declared both in the adapter shadow and as a package-manager feature before the
        // adapter is fetched.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(false);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Maximum 20 and level 9: musicValue 75 raises the volume to 15 before the hand-over.
        shadowOf(audio).setStreamMaxVolume(20);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        ConfigData cd = config(PKG, false);
        cd.isNfc = 1;
        cd.btnTxt = "OK";
        cd.isMusic = true;
        cd.musicValue = 75;
        cd.isRetime = 1;

        tap(PKG);
        // With NFC off and isNfc 1, only the NFC settings screen is started; the app is not
        // launched and no listener is stored yet.
        assertEquals(Settings.ACTION_NFC_SETTINGS, nextStarted().getAction());
        assertNull(nextStarted());
        assertNull(PrefsHelper.getString(app, "listenerpname", null));

        // A state broadcast while NFC is still off must not relaunch anything.
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("NFC still off: keeps waiting", nextStarted());
        shadowOf(nfc).setEnabled(true);
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Once NFC is on, ShortcutActivity is started again with the package in the packageName
        // extra.
        Intent again = nextStarted();
        assertEquals(ShortcutActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(PKG, again.getStringExtra("packageName"));

        // Running that intent completes the launch, and only now is the listener stored.
        Robolectric.buildActivity(ShortcutActivity.class, again).setup();
        assertLaunched();
        assertEquals(PKG, PrefsHelper.getString(app, "listenerpname", null));
        // the volume was raised once, before the hand-over: the re-time brings the user's level back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void wifiModesButtonlessConfigAndMissingApps() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A leftover listener from an earlier launch, used to show that a config without button
        // text clears it.
        PrefsHelper.putString(app, "listenerpname", "com.previous.app");
        ConfigData cd = config(PKG, false);
        // Modes 1 and 3 turn Wi-Fi on and modes 2 and 4 turn it off, so Wi-Fi is on exactly when
        // the mode is odd.
        for (int mode = 1; mode <= 4; mode++) {
            cd.isWifi = mode;
            tap(PKG);
            assertEquals("mode " + mode, mode % 2 == 1, wifi.isWifiEnabled());
        }
        assertNull(PrefsHelper.getString(app, "listenerpname", null));

        // Configured but never installed, so the launch reports apk_not_found.
        config("com.example.gone", false);
        tap("com.example.gone");
        assertEquals(app.getString(R.string.apk_not_found), ShadowToast.getTextOfLatestToast());
        // Neither configured nor installed, so the toast shows the plain text error.
        tap("com.example.unconfigured");
        assertEquals("error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void frozenAppIsUnhiddenAsDeviceOwnerAndLaunched() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DAReceiver.getAdminComponent(app);
        shadowOf(dpm).setDeviceOwner(admin);
        // Device ownership lets the package be hidden, which is the state a frozen app is in.
        dpm.setApplicationHidden(admin, PKG, true);
        config(PKG, true);

        ShortcutActivity activity = tap(PKG);
        // The launch first unhides the app, then starts it and finishes.
        assertFalse(dpm.isApplicationHidden(admin, PKG));
        assertLaunched();
        assertTrue(activity.isFinishing());
    }
}
