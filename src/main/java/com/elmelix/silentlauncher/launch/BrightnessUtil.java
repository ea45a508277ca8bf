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
     * @param paramInt ，0--255
     */
    public static void setSystemBrightness(Activity thisActivity,int paramInt, boolean manual) {
        // Writes the system setting, and errors are logged. With manual true, the mode is switched
        // first, so automatic brightness does not replace the value.
        try {
            if (manual)
                setBrightnessModeManual(thisActivity);
            Uri localUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(thisActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, paramInt);
            // Tells observers of the setting that it changed.
            thisActivity.getContentResolver().notifyChange(localUri, null);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setBrightnessModeManual(Activity thisActivity ) {
        try {
            Settings.System.putInt(thisActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setWindowBrightness(Activity baseactivity,int paramInt) {
        try {
            Window localWindow = baseactivity.getWindow();
            WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
            // screenBrightness is a float from 0 to 1, and a negative value follows the system.
            // The int is used as is, so 1 means full brightness, not 1 of 255.
            localLayoutParams.screenBrightness = paramInt;
            baseactivity.getWindow().setAttributes(localLayoutParams);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
