/*
 * Freezes and unfreezes apps by one of two routes. When this app is device owner it calls
 * DevicePolicyManager.setApplicationHidden; otherwise it writes pm enable or pm disable commands
 * to a su shell, or hands pm disable commands to RootChecker. The su process and its stream sit in
 * static fields that the methods share, and closeRootShell closes the stream, destroys the process
 * and, when given an activity, finishes it. An app counts as frozen when the package manager
 * offers no launch intent for it. On the device-owner route, a successful freeze stores the
 * current time under the package name in preferences, and freezeAndLaunchApp reads that time back.
 */
package com.elmelix.silentlauncher.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.elmelix.silentlauncher.ConfigsActivity;
import com.elmelix.silentlauncher.DAReceiver;
import com.elmelix.silentlauncher.Main3Activity;
import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PermissionHelper;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.RootCallback;
import com.elmelix.silentlauncher.launch.RootChecker;
import com.elmelix.silentlauncher.launch.log.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class FreezeManager {
    /**
     * Shared su process, replaced each time a root route runs.
     */
    private static Process rootProcess;
    /**
     * Shared stream. freezeApp and freezeAndLaunchApp create it only when it is null, which is the
     * state closeRootShell leaves behind.
     */
    private static DataOutputStream rootStream;


    private static int runPmCommand(Process process, DataOutputStream stream, String packageName, Boolean isUnfreeze) throws IOException, InterruptedException {
        // Writes one pm command, then exit, flushes, and blocks until the shell ends. It returns
        // the shell's exit status, and callers treat 0 as success.
        if (isUnfreeze) {
            stream.writeBytes("pm enable " + packageName + "\n");
        } else {
            stream.writeBytes("pm disable " + packageName + "\n");
        }
        stream.writeBytes("exit\n");
        stream.flush();
        return process.waitFor();
    }

    private static void closeRootShell(Activity activity) {
        // The activity, if any, is finished in finally, so it closes even when closing the stream
        // throws.
        try {
            if (rootStream != null) {
                rootStream.close();
                rootStream = null;
            }

            if (rootProcess != null) {
                rootProcess.destroy();
            }

        } catch (Exception e) {
            Logger.error(LaunchIconUtils.LOG_TAG, e.getMessage());
        } finally {
            if (activity != null) {
                activity.finish();
            }
        }
    }



    //开启 app
    private static void launchApp(Activity activity, String packageName) {
        try {
            // If the package still has no launch intent, the user gets a toast instead.
            // closeRootShell(null) releases the shell but keeps the activity open.
            if (activity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(packageName));
            } else {
                LaunchIconUtils.showToastResId(activity, R.string.cannot_launch_in_none_freezed);
            }

            closeRootShell(null);

        } catch (Exception e) {
            Logger.error(LaunchIconUtils.LOG_TAG, e.getMessage());
        }
    }





    // 取消冻结 appList[]
    public static void unhideApps(Context context, ArrayList<String> packageNames) {
        // Changes the caller's list by removing packages that can already be launched. The loop
        // runs backwards so each removal does not shift indexes not yet visited.
        PackageManager pm = context.getPackageManager();
        //已可启动的无需解冻
        for (int i = packageNames.size() - 1; i >= 0; i--) {
            String packageName = packageNames.get(i);
            if (pm.getLaunchIntentForPackage(packageName) != null) {
                packageNames.remove(i);
            }
        }

        if (packageNames.size() == 0) {
            return;
        }

        if (PermissionHelper.isDeviceOwner(context)) {
            // Each package is unhidden on its own; a failure shows a toast and the loop goes on
            // with the rest.
            ComponentName cn = DAReceiver.getAdminComponent(context);
            for (String packageName : packageNames) {
                if (packageName == null) {
                    continue;
                }
                try {
                    PermissionHelper.getDevicePolicyManager(context).setApplicationHidden(cn, packageName, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    LaunchIconUtils.showToastResId(context, R.string.authority_not_enough);
                }
            }
        } else {
            try {
                // All pm enable commands go into one su session that ends with exit, and the call
                // waits for that shell to finish.
                rootProcess = Runtime.getRuntime().exec("su");
                rootStream = new DataOutputStream(rootProcess.getOutputStream());

                for (String packageName : packageNames) {
                    if (packageName == null) {
                        continue;
                    }
                    rootStream.writeBytes("pm enable " + packageName + "\n");
                }
                rootStream.writeBytes("exit\n");
                rootStream.flush();
                rootProcess.waitFor();
            } catch (Exception e) {
                e.printStackTrace();

                // The exception message picks which toast the user sees.
                if (e.getMessage().contains("Permission denied")) {
                    LaunchIconUtils.showToastResId(context, R.string.need_root_permission);
                } else {
                    LaunchIconUtils.showToast(context, context.getString(R.string.no_root_permission));
                }
            } finally {
                closeRootShell(null);
            }
        }

    }

    //冻结单个
    public static void freezeApp(Context context, String packageName, boolean isLaunchShell) {

        if (PermissionHelper.isDeviceOwner(context)) {
            // The freeze time is stored only when hiding succeeds.
            SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
            long now = System.currentTimeMillis();

            ComponentName cn = DAReceiver.getAdminComponent(context);

            if (PermissionHelper.getDevicePolicyManager(context).setApplicationHidden(cn, packageName, true)) {
                LaunchIconUtils.showToastResId(context, R.string.freezed_successfully_toast);
                editor.putLong(packageName, now);
                editor.commit();
            } else {
                LaunchIconUtils.showToastResId(context, R.string.freezed_failure_toast);
            }
        } else {
            try {
                // A new su process starts on each call; the shared stream is created only if none
                // exists.
                rootProcess = Runtime.getRuntime().exec("su");
                if (rootStream == null) {
                    rootStream = new DataOutputStream(rootProcess.getOutputStream());
                }
                // A non-zero exit status shows a failure toast.
                if (0 != runPmCommand(rootProcess, rootStream, packageName, false)) {
                    LaunchIconUtils.showToastResId(context, R.string.root_command_failed);
                    Logger.error(LaunchIconUtils.LOG_TAG, "可能没有root");
                }

            } catch (Exception e) {
                e.printStackTrace();

                if (e.getMessage().contains("Permission denied")) {
                    LaunchIconUtils.showToastResId(context, R.string.need_root_permission);
                    Logger.error(LaunchIconUtils.LOG_TAG, "可能没有root");
                } else {
                    LaunchIconUtils.showToast(context, context.getString(R.string.no_root_permission));
                    Logger.error(LaunchIconUtils.LOG_TAG, context.getString(R.string.no_root_permission));
                }
            } finally {
                // When isLaunchShell is true, the context must be an Activity, because it is cast
                // here so it can be finished.
                closeRootShell(isLaunchShell ? (Activity) context : null);
            }
        }
    }

    //根据packageName取消冻结单个应用
    public static void unhideApp(Context context, String packageName) {
        // An app that can already be launched needs nothing.
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            return;
        }

        if (PermissionHelper.isDeviceOwner(context)) {
            ComponentName cn = DAReceiver.getAdminComponent(context);
            PermissionHelper.getDevicePolicyManager(context).setApplicationHidden(cn, packageName, false);
        } else {
            try {
                rootProcess = Runtime.getRuntime().exec("su");
                // Uses a local stream rather than the shared field, but closeRootShell still
                // destroys rootProcess.
                DataOutputStream os = new DataOutputStream(rootProcess.getOutputStream());
                runPmCommand(rootProcess, os, packageName, true);
            } catch (Exception e) {
                e.printStackTrace();

                e.getMessage().contains("Permission denied");
            } finally {
                closeRootShell(null);
            }
        }
    }

    //开冻结 并且开启应用
    public static void freezeAndLaunchApp(final Activity activity, final String packageName, Boolean isLaunch) {
        // If the app can already be launched, it is only started, when isLaunch is set, and no
        // activity is finished.
        if (activity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            if (isLaunch) {
                launchApp(activity, packageName);
            }
            return;
        }
        if (PermissionHelper.isDeviceOwner(activity)) {
            ComponentName cn = DAReceiver.getAdminComponent(activity);
            SharedPreferences prefs = PrefsHelper.getPrefs(activity.getApplicationContext());

            // With "testNet" on (the default), the app's hidden state is toggled off and back on
            // when its stored freeze time is at least 172800000 ms (48 hours) old. A missing time
            // reads as 0, so it always qualifies; for example, a freeze 72 hours ago also
            // qualifies.
            if (prefs.getBoolean("testNet", true)) {
                long lastUseTime = prefs.getLong(packageName, 0);
                long now = System.currentTimeMillis();

                long diffTime = now - lastUseTime;

                if (diffTime >= 172800000) {
                    Logger.debug(LaunchIconUtils.LOG_TAG, "testNet " + packageName);
                    PermissionHelper.getDevicePolicyManager(activity).setApplicationHidden(cn, packageName, false);
                    PermissionHelper.getDevicePolicyManager(activity).setApplicationHidden(cn, packageName, true);
                }
            }


            // After a successful unhide, the code sleeps 50 ms and then launches. The launch sits
            // in finally, so it still runs if the sleep is interrupted.
            if (PermissionHelper.getDevicePolicyManager(activity).setApplicationHidden(cn, packageName, false)) {
                try {
                    Thread.sleep(50);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (isLaunch) {
                        launchApp(activity, packageName);
                    }
                }
            } else {
                LaunchIconUtils.showToastResId(activity, R.string.freezed_failure_toast);
            }
            // The activity is finished whether or not the unhide worked.
            closeRootShell(activity);

        } else {
            try {
                rootProcess = Runtime.getRuntime().exec("su");
                if (rootStream == null) {
                    rootStream = new DataOutputStream(rootProcess.getOutputStream());
                }
                // Exit status 0 leads to a launch; otherwise a toast is shown and the activity is
                // finished, and finally finishes it again.
                if (0 == runPmCommand(rootProcess, rootStream, packageName, true)) {
                    if (isLaunch) {
                        launchApp(activity, packageName);
                    }
                } else {
                    LaunchIconUtils.showToastResId(activity, R.string.root_command_failed);
                    closeRootShell(activity);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // The no-root toast always shows, and the need-root toast is added when the
                // message reports permission denied.
                LaunchIconUtils.showToast(activity, activity.getString(R.string.no_root_permission));
                if (e.getMessage().contains("Permission denied")) {
                    LaunchIconUtils.showToastResId(activity, R.string.need_root_permission);
                }
            } finally {
                closeRootShell(activity);
            }
        }
    }

    //冻结全部已配置的
    public static void freezeAllConfigured(Activity activity) {
        // Collects the keys of configs marked isFreeze. The call below casts to Context so that
        // the Context overload of freezeApps is chosen, with its launch-intent filtering and
        // toasts, rather than the Activity overload.
        Map<String, ConfigData> packConfigMap = ConfigStore.getAll();
        if (packConfigMap==null){
            return;
        }
        ArrayList<String> targets = new ArrayList<>();
        // 加进去
        for (String key : packConfigMap.keySet()) {
            ConfigData config = packConfigMap.get(key);
            if (config == null) {
                continue;
            }
            if (!config.isFreeze) {
                continue;
            }
            targets.add(key);
        }
        //冻结
        freezeApps((Context) activity, targets);

    }

    //取消冻结全部已配置的
    public static void unhideAllConfigured(Activity activity) {
        // Collects the keys of configs marked isFreeze, as freezeAllConfigured does, and unfreezes
        // them.
        Map<String, ConfigData> packConfigMap = ConfigStore.getAll();
        if (packConfigMap == null) {
            return;
        }
        ArrayList<String> targets = new ArrayList<>();
        for (String key : packConfigMap.keySet()) {
            ConfigData config = packConfigMap.get(key);
            if (config != null && config.isFreeze) {
                targets.add(key);
            }
        }
        unhideApps(activity, targets);
    }


    //取消冻结全部
    public static void unhideAll(Context context) {
        // Treats the names returned by LaunchIconUtils.listIconNames as package names to unfreeze.
        ArrayList<String> list = LaunchIconUtils.listIconNames(context);
        unhideApps(context, list);
    }





    //冻结多个封装为到一个方法
    public static void freezeApps(final Context context, final ArrayList<String> apps) {

        // A null or empty list returns at once.
        if (apps == null || apps.size() == 0) {
            return;
        }

        PackageManager pm = context.getPackageManager();

        for (int i = apps.size() - 1; i >= 0; i--) {
            String pkg = apps.get(i);

            // Packages with no launch intent are removed from the caller's list and not frozen
            // again.
            if (pm.getLaunchIntentForPackage(pkg) == null) {
                //未安装的不尝试冻结
                apps.remove(i);
                continue;
            }

            ConfigData config = ConfigStore.getAll().get(pkg);

            // 检查 app 版本
            if (config != null) {
                if (!config.isFreeze || config.isIgnoreVer) {
                    continue;
                }
                String chkVer = LaunchIconUtils.getAppVersionName(context, pkg);

                if (chkVer.equals(config.version)) {
                    config.version = chkVer;
                }
            }


        }

        // If nothing is left to freeze, the user is told everything is already frozen.
        if (apps.size() == 0) {
            LaunchIconUtils.showToastResId(context, R.string.all_freezed);
            return;
        }

        if (PermissionHelper.isDeviceOwner(context)) {
            // Freeze times for all packages hidden in this call share one timestamp and are
            // committed once, after the loop.
            SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
            long now = System.currentTimeMillis();

            ComponentName cn = DAReceiver.getAdminComponent(context);
            for (String pkg : apps) {
                try {
                    if (PermissionHelper.getDevicePolicyManager(context).setApplicationHidden(cn, pkg, true)) {
                        editor.putLong(pkg, now);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LaunchIconUtils.showToastResId(context, R.string.authority_not_enough);
                }
            }

            editor.commit();

            LaunchIconUtils.showToast(context, "已经执行完毕!");


        } else {
            try {
                // Only packages not already disabled, whether by the user or otherwise, get a pm
                // disable command, and all of them go to RootChecker together.
                ArrayList<String> commands = new ArrayList<>();

                for (String pkg : apps) {
                    int settingState = pm.getApplicationEnabledSetting(pkg);
                    if (settingState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER && settingState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        commands.add("pm disable " + pkg);
                    }
                }

                RootChecker rootChecker = new RootChecker(context);
                rootChecker.checkRootAsync(commands.toArray(new String[0]), new RootCallback() {
                    @Override
                    public void onResult(boolean isRoot, Context context) {
                        // When root succeeds and the context is Main3Activity, its lists are
                        // refreshed; when root fails, a failure toast is shown.
                        if (isRoot) {
                            if (context instanceof Main3Activity) {
                                Main3Activity activity = (Main3Activity) context;
                                if (activity != null) {
                                    activity.refreshAll();
                                }
                            } else {
                                if (context instanceof ConfigsActivity) {
                                }
                            }

                        }else {
                            LaunchIconUtils.showToastResId(context, R.string.root_command_failed);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();

                if (e.getMessage().contains("Permission denied")) {
                    LaunchIconUtils.showToastResId(context, R.string.need_root_permission);
                } else {
                    LaunchIconUtils.showToast(context, context.getString(R.string.no_root_permission));
                }
            } finally {
                // This finally runs as soon as checkRootAsync returns, and an Activity context is
                // finished here.
                if (context instanceof Activity) {
                    closeRootShell((Activity) context);
                } else {
                    closeRootShell(null);
                }
            }
        }
    }


    //冻结多个应用重载
    public static void freezeApps(Activity activity, ArrayList<String> packageNames) {
        // Unlike the Context overload, this one does no launch-intent or config filtering and
        // shows no toast; packageNames must not be null.
        PackageManager pm = activity.getPackageManager();

        if (packageNames.size() == 0) {
            return;
        }

        if (PermissionHelper.isDeviceOwner(activity)) {

            SharedPreferences.Editor editor = PrefsHelper.getEditor(activity);
            long now = System.currentTimeMillis();

            ComponentName cn = DAReceiver.getAdminComponent(activity);
            for (String packageName : packageNames) {
                try {
                    if (PermissionHelper.getDevicePolicyManager(activity).setApplicationHidden(cn, packageName, true)) {
                        editor.putLong(packageName, now);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LaunchIconUtils.showToastResId(activity, R.string.authority_not_enough);
                }
            }
            // Freeze times are committed once for the whole batch.
            editor.commit();
        } else {
            try {
                ArrayList<String> commands = new ArrayList<>();

                for (String pkg : packageNames) {
                    int settingState = pm.getApplicationEnabledSetting(pkg);
                    if (settingState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER && settingState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        commands.add("pm disable " + pkg);
                    }
                }

                RootChecker rootChecker = new RootChecker(activity);
                // The root result is not acted on, and closeRootShell(null) leaves the activity
                // open.
                rootChecker.checkRootAsync(commands.toArray(new String[0]), new RootCallback() {
                    @Override
                    public void onResult(boolean isRoot, Context context) {}
                });
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                closeRootShell(null);
            }
        }
    }

    //禁用多个
    public static void disableApps(Context context, PackageManager pm, ArrayList<String> targets) {
        // On the device-owner route, each package is hidden and failures are only printed.
        if (targets.size() == 0) {
            return;
        }

        if (PermissionHelper.isDeviceOwner(context)) {

            ComponentName cn = DAReceiver.getAdminComponent(context);
            for (String packageName : targets) {
                try {
                    PermissionHelper.getDevicePolicyManager(context).setApplicationHidden(cn, packageName, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                int settingState;

                // On the root route, one su session receives a pm disable for each package not
                // already disabled, then exit, and the call waits for it to end.
                rootProcess = Runtime.getRuntime().exec("su");
                rootStream = new DataOutputStream(rootProcess.getOutputStream());
                for (String pkg : targets) {
                    settingState = pm.getApplicationEnabledSetting(pkg);
                    if (settingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || settingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        continue;
                    }
                    rootStream.writeBytes("pm disable " + pkg + "\n");
                }
                rootStream.writeBytes("exit\n");
                rootStream.flush();
                rootProcess.waitFor();
            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                closeRootShell(null);
            }

        }
    }


}
