/*
 * Checks frozen, version-tracked apps for newer releases. For each app it fetches a web page
 * addressed by the updateUrl setting plus the package name, reads a version from the page's first
 * lines and compares it with the stored version. If they differ, the app is unhidden and its
 * installed version read again, and apps still behind are named in an optional notification. The
 * time of the check is stored under lastCheck, and the config store is saved at the end, which
 * keeps the version fields set here.
 */
package com.elmelix.silentlauncher.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.apps.NotificationHelper;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.PrefsHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class UpdateCheckTask implements Runnable {

	public Context context;

	public UpdateCheckTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		if (null == this.context) {
            return;
        }
        Map<String, ConfigData> configDatas = ConfigStore.getAll();
        if (null == configDatas) {
            return;
        }

        ArrayList<ConfigData> dataPacks = new ArrayList<ConfigData>();

        for (String packageName : configDatas.keySet()) {
            ConfigData freezeData = configDatas.get(packageName);
            if (null == freezeData) {
            	continue;
            }
            if (freezeData.isFreeze && !freezeData.isIgnoreVer) {
                dataPacks.add(freezeData);
            }
        }

        if (dataPacks.size() == 0) return; // nothing to do here

        PackageManager packageManager = this.context.getPackageManager();
        String updatedApps = "";
		// Configs are taken from the end of the list. The finally block removes each one, so the
		// continue for a page without the marker still moves on and closes the reader.
		while (dataPacks.size() > 0) {
			final ConfigData config = dataPacks.get(dataPacks.size() - 1);
			
			if (null == config) {
				dataPacks.remove(dataPacks.size() - 1);
				continue;
			}
			
			BufferedReader in = null;
			try {

				String suffix = "(" + config.packName + ") - ";
				URL url = new URL(PrefsHelper.getString(this.context, "updateUrl", "https://www.coolapk.com/apk/") + config.packName);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 3000 ms; a timeout throws and the package
				// is skipped.
				urlConnection.setConnectTimeout(3000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setReadTimeout(3000);

				InputStream ips = urlConnection.getInputStream();
				in = new BufferedReader(new InputStreamReader(ips));

				StringBuilder sb = new StringBuilder();
				String line;
				int lines = 0;
				// At most five lines are joined, with no separators, before the marker is searched
				// for.
				while ((line = in.readLine()) != null && lines < 5) {
					sb.append(line);
					lines++;
				}
				line = sb.toString();
				// A page without the "(package) - " marker has no version for this package.
				if (!line.contains(suffix)) {
					continue;
				}
				// newVer runs from just after the marker to 19 characters before the end of the
				// joined text. Bad indices throw, and the package is skipped.
				String newVer = line.substring(
						line.indexOf(suffix) + suffix.length(),
						line.length() - 19);
				if (!config.version.equals(newVer)) {
					config.versionSame = false;
					config.versionNew = newVer;
					FreezeManager.unhideApp(this.context, config.packName);

					// If the unhidden app has a launch intent, its installed versionName is read
					// again. An app already updated since the last check then ends with
					// versionSame true and is not reported.
					if ((null != packageManager
							.getLaunchIntentForPackage(config.packName))) {
						config.version = packageManager
								.getPackageInfo(config.packName,
										PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
						config.versionSame = config.version.equals(newVer);
					}
					// Only apps whose installed version still differs from the page are listed,
					// each followed by a comma.
					if (!config.versionSame)
						updatedApps += config.appOrgName + ",";
				} else {
					config.versionSame = true;
					config.versionNew = newVer;
				}
				if (config.versionSame) {
					config.version = newVer;
					config.versionNew = newVer;
				}

			} catch (Exception e) {
				// skip this package when the request or the page parsing fails
			} finally {
				dataPacks.remove(config);
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		Calendar thisMoment = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so hour 8,
		// minute 5 and second 3 are stored as 8:5:3.
		int month = thisMoment.get(Calendar.MONTH) + 1;
		int day = thisMoment.get(Calendar.DATE);
		int hour = thisMoment.get(Calendar.HOUR_OF_DAY);
		int minute = thisMoment.get(Calendar.MINUTE);
		int second = thisMoment.get(Calendar.SECOND);
		String thisMomentStr = (month) + "月" + (day) + "日" + hour + ":" + minute
				+ ":" + second;
		PrefsHelper.putString(this.context, "lastCheck", thisMomentStr);

		// The notification setting defaults to on; nothing is shown when no app is behind.
		if (PrefsHelper.getBoolean(this.context, "swNotification", true)) {
			if (!updatedApps.isEmpty()) {
				// inform user updatedApps via this.context
				NotificationHelper notificationHelper = NotificationHelper.getInstance();
				Bitmap largeIcon = BitmapFactory.decodeResource(
						this.context.getResources(), R.drawable.ic_launcher);
				String message = updatedApps;
				// updatedApps always ends with a comma. Above 9 characters the first 8 are kept plus
				// "..."; otherwise the comma is dropped, so "Maps," becomes "Maps...".
				if (message.length() > 9)
					message = message.substring(0, 8) + "...";
				else
					message = message.substring(0, message.length() - 1) + "...";
				message += "冻结中的应用有更新!";
				notificationHelper.showNotification(message, largeIcon, context);
			}
		}
		// The save runs whether or not any request succeeded.
		ConfigStore.save(this.context);
	}
}
