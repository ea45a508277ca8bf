package com.elmelix.silentlauncher;

import android.app.Application;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;

/**
 * 进程启动时读取应用配置: 快捷方式、广播和服务都可能冷启动进程.
 */
public class SilentApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigStore.loadConfigs(this);
        Logger.setEnabled(this, PrefsHelper.getBoolean(this, "testLog", false));
    }
}
