package com.elmelix.silentlauncher.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.data.AppInfo;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 桌面快捷方式. Each shortcut opens ShortcutActivity with the extra "packageName": an app's package,
 * or "true" (freeze all configured) / "false" (unfreeze them). The shortcut id is the same string.
 */
public class ShortcutCreator {

    private static final String SHORTCUT_ACTIVITY = "com.elmelix.silentlauncher.ShortcutActivity";
    private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * From Android O on, the apps still waiting for their pin request. PrefsConfigFragment takes
     * them from the end, one per onResume, since each request shows a system dialog.
     */
    public static List<AppInfo> pendingShortcuts;

    /**
     * apps and configs are parallel; null slots (unchanged apps) are skipped.
     */
    public static void createShortcuts(Activity activity, AppInfo[] apps, ConfigData[] configs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Added in reverse, so taking from the end requests them in list order.
            pendingShortcuts = new ArrayList<AppInfo>();
            for (int i = apps.length - 1; i >= 0; i--) {
                if (apps[i] != null) {
                    pendingShortcuts.add(apps[i]);
                }
            }
            return;
        }
        for (int i = 0; i < apps.length; i++) {
            AppInfo app = apps[i];
            if (app == null) {
                continue;
            }
            ConfigData cd = configs[i];
            String label = app.getName();
            boolean freeze = false;
            if (cd != null) {
                label = cd.appName != null && !cd.appName.isEmpty() ? cd.appName : cd.appOrgName;
                freeze = cd.isFreeze;
            }
            requestShortcut(activity, label, app.getPackageName(), LaunchIconUtils.getItemBitmap(app), freeze);
        }
    }

    /**
     * Pins the shortcut of one app. The icon carries the config's colour pie when it has one. A
     * frozen app's icon can't be loaded from the package later, so it is saved as PNG first.
     */
    public static void requestShortcut(Context context, String name, String packageName, Bitmap bitmap, boolean freeze) {
        if (freeze) {
            try {
                LaunchIconUtils.saveIconPng(context, bitmap, packageName);
            } catch (IOException e) {
                Logger.error(LaunchIconUtils.LOG_TAG, "saveIconPng " + packageName + ": " + e);
            }
        }
        Bitmap icon = bitmap;
        Bitmap pie = LaunchIconUtils.createColorPieIcon(packageName);
        if (pie != null) {
            icon = LaunchIconUtils.overlayBadge(context, bitmap, pie);
        }
        Intent intent = buildIntent(context, packageName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                Logger.error(LaunchIconUtils.LOG_TAG, "pin shortcut not supported: " + packageName);
                return;
            }
            ShortcutInfo info = new ShortcutInfo.Builder(context, packageName)
                    .setShortLabel(name)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(intent)
                    .build();
            try {
                // A shortcut disabled by removeShortcut (app uninstalled) is enabled again, since
                // pinning a disabled id is refused.
                shortcutManager.enableShortcuts(Collections.singletonList(packageName));
                shortcutManager.requestPinShortcut(info, null);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // e.g. requested while the app is in the background
                Logger.error(LaunchIconUtils.LOG_TAG, "requestPinShortcut " + packageName + ": " + e);
            }
        } else {
            Intent install = new Intent(ACTION_INSTALL);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            install.putExtra("duplicate", false);
            context.sendBroadcast(install);
        }
    }

    /**
     * For AddFreezeTask: an app without a loaded icon gets the default one.
     */
    public static void createShortcut(Context context, String label, String packageName, Bitmap bitmap, boolean isFreeze) {
        if (bitmap == null) {
            bitmap = LaunchIconUtils.getDefaultIconBitmap(context);
        }
        requestShortcut(context, label, packageName, bitmap, isFreeze);
    }

    /**
     * The app is gone: its pinned shortcut is disabled (below O uninstalled by name).
     */
    public static void removeShortcut(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.disableShortcuts(Collections.singletonList(packageName));
            }
        } else {
            ConfigData cd = ConfigStore.getConfig(packageName);
            String name = packageName;
            if (cd != null) {
                name = cd.appName != null && !cd.appName.isEmpty() ? cd.appName : cd.appOrgName;
            }
            Intent uninstall = new Intent(ACTION_UNINSTALL);
            uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            uninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, buildIntent(context, packageName));
            context.sendBroadcast(uninstall);
        }
    }

    /**
     * Freeze-all ("true") / unfreeze-all ("false") shortcut with the app icon.
     */
    public static boolean showConfirm(Activity activity, String label, String value) {
        return showConfirmWithIcon(activity, label, value, R.drawable.ic_launcher);
    }

    /**
     * Pins a shortcut carrying value. Returns whether the pin request was made.
     */
    public static boolean showConfirmWithIcon(Activity activity, String label, String value, int iconRes) {
        Intent intent = buildIntent(activity, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                return false;
            }
            ShortcutInfo info = new ShortcutInfo.Builder(activity, value)
                    .setShortLabel(label)
                    .setIcon(Icon.createWithResource(activity, iconRes))
                    .setIntent(intent)
                    .build();
            return shortcutManager.requestPinShortcut(info, null);
        }
        Intent install = new Intent(ACTION_INSTALL);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, iconRes));
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        install.putExtra("duplicate", false);
        activity.sendBroadcast(install);
        return true;
    }

    // ShortcutActivity reads "packageName": a package, or "true" / "false"
    private static Intent buildIntent(Context context, String value) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(context, SHORTCUT_ACTIVITY);
        intent.putExtra("packageName", value);
        return intent;
    }
}
