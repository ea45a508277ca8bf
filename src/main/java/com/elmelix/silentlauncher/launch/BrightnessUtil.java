/*
 * Sets screen brightness either system-wide, by writing the global brightness setting, or for one
 * activity's window only. All three methods catch and print any exception, so a write refused for
 * lack of permission fails silently.
 */
package com.elmelix.silentlauncher.launch;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/**
 * 设置屏幕亮度辅助类
 */
public class BrightnessUtil {

    /**
     * 设置当前屏幕亮度值，0--255，并使之生效
     *
     * @param brightness ，0--255
     */
    public static void setSystemBrightness(Activity activity,int brightness, boolean manual) {
        try {
            if (manual)
                setBrightnessModeManual(activity);
            Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            // Notifies observers of the brightness setting so that listeners see the new value.
            activity.getContentResolver().notifyChange(brightnessUri, null);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setBrightnessModeManual(Activity activity ) {
        try {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setWindowBrightness(Activity activity,int brightness) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Only this window's attributes change; the system setting is untouched.
            layoutParams.screenBrightness = brightness;
            activity.getWindow().setAttributes(layoutParams);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
