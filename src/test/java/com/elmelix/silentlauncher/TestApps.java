/*
 * Registers a sample installed app with Robolectric's ShadowPackageManager. The app has a
 * PackageInfo with version name 1.0, a label, and a MainActivity that answers MAIN with category
 * LAUNCHER, so launcher queries and launch intents find it. Tests of the main screen, the
 * shortcuts and the settings all build their app lists through this one method.
 */
package com.elmelix.silentlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs sample apps into Robolectric's package manager, as a device would have them.
 */
public class TestApps {

    public static void install(String pkg, String label, boolean system) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.name = label;
        app.nonLocalizedLabel = label;
        app.icon = android.R.drawable.sym_def_app_icon;
        // The absolute value of a remainder below 1000 lies between 0 and 999, so uids fall in
        // 10000 to 10999, and two packages can share one.
        app.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
        // FLAG_SYSTEM is what places an app in the system tab in MainScreenTest.
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The first check in SettingsFragmentTest records this version name into configs.
        info.versionName = "1.0";
        info.applicationInfo = app;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        // The filter added below is what makes this activity count as a launcher entry.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
