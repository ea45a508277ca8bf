/*
 * Answers two device questions. The first is whether an su binary can be found: it probes fixed
 * paths first, then every PATH directory. The second is whether the shortcut badge needs the
 * larger inset, which depends only on RomUtil.
 */
package com.elmelix.silentlauncher.launch;

import java.io.File;

/**
 * 设备相关判断
 */
public class DeviceUtil {

    // The usual places of the su binary on a rooted device.
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"
    };

    /**
     * 是否有root(冻结)权限: an su binary exists on the usual paths or in a directory of PATH, the
     * same lookup Runtime.exec("su") makes.
     */
    public static boolean hasFreezePermission() {
        // The fixed list is probed first, and the first file that exists ends the search.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String dir : pathEnv.split(File.pathSeparator)) {
                // Empty PATH entries, as left by a doubled or trailing separator, are skipped
                // rather than probed.
                if (!dir.isEmpty() && new File(dir, "su").exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 配置角标是否要更大的内边距: MIUI's launcher crops shortcut icons tighter, so the pie is drawn
     * smaller there to stay inside the visible area.
     */
    public static boolean isLargeInsetDevice() {
        return RomUtil.isMiui();
    }
}
