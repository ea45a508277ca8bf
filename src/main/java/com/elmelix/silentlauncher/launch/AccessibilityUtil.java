/*
 * Answers whether this app's MyAccessibilityService is turned on, and builds the intent that opens
 * the system accessibility settings so the user can enable it. The check asks the
 * AccessibilityManager first and falls back to reading the secure settings directly.
 */
package com.elmelix.silentlauncher.launch;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityUtil {

    /**
     * 跳转到无障碍设置界面，进行无障碍服务开启
     *
     * @param context
     * @return
     */
    public static Intent  getAccessibilitySettingsIntent(Context context) {
        // The context is not used; the intent names no target component.
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }


    /**
     * 判断无障碍服务是否开启了
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // A null context is reported as enabled.
        if (context == null) {
            return true;
        }
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

        for (AccessibilityServiceInfo enabledService : enabledServices) {
            String id = enabledService.getId();
            // Matches the short package/.class form of the component anywhere within the service
            // id.
            if (id.contains("com.elmelix.silentlauncher" + "/.service.MyAccessibilityService")) {
                return true;
            }
        }
        return isServiceEnabledInSettings(context);

    }


    //判断辅助功能是否开启
    public static boolean isServiceEnabledInSettings(Context context) {
        int accessibilityEnabled = 0;
        if (context == null) {
            return true;
        }
        try {
            // If the setting is absent, the exception is printed and the value stays 0, so the
            // method returns false.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (accessibilityEnabled == 1) {
            String services = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (services != null) {
                // The enabled-services setting is a colon-separated list of full component names.
                // Each entry is compared case-insensitively with the fully qualified service name
                // until one matches.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(services);
                while (splitter.hasNext()) {
                    String componentName = splitter.next();
                    String name = "com.elmelix.silentlauncher" + "/com.elmelix.silentlauncher.service.MyAccessibilityService";
                    if (componentName.equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
