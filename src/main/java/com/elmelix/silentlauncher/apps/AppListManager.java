/*
 * Keeps three static app lists that the whole process shares: index 0 holds apps with a
 * non-default stored config, and groups of them, index 1 holds ordinary apps and index 2 system
 * apps. loadApps rebuilds lists 1 and 2 from the package manager and then calls sortLists without
 * forcing. buildConfiguredList merges every stored config into list 0, adding group entries keyed
 * by group id and dropping entries whose package is gone or whose config went back to default.
 * createItem, findOrAddItem and removeItem work on whichever list the index names, so that slot
 * must already hold a list.
 */
package com.elmelix.silentlauncher.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Process;

import com.elmelix.silentlauncher.data.AppInfo;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//全局管理APP列表
public class AppListManager  {

    //0-已设置
    //1-未设置
    //2-系统
    private static List<AppInfo>[] appLists = new ArrayList[3];

    //不显示在列表中的包
    private static Map<String, Integer> excludedPackages = new HashMap<String, Integer>() {
        {
            // loadApps tests only the keys of this map, so the launcher never lists its own
            // package.
            put("com.elmelix.silentlauncher", 0);
        }
    };

    /**
     * Replaces the whole slot with the given list; an index outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setList(int index, ArrayList list) {
        appLists[index] = list;
    }

    public static int getListCount() {
        // Always 3, the fixed array length, even while some slots are still null.
        return appLists.length;
    }

    public static List<AppInfo> getList(int index) {
        // Returns the live shared list, or null if that slot was never filled, so edits by the
        // caller are seen by every other user.
        return appLists[index];
    }

    public static void sortLists(Context context, boolean force) {
        if (context == null) {
            return;
        }

        // Unforced calls, such as the one at the end of loadApps, sort only when the saved
        // preference "saveSortType" is true.
        if (!force) {
            boolean saveFlag = PrefsHelper.getBoolean(context, "saveSortType", false);
            if (!saveFlag) {
                return;
            }
        }
        int flag = PrefsHelper.getInt(context, "sortType", 0);
        // sortType 1 sorts with ItemOrderComparator and 2 sorts by display label; any other value,
        // including the default 0, leaves the order unchanged. Null slots are skipped.
        switch (flag) {
            case 1:
                for (int i = 0; i < appLists.length; i++) {
                    if (appLists[i] != null) {
                        Collections.sort(appLists[i], new ItemOrderComparator());
                    }
                }
                break;
            case 2:
                //显示名称排序
                for (int i = 0; i < appLists.length; i++) {
                    if (appLists[i] != null) {
                        Collections.sort(appLists[i], new LabelComparator(context.getPackageManager()));
                    }
                }
                break;
        }

    }

    public static boolean isLauncherApp(PackageManager pm, String pkg) {
        // True when at least one activity in pkg matches MAIN plus the LAUNCHER category.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkg);
        List list = pm.queryIntentActivities(intent, 0);
        return !list.isEmpty();
    }

    // 筛选出 普通应用列表 系统列表
    public static boolean loadApps(Context context, boolean isSimpleView) {
        // Lists 1 and 2 are rebuilt from scratch on each call, while list 0 is left alone. The
        // method returns false if the scan fails or yields null.
        PackageManager pm = context.getPackageManager();
        appLists[1] = new ArrayList<AppInfo>();
        appLists[2] = new ArrayList<AppInfo>();

        Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
        main_intent.addCategory(Intent.CATEGORY_LAUNCHER);

        try {
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

            if (apps == null) {
                return false;
            }

            for (int i = 0; i < apps.size(); i++) {
                ApplicationInfo app = apps.get(i);
                String packName = app.packageName;
                if (excludedPackages.containsKey(packName)) {
                    continue;
                }

                // Packages with no icon resource are never listed.
                if (app.icon == 0) {
                    continue;
                }
                //忽略配置了开冻的
                if (!isDefaultConfig(ConfigStore.getConfig(packName))) {
                    // A package with a non-default config belongs in list 0, built by
                    // buildConfiguredList, so it is left out here.
                    continue;
                }

                if (!isSimpleView) {
                    // Only in the non-simple view, an app must have a uid in the application range
                    // (at or above FIRST_APPLICATION_UID) and a launcher activity. The simple view
                    // skips both checks.
                    if (app.uid < Process.FIRST_APPLICATION_UID) {
                        continue;
                    }

                    if (!isLauncherApp(pm, packName)) {
                        continue;
                    }

                }


                Bitmap bitmap = null;
                try {


                    // A failed or null icon conversion drops the app instead of listing it without
                    // an icon.
                    bitmap = LaunchIconUtils.drawableToBitmap(app.loadIcon(pm));
                    if (bitmap == null) {
                        continue;
                    }


                } catch (Exception e) {
                    continue;
                }
                String appName = pm.getApplicationLabel(app).toString();

                AppInfo haveItem = new AppInfo();
                haveItem.setName(appName);
                haveItem.addPackageName(packName);
                haveItem.setIcon(bitmap);

                // FLAG_SYSTEM is bit value 1, so masking and comparing with 1 tests that bit.
                // System apps go to list 2 and all others to list 1.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    appLists[2].add(haveItem);
                } else {
                    appLists[1].add(haveItem);
                }

            }
            sortLists(context, false);
            return true;
        } catch (Exception e) {
            // Any failure during the scan is logged and reported as false. Lists 1 and 2 keep
            // whatever entries were added before it.
            BuglyLog.e("FilterApps", "===============获取应用包信息失败" + e);
            return false;
        }
    }


    public static boolean isSystemApp(PackageManager pm, String packName) {
        try {
            // Returns false both for a package that is not found and for one without the system
            // flag.
            ApplicationInfo app = pm.getApplicationInfo(packName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);

            if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    public static AppInfo createItem(int listIndex,String packName, String appName, Bitmap icon) {
        // Builds the item but does not add it; the caller must add it to the list. Null means the
        // target slot has no list.
        if (appLists[listIndex] == null) {
            return null;
        }
        AppInfo item = new AppInfo();
        item.setName(appName);
        item.addPackageName(packName);
        item.setIcon(icon);
        return item;
    }

    public static boolean isDefaultConfig(ConfigData config) {
        // A null config counts as default. Otherwise a config is default only if freeze,
        // bluetooth, light and music are off, wifi and nfc are 0, the display name is empty or
        // equals the original name, and the button text is null or empty. For example, a config
        // with only isFreeze set is not default, so loadApps skips it and buildConfiguredList
        // keeps it.
        if (config == null) {
            return true;
        }

        if (!config.isFreeze
                && !config.isBluetooth
                && config.isWifi == 0
                && (config.appName.isEmpty() || config.appName.equals(config.appOrgName))
                && !config.isLight
                && !config.isMusic
                && config.isNfc == 0
                && (config.btnTxt == null || config.btnTxt.isEmpty())
                ) {
            return true;
        }
        return false;
    }

    // 把配置转换为集合
    public static List<AppInfo> buildConfiguredList(Context context) {
        // Frozen apps take their icon from a png saved in this folder.
        String iconFolder = LaunchIconUtils.getIconDirectory(context, "icons");

        Map<String, ConfigData> packConfigMap = ConfigStore.getAll();

        PackageManager pm = context.getPackageManager();

        if (appLists[0] == null) {
            // List 0 is created once and then kept across calls, so it builds up over time.
            // presentMap below keeps packages that are already shown from being added twice.
            appLists[0] = new ArrayList<>();
        }

        if (null != packConfigMap) {
            Map<String, AppInfo> groupMap = new HashMap<>();
            Map<String, AppInfo> presentMap = new HashMap<>();

            // Indexes the current list 0: groups by name, standalone entries by package, and each
            // group's children by package.
            for (AppInfo item : appLists[0]) {
                if (item == null) {
                    continue;
                }
                if (item.hasChildren()) {
                    // When two groups share a name, the first one found is kept.
                    if (!groupMap.containsKey(item.getName())) {
                        groupMap.put(item.getName(), item);
                    }

                    for (AppInfo child : item.getChildren()) {
                        presentMap.put(child.getPackageName(), child);
                    }

                } else {
                    presentMap.put(item.getPackageName(), item);
                }

            }

            for (String key : packConfigMap.keySet()) {
                ConfigData config = packConfigMap.get(key);
                if (null == config) {
                    // A null config drops that key's entry.
                    removeItem(0, key);
                    continue;
                }
                ApplicationInfo app;
                try {
                    // A missing package means the app is no longer installed, so its entry, saved
                    // icon png and shortcut are all removed.
                    app = pm.getApplicationInfo(config.packName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    removeItem(0, key);
                    LaunchIconUtils.deleteIconPng(context, config.packName);
                    ShortcutCreator.removeShortcut(context, config.packName);

                    System.out.print("remove invalid config:" + config.packName);
                    continue;
                }

                if (app == null) {
                    removeItem(0, key);
                    LaunchIconUtils.deleteIconPng(context, config.packName);
                    ShortcutCreator.removeShortcut(context, config.packName);

                    System.out.print("remove invalid config:" + config.packName);
                    continue;
                }

                // A config that is back to default leaves list 0; the app can show up again in
                // list 1 or 2 on the next loadApps.
                if (isDefaultConfig(config)) {
                    removeItem(0, key);
                    continue;
                }



                Bitmap icon;
                // A non-frozen app still needs a launch intent, or it is skipped for this pass; it
                // uses its live package icon. If neither route yields an icon, the default bitmap
                // is used.
                if (config.isFreeze) {
                    icon = LaunchIconUtils.loadBitmapFile(iconFolder + "/" + config.packName + ".png");
                } else {
                    if (pm.getLaunchIntentForPackage(key) == null) {
                        continue;
                    }
                    icon = LaunchIconUtils.drawableToBitmap(app.loadIcon(pm));
                }
                if (icon == null) {
                    icon = LaunchIconUtils.getDefaultIconBitmap(context);
                }
                AppInfo haveItem = presentMap.get(config.packName);


                // Without a group id, the app is added as a standalone entry, but only if no entry
                // for it exists yet.
                if (config.groupId == null || config.groupId.isEmpty()) {
                    if (haveItem == null) {
                        AppInfo item = createItem(0,config.packName, config.appOrgName, icon);
                        if (item != null) {
                            item.setIgnored(config.isFreeze);
                            appLists[0].add(item);
                        }
                    }
                    continue;
                }

                // The first config that names a group id creates the group entry, adds it to list
                // 0 and records it in groupMap, so later configs with that id join it.
                if (!groupMap.containsKey(config.groupId)) {
                    AppInfo newGroup = new AppInfo();
                    newGroup.setName(config.groupId);
                    groupMap.put(config.groupId, newGroup);
                    appLists[0].add(newGroup);
                }

                AppInfo myParent = groupMap.get(config.groupId);

                if (myParent == null) {
                    continue;
                }

                if (haveItem == null) {
                    haveItem = createItem(0,config.packName, config.appOrgName, icon);
                }

                // Each member overwrites the group's ignored flag, so the group ends up with the
                // flag of the last member visited in map order.
                myParent.setIgnored(config.isFreeze);
                myParent.addChild(haveItem);
                myParent.addPackageName(config.packName);
            }

            for (String key : groupMap.keySet()) {
                AppInfo group = groupMap.get(key);
                if (group == null) {
                    continue;
                }
                //生成格子图
                group.setIcon(LaunchIconUtils.composeIconGrid(group.getChildren()));
            }
        }
        // Returns the live list 0, even when no configs exist.
        return appLists[0];
    }

    public static void removeItem(int listIndex, String packageName) {
        // Scans backwards, removes the first match from the end and stops, so only one entry per
        // call is removed. The list at listIndex must not be null.
        for (int i = appLists[listIndex].size() - 1; i >= 0; i--) {
            AppInfo item = appLists[listIndex].get(i);
            if (item == null) {
                continue;
            }
            if (item.getPackageName().equals(packageName)) {
                appLists[listIndex].remove(i);
                return;
            }
        }
    }

    ///必须确保目标list已经存在，否则添加失败
    //返回null代表目标列表不存在
    public static AppInfo findOrAddItem(int listIndex, String packName, String appName, Bitmap icon) {
        // Null means the slot has no list; nothing is created in that case.
        if (appLists[listIndex] == null) {
            return null;
        }
        for (int i = appLists[listIndex].size() - 1; i >= 0; i--) {
            AppInfo item = appLists[listIndex].get(i);
            if (item == null) {
                continue;
            }

            // A group is searched only through its children; the group entry itself never matches.
            if (item.hasChildren()) {
                for(AppInfo child:item.getChildren()){
                    if(child.getPackageName().equals(packName)){
                        return child;
                    }
                }
                continue;
            }
            if (item.getPackageName() == null) {
                continue;
            }
            if (item.getPackageName().equals(packName)) {
                return item;
            }
        }

        // When nothing matches, a new item is appended and returned.
        AppInfo createItem = createItem(listIndex,packName, appName, icon);
        appLists[listIndex].add(createItem);

        return createItem;
    }

    public static boolean isEmpty() {
        // Checks only the array itself, not whether any list in it holds entries.
        return appLists == null ||
                appLists.length == 0;
    }
}
