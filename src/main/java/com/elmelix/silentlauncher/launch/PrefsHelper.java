/*
 * Gives one way into a single private SharedPreferences file. Every getter reads it with the
 * caller's default, and every setter opens a fresh editor and commits one value at once.
 */
package com.elmelix.silentlauncher.launch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置存储: 所有设置都在同一个 "settings" 文件里(冻结时间也按包名存在这里)。
 * Writes use commit(), so a read on another thread right after a write sees the new value.
 */
public class PrefsHelper {

    /**
     * Renaming this file would leave all stored settings and freeze times behind in the old file.
     */
    private static final String PREFS_NAME = "settings";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Use this for several values in one commit, or for types that have no setter here, such as
     * the long freeze times.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    /**
     * Freeze times are read through this method, keyed by package name.
     */
    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).commit();
    }

    // A null value removes the key (SharedPreferences.Editor.putString does that).
    public static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).commit();
    }
}
