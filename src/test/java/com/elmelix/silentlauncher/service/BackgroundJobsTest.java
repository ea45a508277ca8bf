/*
 * Robolectric tests that drive NotificationMonitorService through real broadcasts and Android
 * shadows. They cover per-package notification counting, freezing on screen on (by device policy
 * or by su), the update check against a local PageServer, handling of newly added packages, and
 * the timed-freeze alarm. setUp empties the static ConfigStore map and notification counts, makes
 * the launcher's admin the device owner and installs four fake apps. Each test builds ConfigData
 * through the helpers and calls startService before sending broadcasts, because the service's
 * receivers do the work. It then idles the main looper and polls files or preferences for work
 * done on other threads.
 */
package com.elmelix.silentlauncher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.service.notification.StatusBarNotification;

import com.elmelix.pages.PageServer;
import com.elmelix.silentlauncher.DAReceiver;
import com.elmelix.silentlauncher.SettingsActivity;
import com.elmelix.silentlauncher.TestApps;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.tasks.UpdateCheckTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** The background service, screen on, update check, new packages, the alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Package names whose labels setUp derives: "com.example." is 12 characters, so
     * "com.example.notes" yields "N" + "otes" = "Notes".
     */
    private static final String NOTES = "com.example.notes", MAPS = "com.example.maps",
            CAMERA = "com.example.camera", CLOCK = "com.example.clock";

    /**
     * Path the su test reads the issued commands from; setUp deletes it so no earlier test's
     * output is counted.
     */
    private static final File SU_LOG = new File("target/su.log");

    private Context ctx;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    /**
     * Left null by tests that never start the service or server, which is why tearDown checks both
     * before shutting them down.
     */
    private ServiceController<NotificationMonitorService> controller;
    private NotificationMonitorService service;
    private PageServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SU_LOG.delete();
        new File("target/su.log.fail").delete();
        // Both maps are static, so they are emptied here rather than trusting that each test gets
        // fresh state.
        ConfigStore.getAll().clear();
        NotificationMonitorService.activeNotifications.clear();
        dpm = ctx.getSystemService(DevicePolicyManager.class);
        admin = DAReceiver.getAdminComponent(ctx);
        // With the admin as device owner, hiding goes through DevicePolicyManager and the tests
        // can read it back with isApplicationHidden; the su test clears this.
        shadowOf(dpm).setDeviceOwner(admin);
        for (String pkg : new String[]{NOTES, MAPS, CAMERA, CLOCK}) {
            TestApps.install(pkg, pkg.substring(12, 13).toUpperCase() + pkg.substring(13), false);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void autoServiceStartsTheServiceThatCountsNotificationsPerPackage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        TwoStatePreference auto = (TwoStatePreference) fragment.findPreference("autoService");
        auto.performClick(fragment.getPreferenceScreen());
        assertTrue(PrefsHelper.getBoolean(ctx, "autoService", false));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationMonitorService.class.getName(), started.getComponent().getClassName());

        controller = Robolectric.buildService(NotificationMonitorService.class, started);
        service = controller.create().get();
        ShadowNotificationListenerService listener = shadowOf(service);
        listener.addActiveNotification(NOTES, 1, new Notification());
        // Connecting seeds the counts from notifications already shown, so NOTES starts at 1
        // before any post event.
        service.onListenerConnected();
        assertEquals(Integer.valueOf(1), NotificationMonitorService.activeNotifications.get(NOTES));
        listener.addActiveNotification(NOTES, 2, new Notification());
        StatusBarNotification[] shown = service.getActiveNotifications();
        // Posting an already-counted notification a second time leaves the count at 2, so counts
        // follow distinct notifications, not post events.
        service.onNotificationPosted(shown[1]);
        service.onNotificationPosted(shown[1]); // an update of a shown one
        assertEquals(Integer.valueOf(2), NotificationMonitorService.activeNotifications.get(NOTES));
        service.onNotificationRemoved(shown[0]);
        assertEquals(Integer.valueOf(1), NotificationMonitorService.activeNotifications.get(NOTES));
        service.onNotificationRemoved(shown[1]);
        // A repeated removal must not push the count below zero; at zero the package key is
        // dropped altogether.
        service.onNotificationRemoved(shown[1]);
        assertFalse(NotificationMonitorService.activeNotifications.containsKey(NOTES));
    }

    @Test
    public void screenOnFreezesConfiguredAppsButNotTheForegroundOrNotifyingOne() {
        for (String pkg : new String[]{NOTES, MAPS, CAMERA}) {
            config(pkg).isFreeze = true;
        }
        config(CLOCK).isBluetooth = true;
        ConfigStore.save(ctx);
        // MAPS was last used at now-1000 and NOTES at now-3000, so MAPS is the most recent and
        // counts as the foreground app that must stay visible.
        long now = System.currentTimeMillis();
        shadowOf(ctx.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(MAPS)
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build());
        shadowOf(ctx.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(NOTES) // used before Maps
                        .setFirstTimeStamp(now - 4000).setLastTimeStamp(now).setLastTimeUsed(now - 3000).build());
        BluetoothAdapter.getDefaultAdapter().enable();
        startService();
        // CAMERA now has a shown notification, which keeps it from being frozen even though it is
        // configured to freeze.
        shadowOf(service).addActiveNotification(CAMERA, 1, new Notification());
        service.onListenerConnected();

        screenOn();
        assertTrue(dpm.isApplicationHidden(admin, NOTES));
        assertFalse(dpm.isApplicationHidden(admin, MAPS));
        assertFalse(dpm.isApplicationHidden(admin, CAMERA));
        // CLOCK has only the Bluetooth flag, so it is not hidden, but screen on still turns
        // Bluetooth off.
        assertFalse(dpm.isApplicationHidden(admin, CLOCK));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void screenOnLeavesTimedAndUpdatedAppsAndBluetoothOfOthers() {
        ConfigData timed = config(NOTES);
        // The timed flag exempts NOTES from freezing and, because NOTES also holds the Bluetooth
        // flag, keeps Bluetooth on.
        timed.isFreeze = timed.isBluetooth = timed.isUnFTime = true;
        // A pending update (versionSame false) keeps MAPS visible; CAMERA, whose versionSame is
        // left untouched, is hidden.
        tracked(MAPS, "1.0").versionSame = false;
        tracked(CAMERA, "1.0");
        ConfigStore.save(ctx);
        BluetoothAdapter.getDefaultAdapter().enable();
        startService();

        screenOn();
        assertFalse(dpm.isApplicationHidden(admin, NOTES));
        assertFalse(dpm.isApplicationHidden(admin, MAPS));
        assertTrue(dpm.isApplicationHidden(admin, CAMERA));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void screenOnWithoutDeviceOwnerDisablesThroughSu() throws Exception {
        // Without a device owner the freeze falls back to a "pm disable" command through su; MAPS,
        // with only the Bluetooth flag, adds no command, so the log holds exactly one line.
        shadowOf(dpm).setDeviceOwner(null);
        config(NOTES).isFreeze = true;
        config(MAPS).isBluetooth = true;
        startService();

        screenOn();
        assertEquals("pm disable " + NOTES + "\n", new String(Files.readAllBytes(SU_LOG.toPath()), "UTF-8"));
    }

    @Test
    public void screenOnChecksUpdatesOnlyOnlineOnWifiOnAChosenWeekdayOncePerDay() throws Exception {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); adding 5 mod 7 maps Monday (2) to 0
        // and Sunday (1) to 6, so Wednesday (4) gives 2.
        int week = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday is 0
        // A value from 0 to 6 can never equal a recorded date such as 2024045, so it stands for
        // "not checked today" and also reveals whether a run overwrote it.
        int other = (week + 1) % 7;
        PrefsHelper.putInt(ctx, "checktime", other);
        // mlWeek is a bitmask with one bit per weekday; on Wednesday 1 << 2 = 4 allows only today.
        PrefsHelper.putInt(ctx, "mlWeek", 1 << week);
        tracked(NOTES, "1.0");
        ConfigStore.save(ctx);
        startPageServer(NOTES + " 1.0");
        startService();

        network(null);
        screenOn();
        // With no active network the check stops at a toast and never reaches the server.
        assertEquals("当前无网络!", ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        screenOn();
        // On mobile data with the Wi-Fi-only setting at its default, checktime is untouched, so no
        // check ran.
        assertEquals(other, PrefsHelper.getInt(ctx, "checktime", -1));
        network(ConnectivityManager.TYPE_WIFI);
        // 127 sets all seven weekday bits; clearing today's bit leaves the network allowed but the
        // day refused.
        PrefsHelper.putInt(ctx, "mlWeek", 127 & ~(1 << week));
        screenOn();
        assertEquals(other, PrefsHelper.getInt(ctx, "checktime", -1));

        PrefsHelper.putInt(ctx, "mlWeek", 1 << week);
        assertTrue(screenOnChecks(5000));
        assertEquals(day(0), PrefsHelper.getInt(ctx, "checktime", -1));
        // A second screen on the same day is refused because checktime already equals today's
        // date; the short wait only needs to show that no save appears.
        assertFalse(screenOnChecks(500)); // the same day again
        PrefsHelper.putInt(ctx, "checktime", day(-7)); // last checked on this weekday a week ago
        assertTrue(screenOnChecks(5000));
        assertEquals(day(0), PrefsHelper.getInt(ctx, "checktime", -1));

        PrefsHelper.putInt(ctx, "checktime", other);
        // Turning off the Wi-Fi-only setting lets mobile data through as well.
        PrefsHelper.putBoolean(ctx, "cbOnlyWiFi", false);
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(screenOnChecks(5000));
    }

    @Test
    public void screenOnUpdateCheckNotifiesOfANewerVersionOfAFrozenApp() throws Exception {
        tracked(NOTES, "1.0").appOrgName = "Notes";
        tracked(MAPS, "1.0");
        ConfigStore.save(ctx);
        // Each line of the served page gives a package and the version offered for it.
        startPageServer(NOTES + " 2.0.0\n" + MAPS + " 1.0");
        PrefsHelper.putInt(ctx, "mlWeek", 127);
        // 7 lies outside 0–6 and is not a date, so today's check is allowed.
        PrefsHelper.putInt(ctx, "checktime", 7);
        network(ConnectivityManager.TYPE_WIFI);
        startService();

        assertTrue(screenOnChecks(5000));
        ConfigData notes = ConfigStore.getConfig(NOTES);
        assertFalse(notes.versionSame);
        assertEquals("2.0.0", notes.versionNew);
        // A newer offered version unhides the frozen app, while MAPS, whose version is unchanged,
        // is frozen on this screen on.
        assertFalse(dpm.isApplicationHidden(admin, NOTES)); // unhidden, so it can be updated
        assertTrue(ConfigStore.getConfig(MAPS).versionSame);
        assertTrue(dpm.isApplicationHidden(admin, MAPS));
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification text is built from appOrgName, not from the installed label.
        assertEquals("Notes...冻结中的应用有更新!", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(savedConfigs().contains("2.0.0"));
        assertNotNull(PrefsHelper.getString(ctx, "lastCheck", null));
    }

    @Test
    public void updateCheckWithoutNewerVersionsNotifiesNothingButRecordsAndSaves() throws Exception {
        ConfigData same = tracked(NOTES, "1.0");
        // The page offers the same 1.0, so the stale versionSame false is reset to true.
        same.versionSame = false;
        ConfigData updated = tracked(MAPS, "0.9"); // the installed 1.0 is already the page's
        ConfigData noPage = tracked(CAMERA, "1.0");
        ConfigData untracked = config(CLOCK);
        untracked.isFreeze = true;
        // CLOCK is listed but never checked, because config leaves it without version tracking;
        // CAMERA is absent, so its versionNew stays empty.
        startPageServer(NOTES + " 1.0\n" + MAPS + " 1.0\n" + CLOCK + " 2.0\nold." + NOTES + " 2.0");

        // Run directly on the test thread, so its results can be read right away without polling.
        new UpdateCheckTask(ctx).run();
        assertTrue(same.versionSame && updated.versionSame);
        assertEquals("1.0", same.versionNew);
        assertEquals("1.0", updated.version);
        assertEquals("", noPage.versionNew);
        assertEquals("", untracked.versionNew);
        // lastCheck is recorded as month, day and time with those separators, even when nothing
        // was found.
        assertTrue(PrefsHelper.getString(ctx, "lastCheck", "").matches("\\d+月\\d+日\\d+:\\d+:\\d+"));
        assertTrue(savedConfigs().contains(MAPS));
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // a page that is another package's (no "(pkg) - " marker) gives no version
        PrefsHelper.putString(ctx, "updateUrl", server.baseUrl() + "old.");
        new UpdateCheckTask(ctx).run();
        // With no version found, the values from the earlier run stay as they were.
        assertTrue(same.versionSame);
        assertEquals("1.0", same.versionNew);
    }

    @Test
    public void newPackageIsStoredFrozenWithItsShortcut() throws Exception {
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(NOTES)
                .applicationInfo.nonLocalizedLabel = new android.text.SpannableString("Notes"); // a styled label
        // Auto-freeze of new packages is off unless this preference is set.
        PrefsHelper.putBoolean(ctx, "addAppBroadcast", true);
        startService();

        packageAdded(NOTES, false);
        awaitFrozen(NOTES);
        ConfigData cd = ConfigStore.getConfig(NOTES);
        assertTrue(cd.isFreeze);
        assertEquals("Notes", cd.appName);
        assertTrue(savedConfigs().contains(NOTES));
        assertEquals(NOTES, ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void newPackageIsLeftAloneWhenTheSettingIsOffOrItIsAnUpdate() throws Exception {
        ConfigData known = config(MAPS);
        known.appName = "MyMaps";
        known.isBluetooth = true;
        ConfigStore.save(ctx);
        startService();

        // NOTES arrives before the setting is turned on, and CAMERA arrives as a replacement, so
        // neither is stored or hidden.
        packageAdded(NOTES, false);
        PrefsHelper.putBoolean(ctx, "addAppBroadcast", true);
        packageAdded(CAMERA, true);
        packageAdded(MAPS, false);
        awaitFrozen(MAPS); // the one work thread has run the earlier ones too
        assertNull(ConfigStore.getConfig(NOTES));
        assertNull(ConfigStore.getConfig(CAMERA));
        assertFalse(dpm.isApplicationHidden(admin, NOTES) || dpm.isApplicationHidden(admin, CAMERA));
        ConfigData maps = ConfigStore.getConfig(MAPS);
        // An app that already has a config keeps its stored name and flags and only gains the
        // freeze flag.
        assertTrue(maps.isFreeze && maps.isBluetooth);
        assertEquals("MyMaps", maps.appName);
    }

    @Test
    public void alarmUnfreezesAtStartTimeAndFreezesAtEndTime() throws Exception {
        Calendar now = Calendar.getInstance();
        // due is the current HH:mm; later adds two hours and wraps past midnight with % 24, so
        // 23:10 becomes 01:10.
        String due = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        String later = String.format("%02d:%02d", (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, now.get(Calendar.MINUTE));
        timed(NOTES, due, null);
        timed(MAPS, null, due);
        timed(CAMERA, later, null);
        timed(CLOCK, null, later);
        dpm.setApplicationHidden(admin, NOTES, true);
        dpm.setApplicationHidden(admin, CAMERA, true);
        startService();

        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeating alarm fires every 3 minutes, 180000 ms.
        assertEquals(3 * 60 * 1000, alarm.interval);
        // Firing the alarm by hand and idling the looper runs the receiver: NOTES unfreezes at its
        // start time and MAPS freezes at its end time, while the apps due later keep their current
        // state.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isApplicationHidden(admin, NOTES));
        assertTrue(dpm.isApplicationHidden(admin, MAPS));
        assertTrue(dpm.isApplicationHidden(admin, CAMERA));
        assertFalse(dpm.isApplicationHidden(admin, CLOCK));
    }

    private ConfigData config(String pkg) {
        // Registers a blank config in the store without saving it; tests change the returned
        // object and call ConfigStore.save when they need it on disk.
        ConfigData cd = new ConfigData();
        cd.packName = pkg;
        ConfigStore.putConfig(pkg, cd);
        return cd;
    }

    private ConfigData tracked(String pkg, String version) {
        ConfigData cd = config(pkg);
        // Turns on freezing and version tracking, so the update check considers this package.
        cd.isFreeze = true;
        cd.isIgnoreVer = false;
        cd.version = version;
        return cd;
    }

    // The date that checktime records, days from today.
    private static int day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        // For the 45th day of year Y this returns Y * 1000 + 45, which stays unique across year
        // boundaries.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private void timed(String pkg, String start, String end) {
        ConfigData cd = config(pkg);
        cd.isFreeze = true;
        // Each timed flag follows whether its time was given, so a null time leaves that direction
        // off.
        cd.isUnFTime = start != null;
        cd.tpStartTime = start;
        cd.isUnFTime2 = end != null;
        cd.tpEndTime = end;
    }

    private void startService() {
        controller = Robolectric.buildService(NotificationMonitorService.class);
        // Only created: onListenerConnected is not called, so notification counts start empty
        // unless a test calls it.
        service = controller.create().get();
    }

    private void screenOn() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper lets the receivers registered by the service handle the broadcast
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void packageAdded(String pkg, boolean replacing) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        ctx.sendBroadcast(intent.putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void network(Integer type) {
        // A null type leaves no active network; any other type becomes a connected network of that
        // kind.
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private void startPageServer(String lines) throws Exception {
        File data = File.createTempFile("pages", ".txt");
        Files.write(data.toPath(), lines.getBytes("UTF-8"));
        server = PageServer.start(data);
        // Points the update check at the local server, whose base URL is prefixed to each request.
        PrefsHelper.putString(ctx, "updateUrl", server.baseUrl());
    }

    private File savedFile() {
        return new File(ctx.getFilesDir(), "configs.json");
    }

    private String savedConfigs() throws Exception {
        return new String(Files.readAllBytes(savedFile().toPath()), "UTF-8");
    }

    // The check runs on its own thread and saves the configs last; without a saved file, screen
    // on keeps the configs in memory.
    private boolean screenOnChecks(long waitMs) throws Exception {
        // Deleting the file first means its reappearance can only come from this screen on.
        savedFile().delete();
        screenOn();
        // Polls every 50 ms until the file appears or waitMs has passed.
        for (long t = 0; t < waitMs && !savedFile().exists(); t += 50) {
            Thread.sleep(50);
        }
        // A short extra pause before the caller reads the results.
        Thread.sleep(100);
        return savedFile().exists();
    }

    // AddFreezeTask runs on the service's work thread; the freeze time is written last.
    private void awaitFrozen(String pkg) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, for the freeze time stored under the
        // package name.
        for (int i = 0; i < 100 && PrefsHelper.getLong(ctx, pkg, 0) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(dpm.isApplicationHidden(admin, pkg));
    }
}
