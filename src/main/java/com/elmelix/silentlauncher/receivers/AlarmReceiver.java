/*
 * Runs on the "p.sl.alarm" broadcast and compares every stored config's start and end times of day
 * with the local clock. Apps whose start time is due are gathered for unhiding, those whose end
 * time is due for freezing, and each non-empty batch goes to FreezeManager in one call.
 */
package com.elmelix.silentlauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals("p.sl.alarm")) {
			ArrayList<String> unfreeze = new ArrayList<String>();
			ArrayList<String> freeze = new ArrayList<String>();
			
			Set<Map.Entry<String, ConfigData>> entrySet = ConfigStore.getAll().entrySet();
			// Hour and minute come from the default time zone, and only these two fields are
			// compared, so the date plays no part.
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			
			// An app is due when its scheduled time is within 3 minutes of now
			for (Map.Entry<String, ConfigData> entry : entrySet) {
				ConfigData value = entry.getValue();
				boolean isUnFTime = value.isUnFTime;
				if (isUnFTime && value.tpStartTime != null && !value.tpStartTime.isEmpty()) {
					Date startDate = LaunchIconUtils.parseTimeOfDay(value.tpStartTime);
					if (startDate != null) {
						// Hours must match exactly: start 10:05 matches at 10:07 (difference 2)
						// but not at 10:08 (difference 3), and 10:59 never matches at 11:00.
						if (startDate.getHours() == hour) {
							if (Math.abs(min - startDate.getMinutes()) < 3) {
								unfreeze.add(value.packName);
							}
						}
					}
				}
				
				// This check is independent of the start check, so one app can land in both lists.
				if (value.isUnFTime2 && value.tpEndTime != null && !value.tpEndTime.isEmpty()) {
					Date endDate = LaunchIconUtils.parseTimeOfDay(value.tpEndTime);
					if (endDate != null) {
						if (endDate.getHours() == hour) {
							if (Math.abs(min - endDate.getMinutes()) < 3) {
								freeze.add(value.packName);
							}
						}
					}
				}
			}
			
			if (!unfreeze.isEmpty()) {
				FreezeManager.unhideApps(context, unfreeze);
				Log.i(LaunchIconUtils.LOG_TAG, "自动解冻了app");
			}

			// Freezing runs after unhiding, so an app due in both ends up frozen.
			if (!freeze.isEmpty()) {
				FreezeManager.freezeApps(context, freeze);
				Log.i(LaunchIconUtils.LOG_TAG, "自动冻结了app~~~~~");
			}
			
		}
	}

}
