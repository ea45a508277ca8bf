/*
 * Wraps the system checks for the grants the launcher relies on: device owner (freezing without
 * root), notification listener access for NotificationMonitorService, and usage access. It also
 * opens the listener settings and forces the listener to bind again.
 */
package com.elmelix.silentlauncher.launch;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.support.v4.app.NotificationManagerCompat;

import com.elmelix.silentlauncher.service.NotificationMonitorService;

/**
 * 权限检查: device owner, notification access and usage access.
 */
public class PermissionHelper {

    /**
     * Other classes reach the device policy service through this method, and isDeviceOwner uses it
     * for its check.
     */
    public static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    // 是否为设备管理者(免root冻结)
    public static boolean isDeviceOwner(Context context) {
        return getDevicePolicyManager(context).isDeviceOwnerApp(context.getPackageName());
    }

    // 通知使用权是否已开启
    public static boolean isNotificationListenerEnabled(Context context) {
        // True only when this app's own package is among the enabled listener packages.
        return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.getPackageName());
    }

    // 跳转到通知使用权设置
    public static void openNotificationListenerSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // Started from a non-activity context, the settings page needs its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 重新绑定通知监听服务: disabling and enabling the component makes the system unbind and bind
     * it again; from N on the rebind is also requested directly.
     */
    public static void restartNotificationMonitor(Context context) {
        ComponentName cn = new ComponentName(context, NotificationMonitorService.class);
        PackageManager pm = context.getPackageManager();
        // The order is disable, then enable: the switch makes the system drop the binding and
        // create it again. DONT_KILL_APP keeps the calling process alive through both changes.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // requestRebind exists only from API 24 on, hence the version check.
            NotificationListenerService.requestRebind(cn);
        }
    }

    // 是否有查看应用使用情况的权限(getForegroundPackage needs it)
    public static boolean hasUsageStatsAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false,
        // even where MODE_DEFAULT would defer to a granted permission.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
