/*
 * Marks one installed, launchable package as frozen. It reads the app's icon and label, sets
 * isFreeze on the app's stored config (creating one with the label as both names if none exists),
 * saves the store, creates a shortcut with the icon and then freezes the app. Callers set
 * packageName and context before run. The context is cleared at the end, so a second run of the
 * same instance returns early.
 */
package com.elmelix.silentlauncher.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.apps.ShortcutCreator;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class AddFreezeTask implements Runnable {

	public String packageName;
	public Context context;

	@Override
	public void run() {
		if (null == context) {
			return;
		}
		PackageManager pm = context.getPackageManager();
		Drawable icon = null;
		Bitmap iconBitmap = null;
		String label = null;
		// An empty package name does nothing at all.
		if (!packageName.isEmpty()) {
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(
						packageName, PackageManager.GET_META_DATA);
				if (null == appInfo) {
					return;
				}
				icon = appInfo.loadIcon(pm);
				// Any other drawable than a BitmapDrawable (e.g. an adaptive icon) is drawn into a bitmap.
				iconBitmap = LaunchIconUtils.drawableToBitmap(icon);
				if (icon == null || iconBitmap == null) {
					return;
				}
				// Apps with no launch intent are skipped before any config is written.
				if (pm.getLaunchIntentForPackage(packageName) == null) {
					return;
				}
				label = pm.getApplicationLabel(appInfo).toString();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				// If the lookup fails, work goes on with this label and with no icon bitmap.
				label = "App";
			}
			try {
				Map<String, ConfigData> datas = ConfigStore.readConfigs(context);
				ConfigData data = datas.get(packageName);
				if (null == data) {
					data = new ConfigData();
					data.packName = packageName;
					data.appOrgName = label;
					data.appName = label;
				}

				data.isFreeze = true;
				ConfigStore.putConfig( packageName, data);
				ConfigStore.save(context);

				ShortcutCreator.createShortcut(context, label, packageName, iconBitmap, data.isFreeze);
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
			// Runs even if reading or saving the configs threw.
			FreezeManager.freezeApp(context, packageName, false);

			context = null;
		}

	}
}
