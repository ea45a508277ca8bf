/*
 * Opens SettingsActivity the way a user does, through Main3Activity's settings menu, and clicks
 * SettingsFragment's preferences by key. Values are read back through PrefsHelper, which the tests
 * show is kept apart from the preferences' default store. Dialogs are answered through
 * ShadowDialog, and their work is completed by idling the main looper. Device-owner tests hide and
 * unhide packages through DevicePolicyManager with the admin component from DAReceiver. Started
 * activities, services and toasts are read from the shadows, and reset clears the static config
 * map and list cache before each test.
 */
package com.elmelix.silentlauncher.preference;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elmelix.silentlauncher.DAReceiver;
import com.elmelix.silentlauncher.Main3Activity;
import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.SettingsActivity;
import com.elmelix.silentlauncher.ShortcutActivity;
import com.elmelix.silentlauncher.TestApps;
import com.elmelix.silentlauncher.apps.AppListManager;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;
import com.elmelix.silentlauncher.service.MyAccessibilityService;
import com.elmelix.silentlauncher.service.NotificationMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The settings screen opened from the main screen's menu, its entries clicked. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private static final String PKG = "com.example.a";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the application Robolectric creates for each test instance.
     */
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = DAReceiver.getAdminComponent(app);
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void reset() {
        ConfigStore.getAll().clear();
        for (int i = 0; i < 3; i++) AppListManager.setList(i, null);
        // Logging is switched off so that testLog always starts from the same state.
        Logger.setEnabled(app, false);
        // NotificationManagerCompat keeps the last list while the setting is unset
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    private void open() {
        // A fresh main activity and settings activity on every call, so reopening reloads every
        // entry from storage.
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The settings screen hosts its fragment directly in the content view.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void click(String key) {
        // performClick runs the preference's click handling as a tap would, and the queued work
        // then runs.
        pref(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    /**
     * The dialogs are support AlertDialogs; their button constants match the framework's, so
     * AlertDialog.BUTTON_POSITIVE picks the same button.
     */
    private static void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private SeekBar heightBar() {
        // The lockerHeight entry builds a new view on each call, so the bar shows the value stored
        // at that moment.
        return pref("lockerHeight").getView(null, new LinearLayout(activity)).findViewById(R.id.seekBar);
    }

    private ConfigData config(String pkg, boolean freeze, boolean hidden) {
        TestApps.install(pkg, pkg, false);
        ConfigData cd = new ConfigData();
        cd.packName = pkg;
        cd.appOrgName = pkg;
        cd.isFreeze = freeze;
        // Bluetooth on marks the config as non-default, which the restore tests look for after
        // loading.
        cd.isBluetooth = true;
        ConfigStore.putConfig(pkg, cd);
        // A hidden package stands for an app that is already frozen.
        if (hidden) dpm.setApplicationHidden(admin, pkg, true);
        return cd;
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app-op for this process's uid and package, which the noTopApp entry
        // checks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private boolean hidden(String pkg) {
        return dpm.isApplicationHidden(admin, pkg);
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) pref(key)).isChecked();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String startedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void entriesStoredAndShownAgain() {
        // firstChecked enables the entries that stay disabled until the first check, mlWeek among
        // them.
        PrefsHelper.putBoolean(app, "firstChecked", true);
        open();
        assertTrue(checked("testNet")); // on by default, as its reader takes it
        // One click turns testNet off.
        click("testNet");
        click("customFlag");
        // Picking item 1 of the flag list stores the string "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click("mlWeek");
        AlertDialog week = ShadowAlertDialog.getLatestAlertDialog();
        // Checking items 6 and 2 sets bits 6 and 2: 64 + 4 = 68, which is 0b1000100.
        shadowOf(week).clickOnItem(6);
        shadowOf(week).clickOnItem(2);
        week.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        int right = KeyEvent.KEYCODE_DPAD_RIGHT;
        // A right key moves the bar from the default 50 by one step of 5, to 55.
        heightBar().onKeyDown(right, new KeyEvent(KeyEvent.ACTION_DOWN, right));
        assertFalse(PrefsHelper.getBoolean(app, "testNet", true));
        assertEquals("2", PrefsHelper.getString(app, "customFlag", null));
        assertEquals(0b1000100, PrefsHelper.getInt(app, "mlWeek", 0));
        assertEquals(55, PrefsHelper.getInt(app, "lockerHeight", 0));

        // the preferences' own store is dropped: only PrefsHelper brings the values back
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        open();
        assertFalse(checked("testNet"));
        assertTrue(((TwoStatePreference) pref("swNotification")).isChecked());
        // The summaries are rebuilt from the stored flag option and the two checked days.
        assertEquals("不显示标记", pref("customFlag").getSummary());
        assertEquals("周三、周日", pref("mlWeek").getSummary());
        assertEquals(55, heightBar().getProgress());
    }

    @Test
    public void backupAndRestore() {
        // With storage permission already granted, saving writes the file at once instead of
        // asking.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        config(PKG, false, false);
        open();
        click("saveAsSDCard");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "冻捷/configs.json").exists());

        // Emptying memory shows that the load reads the file: the Bluetooth flag comes back, tab
        // 0's list is rebuilt with the package, and the screen closes after the toast.
        ConfigStore.getAll().clear();
        click("loadAsSDCard");
        assertTrue(ConfigStore.getConfig(PKG).isBluetooth);
        assertEquals(PKG, AppListManager.getList(0).get(0).getPackageName());
        assertEquals("加载备份完成,请下拉刷新!", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstCheckRecordsVersionsAndFreezesAgain() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // Only tracked turns version tracking on; ignored keeps the default, and its version stays
        // empty.
        ConfigData tracked = config(PKG, true, true);
        tracked.isIgnoreVer = false;
        ConfigData ignored = config("com.example.b", true, true);
        // c is frozen in its config but still visible, and d is neither, so the check is expected
        // to hide c and leave d alone.
        config("com.example.c", true, false);
        config("com.example.d", false, false);
        open();
        click("firstCheck");
        // Confirming starts the check in the background behind a loading dialog.
        answer(AlertDialog.BUTTON_POSITIVE);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, loading.findViewById(R.id.pb_loading).getVisibility());
        File saved = new File(app.getFilesDir(), "configs.json");
        // The check ends by saving configs.json; the loop waits up to 5 s for it, then idles so
        // the result posted to the main thread runs.
        for (int i = 0; i < 100 && !saved.exists(); i++) Thread.sleep(50);
        idle();

        // 1.0 is the version name TestApps gives every app.
        assertEquals("1.0", tracked.version);
        assertTrue(hidden(PKG));
        // only version-tracked apps are recorded; every frozen app is frozen again, no other
        assertEquals("", ignored.version);
        assertTrue(hidden("com.example.c"));
        assertFalse(hidden("com.example.d"));
        assertFalse(loading.isShowing());
        assertTrue(PrefsHelper.getBoolean(app, "firstChecked", false));
        // The finished check disables its own entry and enables the entries that depend on it.
        assertFalse(pref("firstCheck").isEnabled());
        assertTrue(pref("mlWeek").isEnabled());
    }

    @Test
    public void freezeUnfreezeAndLockShortcuts() {
        shadowOf(dpm).setDeviceOwner(admin);
        config(PKG, true, false);
        open();
        // With pinning supported, each request shows its own toast.
        click("freezeKey");
        assertEquals(app.getString(R.string.freeze_shortcut_requested), toast());
        click("unfreezeKey");
        assertEquals(app.getString(R.string.unfreeze_shortcut_requested), toast());
        Map<String, Intent> pinned = new HashMap<>();
        // Pinned shortcuts are keyed by id; the freeze and unfreeze shortcuts carry the ids "true"
        // and "false".
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            pinned.put(info.getId(), info.getIntent());
        }
        click("createLockerShortcut");
        // No permission is granted in this test, and the locker entry answers with
        // permission_reject.
        assertEquals(app.getString(R.string.permission_reject), toast());

        // Launching the "true" shortcut hides the app configured as frozen, and the "false"
        // shortcut unhides it.
        Robolectric.buildActivity(ShortcutActivity.class, pinned.get("true")).setup();
        assertTrue(hidden(PKG));
        Robolectric.buildActivity(ShortcutActivity.class, pinned.get("false")).setup();
        assertFalse(hidden(PKG));
    }

    @Test
    public void recoverUnhidesAppsWithSavedIcons() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        config(PKG, false, true);
        config("com.example.b", false, true);
        // Only PKG gets a saved icon, and only PKG is unhidden by recovery.
        LaunchIconUtils.saveIconPng(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), PKG);
        open();
        click("setRecovery");
        assertFalse(hidden(PKG));
        assertTrue(hidden("com.example.b"));
    }

    /** Robolectric has no clearDeviceOwnerApp: this drops the ownership as a device does. */
    @Implements(DevicePolicyManager.class)
    public static class OwnerShadow extends ShadowDevicePolicyManager {
        @Implementation
        protected void clearDeviceOwnerApp(String pkg) {
            // Clears only when the given package owns the device; the shadow's static deviceOwner
            // field is set to null by reflection, so isDeviceOwnerApp then finds no owner.
            if (isDeviceOwnerApp(pkg)) ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
        }
    }

    @Test
    @Config(shadows = OwnerShadow.class)
    public void uninstallAsDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
        config(PKG, true, true);
        open();
        click("uninstallSelf");
        // Confirming as owner unhides the frozen app, drops ownership and toasts Success, then
        // asks the system to uninstall this package.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(hidden(PKG));
        assertFalse(dpm.isDeviceOwnerApp(app.getPackageName()));
        assertEquals("Success", toast());
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.elmelix.silentlauncher", uninstall.getDataString());
    }

    @Test
    public void accessServicesAndLogging() {
        // Usage access is denied, so noTopApp opens its settings screen.
        usageAccess(AppOpsManager.MODE_IGNORED);
        open();
        click("noNotification");
        // The notification entry opens listener settings for a result.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().intent.getAction());
        click("noTopApp");
        ShadowActivity.IntentForResult usage = started();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        // Usage access is requested with request code 8.
        assertEquals(8, usage.requestCode);
        click("autoService");
        assertEquals(NotificationMonitorService.class.getName(), startedService());
        click("testAutoClick");
        assertEquals(MyAccessibilityService.class.getName(), startedService());
        // A second click stops the accessibility service that the first click started.
        click("testAutoClick");
        assertEquals(MyAccessibilityService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        click("testLog");
        // Logger writes to logcat only after testLog has enabled it.
        Logger.debug("settingsTest", "on");
        assertEquals(1, ShadowLog.getLogsForTag("settingsTest").size());
        assertTrue(PrefsHelper.getBoolean(app, "testLog", false));
    }

    @Test
    public void aboutShowsTheVersionAndChecksForAnUpgrade() {
        open();
        assertEquals("Ver 1.0", pref("aboutApp").getSummary());
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // stderr is captured because the upgrade check is expected to print Beta.checkUpgrade
        // there; it is restored in finally so a failure never leaves the stream swapped.
        System.setErr(new PrintStream(out, true));
        try {
            click("aboutApp");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Beta.checkUpgrade"));
        // Unlike the restore, the about entry keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void defaultsStoredValuesAndFirstCheckGate() {
        PrefsHelper.putBoolean(app, "noNotification", true);
        open();
        // Before the first check only firstCheck is enabled; the entries listed below wait for it.
        assertTrue(pref("firstCheck").isEnabled());
        assertEquals("首次使用需要初始化已冻结应用的版本号", pref("firstCheck").getSummary());
        for (String key : new String[] {"cbIgDefValue", "cbOnlyWiFi", "swNotification", "mlWeek"}) {
            assertFalse(key, pref(key).isEnabled());
        }
        // Unset keys show defaults: no days, no auto freeze, the shown-flag option, ignore-default
        // checked and a height of 50.
        assertEquals("无", pref("mlWeek").getSummary());
        assertEquals("不自动冻结", pref("autoTime").getSummary());
        assertEquals("显示标记", pref("customFlag").getSummary());
        assertTrue(checked("cbIgDefValue"));
        assertEquals(50, heightBar().getProgress());
        // shown only while autoService is on
        assertFalse(checked("noNotification"));

        PrefsHelper.putBoolean(app, "firstChecked", true);
        PrefsHelper.putString(app, "lastCheck", "2024-05-01");
        // autoService on lets the stored noNotification value show.
        PrefsHelper.putBoolean(app, "autoService", true);
        // A flag value with no matching option leaves the summary null, and a stored height of 150
        // shows as 100, the top of the bar.
        PrefsHelper.putString(app, "customFlag", "7");
        PrefsHelper.putInt(app, "lockerHeight", 150);
        open();
        assertFalse(pref("firstCheck").isEnabled());
        // The summary now carries the stored lastCheck text.
        assertEquals("上次检查:2024-05-01", pref("firstCheck").getSummary());
        assertTrue(pref("mlWeek").isEnabled());
        assertTrue(checked("noNotification"));
        assertNull(pref("customFlag").getSummary());
        assertEquals(100, heightBar().getProgress());
    }

    @Test
    public void backupAsksForStorageAndRestoreNeedsTheFolder() {
        config(PKG, false, false);
        open();
        click("saveAsSDCard");
        // Without storage permission, saving asks for it with request code 300 and writes nothing
        // yet.
        ShadowActivity.IntentForResult request = started();
        assertEquals(300, request.requestCode);
        File backup = new File(Environment.getExternalStorageDirectory(), "冻捷/configs.json");
        assertFalse(backup.exists());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // With permission but no backup folder, the load does nothing: no toast, and the screen
        // stays open.
        click("loadAsSDCard");
        assertNull(toast());
        assertFalse(activity.isFinishing());

        // The result for request 300 completes the save that was waiting.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(backup.exists());
    }

    @Test
    public void restoreOnAFreshInstallAsksForStorageThenRestores() throws Exception {
        File backup = new File(Environment.getExternalStorageDirectory(), "冻捷/configs.json");
        // The backup is written ahead of time, so the folder and file exist for the load.
        backup.getParentFile().mkdirs();
        config(PKG, false, false);
        ConfigStore.backupConfig(app);
        ConfigStore.getAll().clear();
        open();
        click("loadAsSDCard");
        // Without permission, the load asks for it under request code 301.
        ShadowActivity.IntentForResult request = started();
        assertEquals(301, request.requestCode);

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Granting and answering 301 runs the restore, and the backup file is left with the
        // package still in it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(ConfigStore.getConfig(PKG).isBluetooth);
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains(PKG));
        assertEquals("加载备份完成,请下拉刷新!", toast());
    }

    @Test
    public void refusedPinRequestsShowNoToast() {
        // With pin requests unsupported, none of the three shortcut entries shows a toast.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        open();
        click("freezeKey");
        click("unfreezeKey");
        click("createLockerShortcut");
        assertNull(toast());
    }

    @Test
    public void cancelledDialogsAndUninstallWithoutOwnership() {
        open();
        click("firstCheck");
        // Cancelling the first check leaves it unrecorded and its entry enabled.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PrefsHelper.getBoolean(app, "firstChecked", false));
        assertTrue(pref("firstCheck").isEnabled());
        click("uninstallSelf");
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the uninstall starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        click("uninstallSelf");
        // Without device ownership the uninstall still starts, but no Success toast appears.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(toast());
    }

    @Test
    public void accessScreensOpenOnlyWithoutAccess() {
        ComponentName monitor = new ComponentName(app, NotificationMonitorService.class);
        // The monitor is already listed as a notification listener, so the entry opens no screen
        // and the component stays enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", monitor.flattenToString());
        usageAccess(AppOpsManager.MODE_IGNORED);
        open();
        click("noNotification");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(monitor));

        click("noTopApp");
        ShadowActivity.IntentForResult usage = started();
        // A result while access is still ignored shows no toast; once the app-op is allowed, the
        // same result shows the success toast.
        shadowOf(activity).receiveResult(usage.intent, Activity.RESULT_OK, null);
        assertNull(toast());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(usage.intent, Activity.RESULT_OK, null);
        assertEquals("开启权限成功!", toast());
    }

    @Test
    public void autoClickDoesNotStartARunningService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyAccessibilityService.class);
        // The service is reported as running, so clicking the entry does not start it again.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        open();
        click("testAutoClick");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
