/*
 * Runs when the screen turns on. From the loaded configs it picks apps to freeze and apps whose
 * Bluetooth use should be turned off, leaving out the foreground app and apps with active
 * notifications. It acts on both lists and may then start a background update check. That check is
 * gated on a network connection, the Wi-Fi-only setting, an allowed weekday and one check per day.
 * Callers set context before run.
 */
package com.elmelix.silentlauncher.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.elmelix.silentlauncher.apps.BluetoothAppHelper;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.NetworkUtil;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;
import com.elmelix.silentlauncher.service.NotificationMonitorService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class ScreenOnTask implements Runnable {

	public Context context;
	/**
	 * Created on first need and reused; Handler's no-argument constructor binds it to the Looper
	 * of the thread that calls run, so that thread needs one.
	 */
	private NoNetworkHandler noNetworkHandler;

	@Override
	public void run() {
		if (null == context) {
			Logger.error(LaunchIconUtils.LOG_TAG, "null == context! SCREEN_ON ?");
			return;
		}

		Map<String, ConfigData> configs = ConfigStore.loadConfigs(context);

		PackageManager packageManager = context.getPackageManager();
		final ArrayList<String> needFreeze = new ArrayList<String>();
		final ArrayList<String> needDisBT = new ArrayList<String>();

		final String thisPack = LaunchIconUtils.getForegroundPackage(context);

		for (String pack : configs.keySet()) {
			ConfigData freezeData = configs.get(pack);
			if (null == freezeData || freezeData.isUnFTime) {// 正在跨时段或非跨时段内，不该管
				continue;
			}

			if ((null != thisPack) && (thisPack.equals(pack))) { // 不冻结当前页面的应用
				continue;
			} else if ((null != NotificationMonitorService.activeNotifications) && (NotificationMonitorService.activeNotifications.containsKey(pack))) {
				continue;
			} else {
				if (freezeData.isFreeze && (null != packageManager.getLaunchIntentForPackage(pack))) {
					// A package whose update check found a newer version (versionSame false) stays
					// unfrozen unless it ignores versions.
					if (freezeData.isIgnoreVer || freezeData.versionSame) {
						needFreeze.add(pack);
					}
				}

				// The Bluetooth list depends on neither isFreeze nor a launch intent.
				if (freezeData.isBluetooth) {
					needDisBT.add(pack);
				}
			}
		}

		FreezeManager.disableApps(context, packageManager, needFreeze);
		BluetoothAppHelper.disableBluetooth(context, needDisBT);

		scheduleCheck(context);

	}

	private void scheduleCheck(Context context) {
		// Without a network the user gets a toast through the handler and no check is made.
		if (!NetworkUtil.isConnected(context)) {
			if (null == noNetworkHandler) {
				noNetworkHandler = new NoNetworkHandler();
			}
			noNetworkHandler.context = context;
			noNetworkHandler.sendEmptyMessage(2);
			return;
		}

		// The Wi-Fi-only setting defaults to on, so on mobile data the check is skipped unless the
		// user turned the setting off.
		if (PrefsHelper.getBoolean(context, "cbOnlyWiFi", true) && !NetworkUtil.isWifi(context)) {
			return;
		}

		Calendar now = Calendar.getInstance();
		int week = LaunchIconUtils.toWeekIndex(now.get(
				Calendar.DAY_OF_WEEK));
		// mlWeek is read as a mask of weekdays; the check goes on only when the bit at the index
		// toWeekIndex gives for today is set.
		if (!LaunchIconUtils.isBitSet(PrefsHelper.getInt(context, "mlWeek",
				0), week))
			return;

		// checktime holds the date of the last check (year * 1000 + day of the year), so further
		// screen-ons on the same day start no new check, and the next week's same weekday does.
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		if (today == PrefsHelper.getInt(context, "checktime", 0))
			return;
		PrefsHelper.putInt(context, "checktime", today);

		new Thread(new UpdateCheckTask(context)).start();
	}

	static class NoNetworkHandler extends Handler {

		public Context context;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (null != context) {
					LaunchIconUtils.showToast(context, "当前无网络!");
				}
				break;
			default:
				break;
			}
		}
	}
}
