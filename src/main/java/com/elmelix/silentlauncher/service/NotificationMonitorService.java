/*
 * Runs as the notification listener and also hosts the background triggers. Posted and removed
 * notifications update a static per-package count, de-duplicated by key, which ScreenOnTask reads.
 * Screen-on runs ScreenOnTask on the main thread, package-added hands AddFreezeTask to a worker
 * thread, and a repeating alarm broadcasts p.sl.alarm. onCreate sets all of these up and onDestroy
 * takes them down.
 */
package com.elmelix.silentlauncher.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.receivers.AlarmReceiver;
import com.elmelix.silentlauncher.tasks.AddFreezeTask;
import com.elmelix.silentlauncher.tasks.ScreenOnTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 后台服务: tracks the active notifications per package (ScreenOnTask does not freeze an app that
 * has one), runs ScreenOnTask on screen on, AddFreezeTask for a newly installed package when
 * addAppBroadcast is on, and sends the p.sl.alarm broadcast every 3 minutes for AlarmReceiver.
 */
public class NotificationMonitorService extends NotificationListenerService {

    // 包名 -> 正在显示的通知数
    public static Map<String, Integer> activeNotifications = new HashMap<String, Integer>();
    // Keys of the counted notifications, so an update of a shown notification is not counted again.
    private static Set<String> notificationKeys = new HashSet<String>();

    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    private static final long ALARM_INTERVAL = 3 * 60 * 1000;

    /**
     * A single instance serves every screen-on, and its context is set again before each run.
     */
    private final ScreenOnTask screenOnTask = new ScreenOnTask();
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver packageAddedReceiver;
    // AddFreezeTask does file and su work off the main thread; the thread's Looper lets its toasts show.
    private HandlerThread workThread;
    private Handler workHandler;
    private PendingIntent alarmIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        workThread = new HandlerThread("AddFreezeTask");
        // The thread is started before getLooper(), which returns null for a thread that is not
        // alive.
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

        // 亮屏: runs on the main thread, which ScreenOnTask's Handler needs.
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screenOnTask.context = context.getApplicationContext();
                screenOnTask.run();
            }
        };
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // 新安装的应用自动冻结 (an update of an installed app is not a new one)
        packageAddedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!PrefsHelper.getBoolean(context, "addAppBroadcast", false)
                        || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }
                AddFreezeTask task = new AddFreezeTask();
                // The data URI reads package:<name>, so its scheme-specific part is the bare
                // package name.
                task.packageName = intent.getData().getSchemeSpecificPart();
                task.context = context.getApplicationContext();
                // The single worker thread runs new installs one after another, in the order they
                // arrive.
                workHandler.post(task);
            }
        };
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so without this scheme the filter matches none
        // of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, packageFilter);

        // 定时解冻/冻结: AlarmReceiver checks the apps' times on every p.sl.alarm.
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("p.sl.alarm");
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every onCreate,
        // so setRepeating replaces the earlier alarm and cancel finds it.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device. The first broadcast comes one interval after start, then
        // one every 180000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL,
                ALARM_INTERVAL, alarmIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(packageAddedReceiver);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
        workThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Both collections are rebuilt from empty on each connection, then filled by replaying
        // every active notification through onNotificationPosted.
        activeNotifications.clear();
        notificationKeys.clear();
        StatusBarNotification[] notifications = getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification sbn : notifications) {
                onNotificationPosted(sbn);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Set.add returns false for a key already counted. For example, key k1 for package p gives
        // p 1; k1 posted again as an update leaves 1; a new key k2 makes 2.
        if (!notificationKeys.add(sbn.getKey())) {
            return;
        }
        String pkg = sbn.getPackageName();
        Integer count = activeNotifications.get(pkg);
        activeNotifications.put(pkg, count == null ? 1 : count + 1);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (!notificationKeys.remove(sbn.getKey())) {
            return;
        }
        String pkg = sbn.getPackageName();
        Integer count = activeNotifications.get(pkg);
        // Unknown keys return above. A package's last notification removes its entry, so the map
        // never holds a zero count.
        if (count == null || count <= 1) {
            activeNotifications.remove(pkg);
        } else {
            activeNotifications.put(pkg, count - 1);
        }
    }
}
