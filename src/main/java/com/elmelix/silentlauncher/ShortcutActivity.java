package com.elmelix.silentlauncher;

import android.app.Activity;
import android.os.Bundle;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;

/**
 * 桌面快捷方式的入口: "true" 冻结全部已配置的应用, "false" 解冻它们, 其他值是要启动的包名
 * (NfcLauncher 交回时带 "nfcReady", 只剩启动).
 */
public class ShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String value = getIntent().getStringExtra("packageName");
        if ("true".equals(value)) {
            FreezeManager.freezeAllConfigured(this);
        } else if ("false".equals(value)) {
            FreezeManager.unhideAllConfigured(this);
        } else if (getIntent().getBooleanExtra("nfcReady", false)) {
            // NfcLauncher's hand-over: the toggles were applied before NFC was switched
            ConfigData cd = ConfigStore.getConfig(value);
            LaunchIconUtils.launchConfiguredApp(this, value, cd.btnTxt, cd.isFreeze);
        } else {
            LaunchIconUtils.applyLaunchConfig(this, value);
        }
        finish();
    }
}
