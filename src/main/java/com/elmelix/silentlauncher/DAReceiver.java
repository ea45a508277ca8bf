package com.elmelix.silentlauncher;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * 设备管理器: the admin component used for setApplicationHidden as device owner.
 */
public class DAReceiver extends DeviceAdminReceiver {

    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), DAReceiver.class);
    }
}
