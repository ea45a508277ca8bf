/*
 * Builds a settings form for one or more selected apps, then writes the chosen settings into each
 * app's stored config and regenerates launcher shortcuts. onCreate reads the selected package
 * names and the list type from the launching intent and indexes that list's apps by package name,
 * expanding groups into their children. onStart seeds the form from the first app's stored config,
 * or clears it when the selected apps' configs disagree. Because the form lives in the default
 * SharedPreferences, onClick (the floating button) reads values back from there, updates
 * ConfigStore, creates shortcuts, moves items between AppListManager lists and freezes or unhides
 * apps. On API 26+, processPendingIcons handles one queued request from
 * ShortcutCreator.pendingShortcuts per call and finishes the activity once that queue is empty.
 */
package com.elmelix.silentlauncher.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;

import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.apps.AppListManager;
import com.elmelix.silentlauncher.apps.BluetoothAppHelper;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.apps.ShortcutCreator;
import com.elmelix.silentlauncher.data.AppInfo;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.DeviceUtil;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PermissionHelper;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefsConfigFragment extends PreferenceFragment implements View.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Selected package names from the intent extra "position"; the first entry drives form seeding
     * and the single-app title.
     */
    private ArrayList<String> packageNames;
    /**
     * Package name to AppInfo for every app in the chosen list, with groups replaced by their
     * children; it stays null when onCreate returns early, and onStart uses that as its "nothing
     * loaded" test.
     */
    private Map<String, AppInfo> appMap;
    /**
     * configs[i] is the ConfigData rewritten for packageNames[i] in the last save, or null where
     * that app was unchanged; processPendingIcons looks up custom names here.
     */
    private ConfigData[] configs;
    FloatingActionButton fab;
    /**
     * Menu toggles; inLocker is copied into every saved config and is part of the key from
     * buildConfigKey.
     */
    private boolean noIcon = false;
    private boolean inLocker = true;
    private boolean isSystemApp;
    /**
     * Key of the config last loaded into the form; onClick compares the first saved config's key
     * against it to decide whether shortcuts are rebuilt.
     */
    private String lastSignature = "";

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves the click unconsumed.
        return false;
    }

    /**
     * Refreshes the title of a list or name preference to show the new choice; returning true lets
     * the preference store the value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "cbWifi":
                updateWifiTitle((ListPreference) preference, newValue);
                break;
            case "lpNfc":
                updateNfcTitle((ListPreference) preference, newValue);
                break;
            case "customName":
                updateCustomName((EditTextPreference)preference,newValue);
                break;
            case "lpReTime":
                updateReTimeTitle((ListPreference) preference,newValue);
                break;

        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Bluetooth checkbox clicks are checked for hardware support, and a click on "cf_other"
        // reveals the save button; every click still goes to super.
        switch (preference.getKey()) {
            case "cbLight":
                handleLightClick();
                break;
            case "cbBluetooth":
                checkBluetooth((CheckBoxPreference) preference);
                break;
            case "cf_other":
                // fab is assigned in onStart, which leaves it null when nothing was loaded.
                if (fab != null) {
                    fab.show();
                }
                break;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private EditTextPreference customName;
    private EditTextPreference btnTxt;
    private ListPreference wifi;
    private ListPreference nfc;
    private ListPreference reTime;
    private CheckBoxPreference cbVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML form is loaded first so that the findPreference calls below succeed.
        addPreferencesFromResource(R.xml.configfragment_panel);
        Intent intent = getActivity().getIntent();

        packageNames = intent.getStringArrayListExtra("position");
        int iType = intent.getIntExtra("type", -1);
        // Without a list type or any package names, the fields below stay null, and later
        // callbacks test for that.
        if (iType == -1 || packageNames == null || packageNames.size() == 0) {
            return;
        }
        appMap = new HashMap<>();
        List<AppInfo> children;
        // Grouped entries contribute only their children; if a package appears twice, the later
        // entry replaces the earlier one in the map.
        for (AppInfo value : AppListManager.getList(iType)) {
            if (value.hasChildren()) {
                children = value.getChildren();
                for (AppInfo child : children) {
                    appMap.put(child.getPackageName(), child);
                }
            } else {
                appMap.put(value.getPackageName(), value);
            }
        }

        String title = getAppsTitle();
        getActivity().setTitle(title);

        // True only for list type 1; onClick copies it into each config it rewrites.
        isSystemApp = iType == 1;
        configs = new ConfigData[packageNames.size()];

        wifi = (ListPreference) findPreference("cbWifi");
        wifi.setOnPreferenceChangeListener(this);
        cbVersion = (CheckBoxPreference) findPreference("cbVersion");

        nfc = (ListPreference) findPreference("lpNfc");
        nfc.setOnPreferenceChangeListener(this);

        customName = (EditTextPreference) findPreference("customName");
        customName.setOnPreferenceChangeListener(this);
        btnTxt = (EditTextPreference) findPreference("btnTxt");

        reTime = (ListPreference) findPreference("lpReTime");
        reTime.setOnPreferenceChangeListener(this);

        // With several apps, the name field shows a fixed placeholder title, and onClick appends
        // each app's own name to whatever text is typed.
        if (packageNames.size() > 1) {
            customName.setTitle("安静上...");
        } else {
            customName.setTitle(title);
        }

        // setup menu
        setHasOptionsMenu(true);
        noIcon = false;
        inLocker = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared form so the next screen does not inherit these values. Nothing was
        // loaded when onCreate returned early.
        if (cbVersion != null) {
            resetPrefs();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Each toggle flips its field and mirrors the new state on the item's check mark; home
        // closes the activity.
        switch (item.getItemId()) {
            case R.id.no_icon:
                noIcon = !noIcon;
                item.setChecked(noIcon);
                break;
            case R.id.in_locker:
                inLocker = !inLocker;
                item.setChecked(inLocker);
                break;
            case android.support.design.R.id.home:
                getActivity().finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * newValue is the entry value as a string, used as an index into the prompt array, so entry
     * values must be 0..n-1; for example, "2" shows the third prompt.
     */
    private void updateWifiTitle(ListPreference preference, Object newValue) {

        CharSequence[] wifiConfig = getResources().getStringArray(R.array.prompt_wifi_settings);
        int currentWifiIndex = Integer.parseInt(newValue.toString());
        preference.setTitle(wifiConfig[currentWifiIndex]);
    }
    /**
     * Same index scheme as the Wi-Fi title, using the re-time prompt array.
     */
    private void updateReTimeTitle(ListPreference preference, Object newValue) {
        CharSequence[] reTimeConfig = getResources().getStringArray(R.array.prompt_retime_settings);
        int currentReTimeIndex = Integer.parseInt(newValue.toString());
        preference.setTitle(reTimeConfig[currentReTimeIndex]);
    }

    /**
     * The NFC title is drawn from the same prompt array as the Wi-Fi title.
     */
    private void updateNfcTitle(ListPreference preference, Object newValue) {
        CharSequence[] wifiConfig = getResources().getStringArray(R.array.prompt_wifi_settings);
        int currentWifiIndex = Integer.parseInt(newValue.toString());
        preference.setTitle(wifiConfig[currentWifiIndex]);
    }

    /**
     * On a device without Bluetooth, the box is forced off and a toast is shown; otherwise the
     * state set by the click is kept.
     */
    private void checkBluetooth(CheckBoxPreference preference) {
        if (!BluetoothAppHelper.isBluetoothSupported()) {
            preference.setChecked(false);
            LaunchIconUtils.showToast(getActivity(), "该设备不支持蓝牙");
            return;
        }
        preference.setChecked(preference.isChecked());
    }

    /**
     * An empty name restores the default title: the placeholder for several apps, or the app's own
     * name for one.
     */
    private void updateCustomName(EditTextPreference preference, Object newValue) {
        String name = newValue.toString();
        preference.setTitle(name);
        if (name.isEmpty()) {
            if (packageNames.size() > 1) {
                customName.setTitle("安静上...");
            } else {
                customName.setTitle(getAppsTitle());
            }
        }
    }

    private void handleLightClick() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume advances the pending shortcut queue by at most one request.
        processPendingIcons();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The form is seeded from the first selected app's stored config, if onCreate loaded any.
        if (appMap == null) {
            return;
        }
        String packageName = packageNames.get(0);
        AppInfo appInfo = appMap.get(packageName);
        if (appInfo == null) {
            return;
        }

        ConfigData cd = ConfigStore.getConfig(appInfo.getPackageName());
        if (cd == null) {
            resetPrefs();
        } else {
            // A single app loads its config directly.
            if (packageNames.size() == 1) {
                populatePrefs(cd, packageNames.size());
            } else {
                // Each flag stays true only while every other selected app's stored config matches
                // the first app's. Wi-Fi and NFC keep the shared index, or -1 once any app
                // differs. Apps with no stored config are skipped. For example, three apps with
                // isWifi 1, 1, 2 leave isWifi at -1, so the form is reset.
                boolean isFreeze = true;
                boolean isBluetooth = true;
                int isWifi = cd.isWifi;
                boolean isLight = true;
                boolean isMusic = true;
                boolean isVersion = true;
                int isNfc = cd.isNfc;
                for (int i = 1; i < packageNames.size(); i++) {
                    ConfigData tmpConfig = ConfigStore.getConfig(packageNames.get(i));
                    if (tmpConfig != null) {
                        if (isFreeze) {
                            isFreeze = tmpConfig.isFreeze == cd.isFreeze;
                        }

                        if (isBluetooth) {
                            isBluetooth = tmpConfig.isBluetooth == cd.isBluetooth;
                        }

                        if (isWifi != -1) {
                            isWifi = tmpConfig.isWifi == isWifi ? isWifi : -1;
                        }

                        if (isLight) {
                            isLight = tmpConfig.isLight == cd.isLight;
                        }

                        if (isMusic) {
                            isMusic = tmpConfig.isMusic == cd.isMusic;
                        }

                        if (isVersion) {
                            isVersion = tmpConfig.isIgnoreVer == cd.isIgnoreVer;
                        }
                        if (isNfc != -1) {
                            isNfc = tmpConfig.isNfc == isNfc ? isNfc : -1;
                        }
                    }
                }
                // The first app's values are shown only when all compared fields agree; otherwise
                // the form starts blank.
                if (isFreeze && isBluetooth && isLight && isMusic && isWifi != -1 && isVersion && isNfc != -1) {
                    populatePrefs(cd, packageNames.size());
                } else {
                    resetPrefs();
                }
            }
        }
        // The button is wired only after seeding; the early returns above leave fab null, which
        // onPreferenceTreeClick checks.
        fab = getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        ArrayList<String> freezePackages = new ArrayList<>();

        PackageManager pm = activity.getPackageManager();
        AppInfo[] shortcutApps = new AppInfo[packageNames.size()];

        configs = new ConfigData[packageNames.size()];
        // The form values are read from the default SharedPreferences, where the preferences
        // persist them.
        SharedPreferences pMgr = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean freeze = pMgr.getBoolean("cbFreeze", false);
        // If freezing is requested but the app is neither device owner nor holds the freeze
        // permission, freezing is dropped with a toast and a log entry, so the apps are unhidden
        // further down instead.
        if (freeze && !PermissionHelper.isDeviceOwner(activity) && !DeviceUtil.hasFreezePermission()){
            LaunchIconUtils.showToast(activity,"检查到无权限冻结应用,忽略了冻结定制");
            Logger.log(LaunchIconUtils.LOG_TAG,"检查到无权限冻结应用,忽略了冻结定制");
            freeze = false;
        }
        boolean bluetooth = pMgr.getBoolean("cbBluetooth", false);
        int wifi = Integer.parseInt(pMgr.getString("cbWifi","0"));
        int reTime = Integer.parseInt(pMgr.getString("lpReTime", "0"));
        boolean music = pMgr.getBoolean("cbMusic", false);
        boolean light = pMgr.getBoolean("cbLight", false);
        int musicValue = pMgr.getInt("sbMusicValue", 0);
        int lightValue = pMgr.getInt("sbLightValue", 0);
        // When the key is absent, "ignore version" defaults to true.
        boolean isIgnoreVer = pMgr.getBoolean("cbVersion", true);
        String btnTxt = pMgr.getString("btnTxt", null);
        int nfc = Integer.parseInt(pMgr.getString("lpNfc", "0"));
        for (int i = 0; i < packageNames.size(); i++) {
            String packageName = packageNames.get(i);
            AppInfo appInfo = appMap.get(packageName);
            if (appInfo == null) {
                continue;
            }
            // Re-read on every pass, because the multi-app branch below appends to this local
            // copy.
            String configName = pMgr.getString("customName", "");
            ConfigData cd = ConfigStore.getConfig(appInfo.getPackageName());

            // An app with no stored config gets a fresh one, which is registered in ConfigStore
            // before the comparison.
            if (cd == null) {
                cd = new ConfigData();
                cd.packName = appInfo.getPackageName();
                cd.appOrgName = appInfo.getName();
                ConfigStore.putConfig(appInfo.getPackageName(), cd);
            }
            boolean namesame = configName != null && configName.equals(cd.appName);
            // An empty or absent button text counts as unchanged.
            boolean btnTxtSame = (btnTxt != null && !btnTxt.isEmpty()) ? btnTxt.equals(cd.btnTxt) : true;

            // Any difference rewrites the whole config. An unchanged app is skipped entirely: its
            // slots in shortcutApps and configs stay null, and it is neither frozen nor unhidden.
            if (cd.isFreeze != freeze ||
                    cd.isBluetooth != bluetooth ||
                    cd.isWifi != wifi ||
                    cd.isMusic != music ||
                    cd.isLight != light ||
                    cd.musicValue != musicValue ||
                    cd.lightValue != lightValue ||
                    cd.isRetime != reTime ||
                    cd.isNfc != nfc ||
                    cd.isInlocker != inLocker ||
                    cd.isIgnoreVer != isIgnoreVer ||
                    !btnTxtSame ||
                    !namesame) {
                cd.isSystemApp = isSystemApp;
                cd.packName = appInfo.getPackageName();
                cd.appOrgName = appInfo.getName();

                // With several apps, the typed text becomes a prefix. If the result is empty or
                // equals the app's name, "" is stored, meaning no custom name. For example, typing
                // "X" for "Mail" stores "XMail", while leaving the field empty gives "Mail", which
                // is stored as "".
                if (packageNames.size() != 1) {
                    configName += appInfo.getName();
                }
                if (configName.isEmpty() ||
                        configName.equals(appInfo.getName())) {
                    configName = "";
                }
                cd.appName = configName;

                cd.isFreeze = freeze;
                cd.isBluetooth = bluetooth;
                cd.isWifi = wifi;
                cd.isMusic = music;
                cd.isRetime = reTime;
                cd.isLight = light;
                cd.musicValue = musicValue;
                cd.lightValue = lightValue;
                cd.isIgnoreVer = isIgnoreVer;
                // A multi-app save keeps each app's existing button text.
                cd.btnTxt = packageNames.size() > 1 ? cd.btnTxt : btnTxt;
                cd.isNfc = nfc;
                cd.isInlocker = inLocker;

                freezePackages.add(cd.packName);

                shortcutApps[i]=appInfo;
                configs[i]=cd;
            }

        }
        ConfigStore.save(activity);

        // Result code 9 is set whether or not anything changed.
        activity.setResult(9);
        // If the first selected app was unchanged, configs[0] is null, sign keeps lastSignature,
        // and isDiff is false.
        String sign = lastSignature;
        if ( configs != null && configs.length > 0 && configs[0] != null) {
            sign = buildConfigKey(configs[0], packageNames.size());
        }

        boolean isDiff = !sign.equals(lastSignature);
        // Shortcuts are created only when the key changed and icons are enabled;
        // processPendingIcons then starts working through ShortcutCreator.pendingShortcuts.
        if ( !noIcon && (isDiff)) {
            ShortcutCreator.createShortcuts(activity, shortcutApps, configs);

            processPendingIcons();
        }
        if ((isDiff) && noIcon){
            LaunchIconUtils.showToast(activity,"您设置了不生成快捷方式,所以忽略了生成图标!");
        }

        // Only the rewritten apps move between lists, but the configured lists are then re-checked
        // against every stored config.
        saveShortcutStates(pm, shortcutApps);
        updateShortcutLists(ConfigStore.getAll(), pm);

        // freezePackages holds only the rewritten apps.
        if (freeze) {
            FreezeManager.freezeApps((Context) activity, freezePackages);
        } else {
            FreezeManager.unhideApps(activity, freezePackages);
        }
        // On API 26+, with a changed key and icons enabled, the activity stays open;
        // processPendingIcons finishes it once its queue is empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(isDiff) || noIcon) {
            getActivity().finish();
        }
    }

    /**
     * Stored indexes such as isWifi, isRetime and isNfc are used both as the list value index and
     * as the prompt index. For a single app, the name field shows the original name as its title
     * and the custom name as its text; for several apps, both are blank. The key recorded at the
     * end is what onClick compares against.
     */
    private void populatePrefs(ConfigData cd, int size) {

        CheckBoxPreference cbFreeze;
        CheckBoxPreference cbBluetooth;

        CheckBoxPreference cbMusic;
        CheckBoxPreference cbLight;

        cbFreeze = (CheckBoxPreference) findPreference("cbFreeze");
        cbBluetooth = (CheckBoxPreference) findPreference("cbBluetooth");
        cbMusic = (CheckBoxPreference) findPreference("cbMusic");
        cbLight = (CheckBoxPreference) findPreference("cbLight");

        cbFreeze.setChecked(cd.isFreeze);
        cbBluetooth.setChecked(cd.isBluetooth);
        wifi.setValueIndex(cd.isWifi);
        CharSequence[] wifiConfig = getResources().getStringArray(R.array.prompt_wifi_settings);
        wifi.setTitle(wifiConfig[cd.isWifi]);

        cbMusic.setChecked(cd.isMusic);
        ((SeekBarPreference) findPreference("sbMusicValue")).setCurrentValue((int) cd.musicValue);

        reTime.setValueIndex(cd.isRetime);
        CharSequence[] reTimeConfig = getResources().getStringArray(R.array.prompt_retime_settings);
        reTime.setTitle(reTimeConfig[cd.isRetime]);

        cbLight.setChecked(cd.isLight);
        ((SeekBarPreference) findPreference("sbLightValue")).setCurrentValue((int) cd.lightValue);

        cbVersion.setChecked(cd.isIgnoreVer);

        nfc.setValueIndex(cd.isNfc);
        nfc.setTitle(wifiConfig[cd.isNfc]);
        if (size == 1) {
            customName.setTitle(cd.appOrgName);
            customName.setText(cd.appName);
        } else {
            customName.setTitle("");
            customName.setText("");
        }
        btnTxt.setText(cd.btnTxt);
        btnTxt.setSummary(cd.btnTxt);


        lastSignature = buildConfigKey(cd, size);
    }

    /**
     * Clears every key in the default SharedPreferences, not only the form's keys. It then
     * restores "ignore version" from the "cbIgDefValue" setting and drops both the saved configs
     * and the pending shortcut queue.
     */
    private void resetPrefs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.clear();
        editor.apply();
        cbVersion.setChecked(PrefsHelper.getBoolean(getActivity(), "cbIgDefValue", true));

        configs = null;
        ShortcutCreator.pendingShortcuts = null;
    }

    /**
     * For several apps, the title is the count followed by a suffix, for example "3个APP"; for one
     * app, it is the app's name, or "" if the app is not in appMap.
     */
    private String getAppsTitle() {
        if (packageNames.size() > 1) {
            return packageNames.size() + "个APP";
        } else {
            String packageName = packageNames.get(0);
            AppInfo appInfo = appMap.get(packageName);
            return appInfo == null ? "" : appInfo.getName();
        }
    }

    /**
     * Each call takes one request from the end of the queue. With noIcon set, the whole queue is
     * dropped instead.
     */
    private void processPendingIcons() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // ignore method in lower versions
        }
        List<AppInfo> requests = ShortcutCreator.pendingShortcuts;
        if (requests == null || requests.size() <= 0) {
            return;
        }
        if (noIcon) {
            ShortcutCreator.pendingShortcuts = null;
            return;
        }

        AppInfo appInfo = requests.remove(requests.size() - 1);
        // Null entries are popped until a real one is found; a queue holding only nulls is
        // cleared.
        if (appInfo==null){

            while (ShortcutCreator.pendingShortcuts.size()>0 && appInfo==null){
                requests=ShortcutCreator.pendingShortcuts;
                appInfo = requests.remove(requests.size() - 1);
            }
            if (appInfo==null){
                ShortcutCreator.pendingShortcuts = null;

                return;
            }
        }

        Bitmap bitmap = LaunchIconUtils.getItemBitmap(appInfo);
        String customName =appInfo.getName();
        // The shortcut label is the custom name from the matching saved config, matched by
        // original app name, or the original name when no custom name is set.
        if (configs != null){
            for (int i=0;i<configs.length;i++){
                ConfigData cd = configs[i];
                if (cd != null && appInfo.getName().equals(cd.appOrgName)) {
                    customName = cd.appName != null && !cd.appName.isEmpty() ? cd.appName : cd.appOrgName;
                    break;
                }
            }
        }

        // The freeze flag comes from the current form value, not from the saved config.
        boolean freeze = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("cbFreeze", false);
        ShortcutCreator.requestShortcut(getActivity(), customName, appInfo.getPackageName(), bitmap, freeze);

        // Once the last request has been sent, the activity closes and the queue and configs are
        // released.
        if (ShortcutCreator.pendingShortcuts.size() <= 0) {
            getActivity().finish();
            ShortcutCreator.pendingShortcuts = null;
            configs=null;
        }
    }

    /**
     * Concatenates the fields without separators, and a null button text appears as "null".
     * Multi-app keys leave out "ignore version" and the name, so changing only those for several
     * apps never triggers new shortcuts.
     */
    private String buildConfigKey(ConfigData cd, int size) {
        String key = Boolean.toString(cd.isFreeze) + Boolean.toString(cd.isBluetooth)
                + Integer.toString(cd.isWifi) + Boolean.toString(cd.isMusic) + Boolean.toString(cd.isInlocker)
                +Integer.toString(cd.isRetime) + Boolean.toString(cd.isLight)+ Integer.toString(cd.isRetime)
                + cd.btnTxt + Integer.toString(cd.isNfc);
        if (size == 1) {
            key += Boolean.toString(cd.isIgnoreVer) + cd.appName;
        }
        return key;
    }

    /**
     * Each rewritten app is removed from list 0 and added to list 2 when the package manager
     * reports a system app, or to list 1 otherwise; null slots from unchanged apps are skipped.
     */
    private void saveShortcutStates(PackageManager pm, AppInfo[] apps) {
        for (int i = 0; i < apps.length; i++) {
            AppInfo app = apps[i];
            if (app == null) {
                continue;
            }
            String packageName = app.getPackageName();
            AppListManager.removeItem(0, packageName);
            if (AppListManager.isSystemApp(pm, packageName)) {
                AppListManager.findOrAddItem(2, packageName, app.getName(), LaunchIconUtils.getItemBitmap(app));
            } else {
                AppListManager.findOrAddItem(1, packageName, app.getName(), LaunchIconUtils.getItemBitmap(app));
            }
        }
    }

    /**
     * Items in lists 1 and 2 whose config AppListManager.isDefaultConfig rejects are removed, and
     * the others are found or re-added. Iterating from the end keeps the unvisited indices valid
     * if a removal shrinks the list.
     */
    private void updateShortcutLists(Map<String, ConfigData> configMap, PackageManager pm) {
        if (AppListManager.getList(1) != null) {
            for (int i = AppListManager.getList(1).size() - 1; i >= 0; i--) {
                AppInfo current = AppListManager.getList(1).get(i);
                if (current == null) {
                    continue;
                }
                ConfigData cd = configMap.get(current.getPackageName());
                if (!AppListManager.isDefaultConfig(cd)) {
                    AppListManager.removeItem(1, current.getPackageName());
                } else {
                    AppListManager.findOrAddItem(1,
                            current.getPackageName(), current.getName(), LaunchIconUtils.getItemBitmap(current));
                }
            }
        }
        if (AppListManager.getList(2) != null) {
            for (int i = AppListManager.getList(2).size() - 1; i >= 0; i--) {
                AppInfo current = AppListManager.getList(2).get(i);
                if (current == null) {
                    continue;
                }
                ConfigData cd = configMap.get(current.getPackageName());
                if (!AppListManager.isDefaultConfig(cd)) {
                    AppListManager.removeItem(2, current.getPackageName());
                } else {
                    AppListManager.findOrAddItem(2,
                            current.getPackageName(), current.getName(), LaunchIconUtils.getItemBitmap(current));
                }
            }
        }

        // After the lists are pruned, the configured list is rebuilt and all lists are re-sorted.
        AppListManager.buildConfiguredList(getActivity().getApplicationContext());
        AppListManager.sortLists(getActivity().getApplicationContext(), false);
    }
}
