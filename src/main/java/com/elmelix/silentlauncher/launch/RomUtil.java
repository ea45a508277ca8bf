/*
 * Detects which vendor ROM the device runs by reading system properties through the getprop
 * command. The first call to isRom works out a name and caches it in a static field; every later
 * call only compares against that cached name.
 */
package com.elmelix.silentlauncher.launch;

import android.os.Build;
import android.text.TextUtils;

import com.elmelix.silentlauncher.launch.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 检测手机rom类型工具类
 */
public class RomUtil {

    /**
     * romName is the cached detected name. romProp holds the version string that identified it, or
     * Build.DISPLAY, or unknown.
     */
    private static String romName, romProp;

    public static String getSystemProperty(String key) {
        BufferedReader reader = null;
        String prop = null;
        try {
            // Runs getprop as a separate process and takes the first line of its output. An unset
            // property yields an empty or null result, which callers treat alike through
            // TextUtils.isEmpty.
            java.lang.Process process = Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            try {
                prop = reader.readLine();
            } finally {
                process.destroy();
                reader.close();
            }
        } catch (IOException ex) {
            Logger.logException("Rom", "Unable to read prop " + key, ex);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return prop;
    }

    /**
     * 判断手机是否为MIUI系统
     *
     * @return
     */
    public static boolean isMiui() {
        return isRom("MIUI");
    }

    /**
     * 判断手机是否为romName系统
     *
     * @return
     */
    public static boolean isRom(String romName) {
        if (RomUtil.romName != null) {
            return RomUtil.romName.equals(romName);
        }
        // Properties are tried in a fixed order and the first non-empty one decides, so later
        // checks run only when all earlier ones are empty.
        if (!TextUtils.isEmpty(romProp = getSystemProperty("ro.miui.ui.version.name"))) {
            RomUtil.romName = "MIUI"; //小米
        } else if (!TextUtils.isEmpty(romProp = getSystemProperty("ro.build.version.emui"))) {
            RomUtil.romName = "EMUI"; //华为
        } else if (!TextUtils.isEmpty(romProp = getSystemProperty("ro.build.version.opporom"))) {
            RomUtil.romName = "OPPO"; //欧珀
        } else if (!TextUtils.isEmpty(romProp = getSystemProperty("ro.vivo.os.version"))) {
            RomUtil.romName = "VIVO";
        } else if (!TextUtils.isEmpty(romProp = getSystemProperty("ro.smartisan.version"))) {
            RomUtil.romName = "SMARTISAN"; //锤子
        } else {
            romProp = Build.DISPLAY;
            if (romProp.toUpperCase().contains("FLYME")) {
                RomUtil.romName = "FLYME"; //魅族
            } else {
                romProp = "unknown";
                // Unrecognised devices get the upper-cased manufacturer as their name. The final
                // equals is case-sensitive, so callers must pass upper-case names to get a match.
                RomUtil.romName = Build.MANUFACTURER.toUpperCase();
            }
        }
        return RomUtil.romName.equals(romName);
    }
}
