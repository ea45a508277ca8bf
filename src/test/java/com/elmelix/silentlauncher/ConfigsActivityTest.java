/*
 * Robolectric tests for the app configuration form. Static helpers reach the form from the main
 * screen as a user would, find preferences by key, pick list entries and save with the floating
 * button. The tests check what the form shows and what a save writes to ConfigStore,
 * AppListManager and the shortcut manager. They also check the default-config and JSON rules
 * beneath.
 */
package com.elmelix.silentlauncher;

import static com.elmelix.silentlauncher.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.*;
import android.view.KeyEvent;
import android.widget.*;

import com.elmelix.silentlauncher.apps.*;
import com.elmelix.silentlauncher.data.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.List;

/** The app form, its fab and menu; the rules below them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void before() {
        // Resets, before every test, the shared state that MainScreenTest's helpers use.
        new MainScreenTest().reset();
    }

    /** Opens the form from the main screen: a tap, or a long press, a tap and open_selected. */
    static ActivityController<ConfigsActivity> open(int type, int... positions) {
        Main3Activity main = start();
        GridView grid = grid(main, type);
        // One position opens that app with a tap. Two positions select the first app by long
        // press, add the second with a tap and open the selection from the menu; for example,
        // open(0, 0, 1) opens the first two apps of grid 0 together.
        if (positions.length == 1) {
            tap(grid, positions[0]);
        } else {
            longPress(grid, positions[0]);
            tap(grid(main, type), positions[1]);
            shadowOf(main).clickMenuItem(R.id.open_selected);
        }
        // The main screen only records the intent it started for a result, so the form is built
        // from that same intent and taken through setup().
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ConfigsActivity.class, intent).setup();
    }

    static PreferenceFragment form(ConfigsActivity c) {
        return (PreferenceFragment) c.getFragmentManager().findFragmentById(R.id.container);
    }

    static Preference pref(ConfigsActivity c, String key) {
        return form(c).findPreference(key);
    }

    static void click(ConfigsActivity c, String key) {
        pref(c, key).performClick(form(c).getPreferenceScreen());
        idle();
    }

    /** Picks entry i in a list preference's dialog; returns its new title. */
    static CharSequence choose(ConfigsActivity c, String key, int i) {
        click(c, key);
        // Picks the entry by position in the newest dialog; the returned title shows how the
        // preference sums up that choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle();
        return title(c, key);
    }

    static CharSequence title(ConfigsActivity c, String key) {
        return pref(c, key).getTitle();
    }

    static boolean checked(ConfigsActivity c, String key) {
        return ((CheckBoxPreference) pref(c, key)).isChecked();
    }

    static void save(ConfigsActivity c) {
        c.findViewById(R.id.fab).performClick();
        idle();
    }

    @Test
    public void formShowsStoredConfigAndTitles() {
        install("Notes");
        ConfigData cd = config("Notes", null);
        // Stored values the form must show: isWifi 1 and isNfc 2 appear as on and off at launch,
        // and isRetime 1 appears as the ten-second volume restore.
        cd.isWifi = 1;
        cd.isNfc = 2;
        cd.isRetime = 1;
        cd.appName = "Memo";
        cd.musicValue = 60;
        cd.lightValue = 80;
        ConfigsActivity c = open(0, 0).get();
        assertEquals("Notes", c.getTitle());
        assertTrue(checked(c, "cbMusic"));
        assertEquals("启动时开启", title(c, "cbWifi"));
        assertEquals("启动时关闭", title(c, "lpNfc"));
        assertEquals("10秒后恢复音量", title(c, "lpReTime"));
        // The name preference shows the installed label Notes even though appName is set to Memo.
        assertEquals("Notes", title(c, "customName"));

        assertEquals("启动时关闭(常关)", choose(c, "cbWifi", 4));
        assertEquals("启动时开启", choose(c, "lpNfc", 1));
        click(c, "customName");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Jot");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Jot", title(c, "customName"));

        // Without Bluetooth support the checkbox refuses to turn on, and a toast says why.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(c, "cbBluetooth");
        assertFalse(checked(c, "cbBluetooth"));
        assertEquals("该设备不支持蓝牙", ShadowToast.getTextOfLatestToast());

        // the form shows the stored levels: an untouched one is saved as it was, a moved one anew
        SeekBar music = pref(c, "sbMusicValue").getView(null, new LinearLayout(c)).findViewById(R.id.seekBar);
        assertEquals(60, music.getProgress());
        // One DPAD_RIGHT press moves the bar from 60 to 65. The saved music level follows it,
        // while the untouched light level stays 80.
        music.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        save(c);
        assertEquals(65, ConfigStore.getConfig("com.ex.notes").musicValue, 0);
        assertEquals(80, ConfigStore.getConfig("com.ex.notes").lightValue, 0);
    }

    @Test
    public void fabSavesMovesPinsAndFreezes() {
        install("Notes");
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DAReceiver.getAdminComponent(context);
        // As device owner the save can hide the app, which the last assertion checks.
        shadowOf(dpm).setDeviceOwner(admin);
        ConfigsActivity c = open(1, 0).get();
        click(c, "cbFreeze");
        save(c);

        // The form hands result code 9 back to its caller and closes.
        assertEquals(9, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        // Clearing the in-memory store and loading it again proves the flags were written out, not
        // only held in memory.
        ConfigStore.getAll().clear();
        ConfigStore.loadConfigs(context);
        ConfigData cd = ConfigStore.getConfig("com.ex.notes");
        assertTrue(cd.isFreeze && cd.isInlocker);
        // Saving from grid 1 moves the app from list 1 to list 0 and pins a shortcut whose
        // packageName extra names that app.
        assertTrue(AppListManager.getList(1).isEmpty());
        assertEquals("com.ex.notes", AppListManager.getList(0).get(0).getPackageName());
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("com.ex.notes", pinned.get(0).getIntent().getStringExtra("packageName"));
        assertTrue(dpm.isApplicationHidden(admin, "com.ex.notes"));
    }

    @Test
    public void menuNoIconAndInLocker() {
        install("Notes");
        ConfigsActivity c = open(1, 0).get();
        // For an app opened from grid 1 the in-locker item starts checked. Clicking it clears the
        // flag, and no_icon stops the pinned shortcut and shows a toast instead.
        assertTrue(shadowOf(c).getOptionsMenu().findItem(R.id.in_locker).isChecked());
        shadowOf(c).clickMenuItem(R.id.no_icon);
        shadowOf(c).clickMenuItem(R.id.in_locker);
        click(c, "cbMusic");
        save(c);

        ConfigData cd = ConfigStore.getConfig("com.ex.notes");
        assertTrue(cd.isMusic && !cd.isInlocker);
        assertTrue(context.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        assertEquals("您设置了不生成快捷方式,所以忽略了生成图标!", ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
    }

    @Test
    public void severalAppsFillTheFormOnlyWhenTheyAgree() {
        install("Alpha", "Beta");
        config("Alpha", null).isWifi = 2;
        config("Beta", null).isWifi = 2;
        // Both apps share the same stored config, so the form shows it with a count title and an
        // empty name.
        ActivityController<ConfigsActivity> agree = open(0, 0, 1);
        ConfigsActivity c = agree.get();
        assertEquals("2个APP", c.getTitle());
        assertTrue(checked(c, "cbMusic"));
        assertEquals("启动时关闭", title(c, "cbWifi"));
        assertEquals("", title(c, "customName"));
        agree.pause().stop().destroy();

        // Once one app differs, the form falls back to unfilled values: music unchecked and a
        // placeholder name.
        ConfigStore.getConfig("com.ex.beta").isWifi = 1;
        c = open(0, 0, 1).get();
        assertFalse(checked(c, "cbMusic"));
        assertEquals("安静上...", title(c, "customName"));
    }

    @Test
    public void formWithoutAppsLoadsNothingAndCloses() {
        // An intent without package extras; the test passes as long as setup, clicking cf_other
        // and destroying throw nothing.
        ActivityController<ConfigsActivity> empty =
                Robolectric.buildActivity(ConfigsActivity.class, new Intent(context, ConfigsActivity.class)).setup();
        click(empty.get(), "cf_other");
        empty.pause().stop().destroy();
    }

    @Test
    public void isDefaultConfigRules() {
        assertTrue(AppListManager.isDefaultConfig(null));
        ConfigData cd = new ConfigData();
        cd.appName = cd.appOrgName = "Notes";
        cd.btnTxt = "";
        cd.isInlocker = false;
        cd.isRetime = 2;
        // With the name equal to the original name, empty button text, not in locker and isRetime
        // 2, the config counts as default. A different name, a button text, or isNfc 1 each make
        // it non-default.
        assertTrue(AppListManager.isDefaultConfig(cd));
        cd.appName = "Memo";
        assertFalse(AppListManager.isDefaultConfig(cd));
        cd.appName = "";
        cd.btnTxt = "OK";
        assertFalse(AppListManager.isDefaultConfig(cd));
        cd.btnTxt = null;
        cd.isNfc = 1;
        assertFalse(AppListManager.isDefaultConfig(cd));
    }

    @Test
    public void buildConfiguredListGroupsAndRemovals() {
        install("A", "B", "C", "D");
        config("A", "G");
        config("B", "G");
        ConfigData c = config("C", null);
        config("D", null);
        // The first build's result is dropped. The repeat build must still give 3 entries: group G
        // holding A and B, plus C and D.
        AppListManager.buildConfiguredList(context);
        List<AppInfo> slot0 = AppListManager.buildConfiguredList(context);
        assertEquals(3, slot0.size());
        for (AppInfo item : slot0) {
            if (item.hasChildren()) {
                assertEquals(2, item.getChildren().size());
                assertEquals(2, item.getPackageNames().size());
            }
        }
        // After C's music flag is cleared and D is uninstalled, only the group remains.
        c.isMusic = false;
        shadowOf(context.getPackageManager()).removePackage("com.ex.d");
        slot0 = AppListManager.buildConfiguredList(context);
        assertEquals(1, slot0.size());
        assertEquals("G", slot0.get(0).getName());
    }

    @Test
    public void configDataJsonRoundTrip() throws Exception {
        // every key in toJSON's order: the constructor must read what toJSON writes
        JSONObject json = new JSONObject("{packName:p,appOrgName:A,appName:Alias,version:'1.0',versionNew:'1.1',"
                + "versionSame:false,isFreeze:true,isBluetooth:true,isWifi:3,isMusic:true,isReTime:1,isLight:true,"
                + "musicValue:40.5,lightValue:70,isIgnoreVer:false,btn:OK,iNfc:2,isUnFTime:true,isUnFTime2:true,"
                + "tpStartTime:'08:00',tpEndTime:'20:00',gId:G,inlocker:false}");
        // Reading every field and writing it back must reproduce the same JSON text, key order
        // included.
        assertEquals(json.toString(), new ConfigData(json).toJSON().toString());

        ConfigData cd = new ConfigData();
        cd.packName = "p";
        cd.btnTxt = "";
        // An empty button text is not kept; it comes back as null.
        assertNull(new ConfigData(cd.toJSON()).btnTxt);
        // appOrgName falls back to appName, and without either to the fixed failure text.
        assertEquals("Alias", new ConfigData(new JSONObject("{packName:p,appName:Alias}")).appOrgName);
        assertEquals("获取失败", new ConfigData(new JSONObject("{packName:p}")).appOrgName);
    }
}
