/*
 * Refreshes frozen apps while a loading dialog is shown. For each frozen package that tracks
 * versions, it unhides the app and, if the app is launchable, records the installed versionName
 * and marks it up to date. It then freezes again every frozen package that has a launch intent,
 * asks the handler to dismiss the loading dialog and saves the config store, which keeps the
 * version fields set here.
 */
package com.elmelix.silentlauncher.tasks;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.LoadingDialog;
import com.elmelix.silentlauncher.launch.log.Logger;

import java.util.ArrayList;
import java.util.Map;

public class FreezeRefreshTask implements Runnable {

	private Activity activity;
	private RefreshHandler refreshHandler;

	/**
	 * Handler's no-argument constructor binds it to the Looper of the constructing thread, so this
	 * constructor needs a thread with one. The dismiss message is then handled on that thread even
	 * when run executes on a worker thread.
	 */
	public FreezeRefreshTask(Activity activity) {
		this.activity = activity;
		refreshHandler = new RefreshHandler();
	}

	@Override
	public void run() {
		if (null == activity) {
			Logger.error(LaunchIconUtils.LOG_TAG, "null == context! ");
			return;
		}
		Map<String, ConfigData> configDatas = ConfigStore.getAll();
		if (null == configDatas)
			return;
		ArrayList<String> dataPacks = new ArrayList<String>();

		for (String packageName : configDatas.keySet()) {
			ConfigData freezeData = configDatas.get(packageName);
			if (null == freezeData) {
				continue;
			}
			if (freezeData.isFreeze && !freezeData.isIgnoreVer) {
				dataPacks.add(packageName);
			}
		}
		if (dataPacks.size() != 0) {
			PackageManager packageManager = activity.getPackageManager();

			// Packages are taken from the end of the list. The finally block removes the package
			// in every case, including the continue below and a thrown exception, so each pass
			// shrinks the list by one.
			while (dataPacks.size() > 0) {
				String pack = dataPacks.get(dataPacks.size() - 1);
				try {
					ConfigData config = null;
					if (null == (config = ConfigStore.getConfig(pack))) {// 垃圾数据，删除之
						continue;
					}
					FreezeManager.unhideApp(activity, pack);

					if (packageManager.getLaunchIntentForPackage(pack) != null) {
						config.version = packageManager.getPackageInfo(pack, PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
						config.versionSame = true;
					}
				} catch (Exception e) {
					dataPacks.remove(pack);
				} finally {
					dataPacks.remove(pack);
				}
			}
		}
    	
     	try {
			ArrayList<String> freezePacks = new ArrayList<String>();

			PackageManager pm = activity.getPackageManager();
			for (String packageName : configDatas.keySet()) {
				ConfigData freezeData = configDatas.get(packageName);
				if (null == freezeData) {
					continue;
				}
				// This check runs after the unhide step above, so a package unhidden there that
				// now has a launch intent is frozen again here.
				if (freezeData.isFreeze && (null != pm.getLaunchIntentForPackage(packageName))) {
					freezePacks.add(packageName);
				}
			}
			if (freezePacks.size() != 0) {
				// 冻结
				FreezeManager.freezeApps(activity, freezePacks);
			}
			refreshHandler.sendEmptyMessage(2);
     		ConfigStore.save(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				LoadingDialog.dismissLoading();
				break;
			default:
				break;
			}
		}
	}
}
