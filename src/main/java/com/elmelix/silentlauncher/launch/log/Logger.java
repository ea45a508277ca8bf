/*
 * Thin gate over android.util.Log. Error output always goes through; debug, info and verbose
 * output depend on a static flag that setEnabled sets and also stores as testLog.
 */
package com.elmelix.silentlauncher.launch.log;

import android.content.Context;
import android.util.Log;

import com.elmelix.silentlauncher.launch.PrefsHelper;

/**
 * 日志: only written while the testLog setting is on; errors are always written.
 */
public class Logger {

    /**
     * Starts false in every process until setEnabled is called.
     */
    private static boolean enabled = false;

    // 开关日志, and keeps the choice in the testLog setting.
    public static void setEnabled(Context context, boolean on) {
        enabled = on;
        PrefsHelper.putBoolean(context, "testLog", on);
    }

    public static void error(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.e(tag, String.valueOf(msg));
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }
}
