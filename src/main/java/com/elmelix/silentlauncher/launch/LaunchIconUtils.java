/*
 * Static helpers that build icon bitmaps and apply a stored per-app launch configuration before
 * starting that app. The icon side expands groups into 2x2 grids, draws pie and lettered-badge
 * images from an app's ConfigData flags, and produces grayscale and badge-overlay variants. It
 * also caches app icons as PNG files named after the package under the external files icons/
 * directory: cacheAppIcon and saveIconPng write a file only when it is absent, deleteIconPng
 * removes it, and listIconNames reads the names back. The launch side reads ConfigData from
 * ConfigStore, applies volume (with a delayed reset), brightness, Bluetooth and Wi-Fi, then either
 * hands off to NfcLauncher or calls launchConfiguredApp. Mutable static state is shared by every
 * caller: iconWidth/iconHeight size several drawings, and createBadgeIcon rewrites the last entry
 * of labels.
 */
package com.elmelix.silentlauncher.launch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ParseException;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.apps.BluetoothAppHelper;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.apps.WifiControl;
import com.elmelix.silentlauncher.data.AppInfo;
import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.log.Logger;
import com.elmelix.silentlauncher.tasks.VolumeResetTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LaunchIconUtils {

  /**
   * Tag passed to Logger when toGrayscaleBitmap fails.
   */
  public static String LOG_TAG = "PANG.LOG";
  /**
   * Public and mutable; composeIconGrid sizes its output from these, createColorPieIcon centres
   * its pie rectangle with them, and the two overlay methods scale the badge relative to
   * iconWidth, so changing them changes all four.
   */
  public static int iconWidth = 144;
  public static int iconHeight = 144;


  /**
   * Create a 2x2 grid icon from the icons of the given AppInfo items.
   * Groups are expanded one level into their children.
   *
   * @param appInfoList list of AppInfo objects (icons may be null)
   * @return Bitmap the created grid bitmap
   */
  public static Bitmap composeIconGrid(ArrayList<AppInfo> appInfoList) {
    // Collect all items, expanding groups into their children
    ArrayList<AppInfo> iconBitmaps = new ArrayList<>();
    // Expansion is one level only: a child that itself has children is added as-is and drawn with
    // its own icon.
    for (AppInfo item : appInfoList) {
      if (item.hasChildren()) {
        iconBitmaps.addAll(item.getChildren());
      } else {
        iconBitmaps.add(item);
      }
    }
    // The grid is always iconWidth x iconHeight (144x144 by default), whatever the source icon
    // sizes.
    Bitmap resultBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawColor(Color.parseColor("#66C2C2C2"));

    // Total grid size is 2x2
    final int totalGridSize = 2;
    // With the default width each cell is 144 / 2 = 72 pixels square.
    int singleIconSize = iconWidth / totalGridSize;

    // Only draw the first 4 icons if there are more than 4
    int numberOfIconsToDraw = Math.min(iconBitmaps.size(), totalGridSize * totalGridSize);

    // Entries that are null, or whose getIcon() is null, still use up a slot, so their cell stays
    // blank rather than being filled by the next icon.
    for (int i = 0; i < numberOfIconsToDraw; i++) {
      AppInfo appInfo = iconBitmaps.get(i);
      if (appInfo != null) {
        Bitmap icon = appInfo.getIcon();
        if (icon != null) {
          // Width and height are scaled separately, so a non-square icon is stretched to fill the
          // 72x72 cell.
          float scaleX = (float) singleIconSize / icon.getWidth();
          float scaleY = (float) singleIconSize / icon.getHeight();

          // Create matrix for scaling
          Matrix matrix = new Matrix();
          matrix.postScale(scaleX, scaleY);

          // Create scaled bitmap
          Bitmap scaledIcon = Bitmap.createBitmap(
                  icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true
          );

          // Slots fill row by row: index 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
          int col = i % totalGridSize;
          int row = i / totalGridSize;
          // Operator precedence makes this col * size + 2: with 72-pixel cells, column 0 starts at
          // x 0 and column 1 at x 74; every row, including row 0, gets the 2-pixel offset, so rows
          // start at y 2 and y 74.
          int left = col == 0 ? 0 : col * singleIconSize+2;
          int top = row * singleIconSize+2;
          canvas.drawBitmap(scaledIcon, left, top, null);
        }
      }
    }
    return resultBitmap;
  }


  /**
   * Returns the external files directory for the given path, creating it if missing
   */
  public static String getIconDirectory(Context context, String path) {
    // The directory is resolved under the app-specific external files area; mkdirs creates any
    // missing parent directories as well.
    String result = context.getExternalFilesDir(path).getAbsolutePath();
    File file = new File(result);
    if (!file.exists()) {
      file.mkdirs();
    }
    return result;
  }

  /**
   * Returns "" when the package is not installed; GET_UNINSTALLED_PACKAGES also lets it find
   * packages that were uninstalled but still have data kept.
   */
  public static String getAppVersionName(Context context, String packageName) {
    String versionName = "";
    PackageManager packageManager = context.getApplicationContext().getPackageManager();
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionName;
  }


  /**
   * Only the first 100 running services reported by ActivityManager are checked, and the class
   * name must match exactly, including the package prefix.
   */
  public static boolean isServiceRunning(Context context, String serviceClassName) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
    if (services.size() == 0) {
      return false;
    } else {
      boolean serviceRunning = false;
      for (int index = 0; index < services.size(); index++) {
        if (services.get(index).service.getClassName().equals(serviceClassName)) {
          serviceRunning = true;
          break;
        }
      }
      return serviceRunning;
    }
  }


  /**
   * An unknown package counts as not a system app; only the FLAG_SYSTEM bit is tested, so updated
   * system apps also count as system apps.
   */
  public static boolean isSystemApp(Context context, String packageName) {
    try {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
      if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
        return true;
      }
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return false;
  }

  public static void showToast(Context context, String toast) {
    Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
  }

  /**
   * Returns 1 if NFC is enabled, otherwise 2
   */
  public static int getNfcState(Context context) {
    if (context == null) {
      return 2;
    }
    NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
    if (nfcManager == null) {
      return 2;
    }
    NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
      return 1;
    } else {
      return 2;
    }
  }

  /**
   * 获取缓存的icon文件名列表（不带后缀名）
   */
  public static ArrayList<String> listIconNames(Context context) {
    // Names are cut at the last dot only, so a cached file "com.example.app.png" yields
    // "com.example.app" with the package's own dots kept.
    ArrayList<String> iconNames = new ArrayList<String>();
    File iconDir = new File(getIconDirectory(context, "icons/"));
    File[] iconFiles = iconDir.listFiles();
    if (iconFiles != null) {
      for (int i = 0; i < iconFiles.length; i++) {
        String fullName = iconFiles[i].getName();
        iconNames.add(fullName.substring(0, fullName.lastIndexOf(".")));
      }
    }
    return iconNames;
  }

  //彩色扇形表示颜色
  public static Bitmap createColorPieIcon(String packageName) {
    // Returns null when the package has no stored config or none of its flags are set, so callers
    // must handle a missing pie.
    ConfigData configData = ConfigStore.getConfig(packageName);
    if (configData == null) {
      return null;
    }

    ArrayList<String> colors = new ArrayList<String>();
    // Each set flag adds the colour at the same index, so slice order follows the flag order in
    // getConfigFlags.
    boolean[] config = getConfigFlags(configData);
    for (int i = 0; i < config.length; i++) {
      if (config[i]) {
        colors.add(colorHexes[i]);
      }
    }
    if (colors.size() == 0) {
      return null;
    }
    // The bitmap is a fixed 100x100, independent of iconWidth.
    int iconSize = 100;
    Bitmap coloredIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
    coloredIcon.setHasAlpha(true);
    Canvas canvas = new Canvas(coloredIcon);
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    Paint paint = new Paint();
    paint.setDither(true);
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(0);
    paint.setStyle(Paint.Style.FILL);
    int arcCount = colors.size();
    // 360 / arcCount is integer division done before widening to float: 3 flags give 120 degrees
    // each, 7 give 51 (357 degrees drawn in total).
    float arcAngle = 360 / arcCount;
    float startAngle = 0;
    // DeviceUtil.isLargeInsetDevice() decides how far the pie is pulled in from the bottom-right
    // edge.
    int inset = DeviceUtil.isLargeInsetDevice() ? 10 : 8;
    // With defaults, left and top are (144 - 100) / 2 = 22 and right and bottom are 100 - 8 = 92
    // (or 90 with the larger inset), so the pie is a 70-pixel circle inside the 100-pixel canvas.
    final RectF rectF = new RectF(((iconWidth - iconSize) / 2), (iconHeight - iconSize) / 2, iconSize - inset,
      iconSize - inset);
    for (int i = 0; i < colors.size(); i++) {
      paint.setColor(Color.parseColor(colors.get(i)));
      // useCenter true draws closed wedges to the centre rather than open arcs, which is what
      // makes the slices a pie.
      canvas.drawArc(rectF, startAngle, arcAngle, true, paint);
      startAngle += arcAngle;
    }
    return coloredIcon;
  }

  public static String getForegroundPackage(Context context) {
    UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    long ts = System.currentTimeMillis();
    // Only apps used in the last 10 seconds are considered; with no usage in that window the
    // method returns null.
    List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 10000, ts);
    if (usageStats == null || usageStats.isEmpty()) return null;
    // Starting from the last element and keeping any entry with a later getLastTimeUsed() leaves
    // the most recently used package; ties keep the earlier choice.
    UsageStats recentStats = usageStats.get(usageStats.size() - 1);
    // The list is not ordered by time, so the most recently used entry is looked for.
    for (UsageStats stats : usageStats) {
      if (stats.getLastTimeUsed() > recentStats.getLastTimeUsed()) recentStats = stats;
    }
    if (recentStats != null) {
      return recentStats.getPackageName();
    }
    return null;
  }

  public static Bitmap loadBitmapFile(String file) {
    return BitmapFactory.decodeFile(file);
  }

  public static void showToastResId(Context context, int resId) {
    Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
  }

  /**
   * 获取应用icon bitmap, 如果没有返回null
   */
  public static Bitmap getAppIconBitmap(PackageManager pm, String packageName) {
    try {
      Drawable drawable = null;
      ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      if (appInfo == null) {
        return null;
      }
      // loadIcon can return a non-bitmap drawable such as an adaptive icon; drawableToBitmap
      // handles both kinds.
      drawable = appInfo.loadIcon(pm);
      if (drawable == null) {
        return null;
      } else {
        return LaunchIconUtils.drawableToBitmap(drawable);
      }
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  //drawable to bitmap
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap = null;
    try {
      // A BitmapDrawable hands back its own bitmap directly. Any other drawable type fails the
      // cast, and the catch block renders it onto a new ARGB_8888 bitmap at its intrinsic size.
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } catch (Exception ex) {
      int w = drawable.getIntrinsicWidth();
      int h = drawable.getIntrinsicHeight();
      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // setBounds is required before draw; without it the drawable has empty bounds and draws
      // nothing.
      drawable.setBounds(0, 0, w, h);
      drawable.draw(canvas);
    }
    return bitmap;
  }


  public static Bitmap getDefaultIconBitmap(Context context) {
    // Relies on ic_android being a bitmap resource; a vector or other drawable would fail this
    // cast.
    Drawable drawable = context.getDrawable(R.drawable.ic_android);
    return ((BitmapDrawable) drawable).getBitmap();
  }

  /**
   * Fixed order: freeze, music, Bluetooth, Wi-Fi, light, button text, NFC. Index i picks
   * colorHexes[i] and labels[i], so these three arrays must stay aligned. Wi-Fi and NFC are ints
   * where any non-zero mode counts as set.
   */
  private static boolean[] getConfigFlags(ConfigData configData) {
    return new boolean[]{configData.isFreeze, configData.isMusic, configData.isBluetooth, configData.isWifi != 0, configData.isLight, configData.btnTxt != null, configData.isNfc != 0};
  }

  /**
   * Has 8 entries while getConfigFlags yields 7, so the last colour and label are reached only
   * through createBadgeIcon's whitelist branch.
   */
  private static String[] colorHexes = new String[]{"#353940", "#08c299", "#0074e4", "#f97272", "#ffc045", "#ab2dff", "#508a88", "#78a355"};
  /**
   * The last entry is overwritten by createBadgeIcon with the whitelist count and keeps that value
   * for later calls.
   */
  private static String[] labels = new String[]{"F", "M", "B", "W", "L", "S", "N", "X"};

  public static Bitmap createBadgeIcon(String packageName, boolean inWhiteList, int whiteCount) {
    ConfigData configData = ConfigStore.getConfig(packageName);
    if (configData == null) {
      return null;
    }
    int badgeCount = 0;
    boolean[] config;
    // This local 50 shadows the static iconWidth: each badge is a 50-pixel circle and the bitmap
    // is 50 high.
    int iconWidth = 50;
    if (!inWhiteList) {
      config = getConfigFlags(configData);
      for (int i = 0; i < config.length; i++) {
        if (config[i]) {
          badgeCount++;
        }
      }
    } else {
      // A whitelisted app shows a single badge in slot 7 whose text is whiteCount, ignoring its
      // config flags. The config must still exist, since a null config returned earlier.
      badgeCount = 1;
      config = new boolean[8];
      config[7] = true;
      LaunchIconUtils.labels[7] = String.valueOf(whiteCount);
    }

    if (badgeCount == 0) {
      return null;
    }

    // Width is 50 per badge, so 3 badges give a 150x50 bitmap.
    Bitmap coloredIcon = Bitmap.createBitmap(iconWidth * badgeCount, iconWidth, Bitmap.Config.ARGB_8888);
    coloredIcon.setHasAlpha(true);
    Canvas canvas = new Canvas(coloredIcon);
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    Paint paint = new Paint();
    paint.setDither(true);
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(2);
    paint.setStyle(Paint.Style.FILL);
    // Circles overlap by 10 pixels each. For 3 badges left is 20 and the centres come out at 45,
    // 85 and 125, so the last circle ends at 150, the right edge, and 20 pixels stay empty on the
    // left.
    int left = (badgeCount - 1) * 10;

    int j = 0;
    for (int i = 0; i < config.length; i++) {
      if (config[i]) {
        paint.setColor(Color.parseColor(colorHexes[i]));
        int center = (j * 2 + 1) * (iconWidth / 2) - (j * 10) + left;
        canvas.drawCircle(center, (float) iconWidth / 2, (float) iconWidth / 2, paint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(26);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect textRect = new Rect();
        textPaint.getTextBounds(LaunchIconUtils.labels[i], 0, LaunchIconUtils.labels[i].length(), textRect);
        // The label is centred horizontally from its measured bounds; the y value of 35 is a fixed
        // text baseline inside the 50-pixel circle.
        canvas.drawText(LaunchIconUtils.labels[i], center - (textRect.width() / 2), 35, textPaint);
        j++;
      }
    }
    return coloredIcon;
  }

  public static int scaleDensityToPx(Context context, float dp) {
    // Divides by 3 after applying density, so on a density-3.0 screen the result equals the input:
    // 60 becomes 60 pixels, while on density 2.0 it becomes 40.
    return (int) (dp * (context.getResources().getDisplayMetrics().density) / 3);
  }

  public static Bitmap getItemBitmap(AppInfo info) {
    return info.getIcon();
  }

  /**
   * 缩放到适应容器大小
   */
  public static Bitmap scaleBitmapToFit(Bitmap src, int maxWidth, int maxHeight) {
    int currentWidth = src.getWidth();
    int currentHeight = src.getHeight();
    if (currentWidth <= maxWidth && currentHeight <= maxHeight) {
      return src;
    }

    float widthScale = (float) maxWidth / currentWidth;
    float heightScale = (float) maxHeight / currentHeight;
    Matrix matrix = new Matrix();
    matrix.postScale(widthScale, heightScale);
    return Bitmap.createBitmap(src, 0, 0, currentWidth, currentHeight, matrix, true);
  }

  public static Bitmap overlayBadge(Context context, Bitmap src, Bitmap badge) {
    if (context == null) return null;
    // Missing inputs give the app's launcher mipmap instead of null; this cast requires that
    // mipmap to decode as a bitmap drawable.
    if (src == null || badge == null) {
      // fallback icon resource
      return ((BitmapDrawable) context.getDrawable(R.mipmap.ic_launcher)).getBitmap();
    }
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();
    int badgeWidth = badge.getWidth();
    int badgeHeight = badge.getHeight();


    Bitmap bitmapWithOverlay = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmapWithOverlay);
    // 先绘制原图
    canvas.drawBitmap(src, 0, 0, null);
    Rect srcRect = new Rect(0, 0, badgeWidth, badgeHeight);
    // The badge's target size is 60/144 of the source width before density scaling: a 144-pixel
    // source with density 3.0 gets a 60x60 badge in the bottom-right corner.
    int dstWidth = srcWidth * 60 / iconWidth;
    int scaledBadgeSize = scaleDensityToPx(context, dstWidth);
    Rect dstRect = new Rect(srcWidth - scaledBadgeSize, srcHeight - scaledBadgeSize, srcWidth, srcHeight);
    // The whole badge bitmap is scaled into dstRect, so a wide multi-badge strip from
    // createBadgeIcon is squeezed into a square.
    canvas.drawBitmap(badge, srcRect, dstRect, null);
    canvas.save();
    canvas.restore();
    return bitmapWithOverlay;
  }

  /**
   * 原icon不存在返回默认icon
   */
  public static Bitmap overlayAppIconBadge(Context context, String strPath, Bitmap badge) {
    if (context == null) return null;
    Bitmap appIcon = getAppIconBitmap(context.getPackageManager(), strPath);
    if (appIcon == null || badge == null) {
      // fallback icon resource
      return appIcon != null ? appIcon : ((BitmapDrawable) context.getDrawable(R.mipmap.ic_launcher)).getBitmap();
    }
    int srcWidth = appIcon.getWidth();
    int srcHeight = appIcon.getHeight();
    int badgeWidth = badge.getWidth();
    int badgeHeight = badge.getHeight();


    Bitmap bitmapWithOverlay = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmapWithOverlay);
    // 先绘制原图
    canvas.drawBitmap(appIcon, 0, 0, null);
    Rect srcRect = new Rect(0, 0, badgeWidth, badgeHeight);
    // Same sizing as overlayBadge: 60/144 of the icon's own width, then density-scaled into the
    // bottom-right corner.
    int dstWidth = srcWidth * 60 / iconWidth;
    int scaledBadgeSize = scaleDensityToPx(context, dstWidth);
    Rect dstRect = new Rect(srcWidth - scaledBadgeSize, srcHeight - scaledBadgeSize, srcWidth, srcHeight);
    canvas.drawBitmap(badge, srcRect, dstRect, null);
    canvas.save();
    canvas.restore();
    return bitmapWithOverlay;
  }

  public static void saveIconPng(Context context, Bitmap bitmap, String pkgName) throws IOException {
    if (bitmap == null) return;
    try {
      File f = new File(getIconDirectory(context, "icons/"), pkgName + ".png");
      // An existing file is never overwritten, so a changed app icon stays stale until
      // deleteIconPng removes the old file.
      if (f.exists()) return;
      try (FileOutputStream out = new FileOutputStream(f)) {
        // PNG is lossless, so the quality argument of 90 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.flush();
      }
    } catch (FileNotFoundException e) {
      // A failure to open the file is only printed; other IOExceptions propagate to the caller.
      System.out.println(e);
    }
  }

  /**
   * Errors are swallowed, and a missing file is not an error, so callers get no signal either way.
   */
  public static void deleteIconPng(Context context, String pkgName) {
    try {
      File f = new File(getIconDirectory(context, "icons/"), pkgName + ".png");
      if (f.exists()) {
        f.delete();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * duration is passed straight to Toast, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
   */
  public static void showToastWithDuration(Context context, String toastText, int duration) {
    Toast toast = Toast.makeText(context, toastText, duration);
    toast.show();
  }

  /**
   * 设置透明状态栏
   */
  public static void setTransparentStatusBar(Window window, boolean transparentNav) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      // LAYOUT_FULLSCREEN lets content extend under the status bar; combined with a transparent
      // bar colour this only works because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added and the
      // translucent flag is cleared first.
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      if (transparentNav) {//透明导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      }
      window.setStatusBarColor(Color.TRANSPARENT);
    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {//4.4及以上
      // Before Lollipop the bar colour cannot be set, so the translucent-status flag is the only
      // option.
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      if (transparentNav) {//透明导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      }
    }
  }

  /**
   * @param activity
   * @param fitSystemWindow true-顶上StatusBar  false-占满全屏
   */
  public static void setContentFitsSystemWindows(Activity activity, boolean fitSystemWindow) {
    try {
      if (activity == null) return;
      ViewGroup contentView = activity.findViewById(android.R.id.content);
      if (contentView == null) return;
      // The first child of android.R.id.content is the root view passed to setContentView; if
      // content has not been set yet, nothing happens.
      View rootView = contentView.getChildAt(0);
      if (rootView == null) return;
      rootView.setFitsSystemWindows(fitSystemWindow);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void setSystemBarsColor(Activity activity, int colorId) {
    try {
      if (activity == null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Window window = activity.getWindow();
        if (window == null) return;
        // colorId is a colour resource id, not a colour value; the same colour is applied to both
        // the status and navigation bars, and nothing changes below Lollipop.
        window.setStatusBarColor(activity.getResources().getColor(colorId));
        window.setNavigationBarColor(activity.getResources().getColor(colorId));
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  public static boolean hasNavigationBar(Context context) {
    boolean hasNavigationBar = false;
    try {
      // Reflection on the hidden WindowManagerGlobal and its window-manager service; any exception
      // along the way is printed and the method reports false.
      Class<?> windowManagerGlobalClazz = Class.forName("android.view.WindowManagerGlobal");
      Method getWindowManagerServiceMethod = windowManagerGlobalClazz.getDeclaredMethod("getWindowManagerService");
      getWindowManagerServiceMethod.setAccessible(true);
      Object windowManagerGlobal = getWindowManagerServiceMethod.invoke(null);
      Class<?> windowManagerClazz = windowManagerGlobal.getClass();
      Method hasNavigationBarMethod = windowManagerClazz.getDeclaredMethod("hasNavigationBar");
      hasNavigationBarMethod.setAccessible(true);
      hasNavigationBar = (boolean) hasNavigationBarMethod.invoke(windowManagerGlobal);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return hasNavigationBar;
  }

  /**
   * 获取底部导航栏高度
   */
  public static int getNavigationBarHeight(Activity activity) {
    Resources resources = activity.getResources();
    // Reads the framework's navigation_bar_height dimension resource; this is the configured size
    // and is not measured from the current window, so it does not show whether a bar is actually
    // displayed.
    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    int height = resources.getDimensionPixelSize(resourceId);
    return height;
  }

  ////中文formatter
  public static Date parseTimeOfDay(String timeOfDay) {
    if (timeOfDay == null || timeOfDay.isEmpty()) {
      // Empty or null input falls back to 08:00.
      timeOfDay = "08:00";
    }
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINESE);
    Date date = null;
    try {
      // Only hours and minutes are set, and the other date fields keep the formatter's defaults.
      // This ParsePosition overload returns null instead of throwing when the text cannot be
      // parsed, so callers must check for null.
      date = simpleDateFormat.parse(timeOfDay, new ParsePosition(0));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }


  public static void applyLaunchConfig(Activity activity, String packageName) {
    ConfigData configData = ConfigStore.getConfig(packageName);
    if (configData == null) {
      // Shows a literal "error" toast and launches nothing when the package has no stored config.
      showToast(activity, "error");
      return;
    } else {
      boolean isFreeze = configData.isFreeze;
      boolean isBluetooth = configData.isBluetooth;
      int wifiMode = configData.isWifi;
      int retime = configData.isRetime;
      boolean isMusic = configData.isMusic;
      boolean isLight = configData.isLight;
      float musicValue = configData.musicValue;
      float lightValue = configData.lightValue;
      String btnTxt = configData.btnTxt;
      int nfcState = configData.isNfc;
      // This check comes after the config lookup, so a null package name first goes to
      // ConfigStore.getConfig.
      if (packageName == null) {
        return;
      }

      AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Both settings are stored as 0-100 percentages: lightValue 50 gives (int)(127.5) = 127 on
      // the 0-255 brightness scale, and musicValue 40 with a maximum of 15 gives volume 6.
      int brightness = (int) (lightValue / 100.0F * 255.0F);
      int volume = (int) (maxVolume * (musicValue / 100.0F));
      if (isMusic) {
        // The toggles run in a fixed order (volume, brightness, Bluetooth, Wi-Fi) before the NFC
        // check, so they are applied even when NFC hands the launch off.
        setVolumeWithRestore(activity, audioManager, volume, retime);
      }

      if (isLight) {
       applyBrightness(activity, brightness, false);
      }

      if (isBluetooth) {
        BluetoothAppHelper.enableBluetooth();
      }

      if (wifiMode != 0) {
        applyWifiMode(activity, wifiMode);
      }

      // NFC is applied last among the toggles. When the current state (1 on, 2 off) differs from
      // the configured one, NfcLauncher takes over and nothing below runs here: once NFC is in
      // that state, it has launchConfiguredApp run without the toggles above.
      if (nfcState != 0) {
        if (getNfcState(activity) != nfcState) {
          NfcLauncher.startNfcHelper(activity, packageName, nfcState);
          return;
        }
      }

      launchConfiguredApp(activity, packageName, btnTxt, isFreeze);
    }

  }

  /** The launch part of applyLaunchConfig: the auto-click prefs, then the launch. */
  public static void launchConfiguredApp(Activity activity, String packageName, String btnTxt, boolean isFreeze) {
    if (btnTxt != null && !btnTxt.isEmpty()) {
      PrefsHelper.putString(activity, "listenerpname", packageName);
      PrefsHelper.putString(activity, "buttonname", btnTxt);
    } else {
      PrefsHelper.putString(activity, "listenerpname", null);
    }
    if (isFreeze) {
      // The freeze path hands the whole launch to FreezeManager, which takes true as its final
      // argument.
      FreezeManager.freezeAndLaunchApp(activity, packageName, true);

    } else {
      Intent app = activity.getPackageManager().getLaunchIntentForPackage(packageName);
      if (app == null) {
        Toast.makeText(activity, R.string.apk_not_found, Toast.LENGTH_LONG).show();
      } else {
        // NEW_TASK starts the target app in its own task. Request code 999 is the value the
        // calling activity will see if a result comes back.
        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(app, 999);
      }
    }
  }

  private static void setVolumeWithRestore(Context context, AudioManager audioManager, int volume, int time) {
    // The current music volume is saved before it is changed, so the value stored under
    // "originalVolume" is the one from before this launch.
    PrefsHelper.putInt(context, "originalVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    if (time > 0) {
      Handler handler = new Handler();
      // retime codes: 1 means 10 seconds and 2 means 30; any other positive value is used as
      // seconds directly, so 5 waits 5 seconds. A value of 0 or less leaves the new volume in
      // place.
      if (time == 1) {
        time = 10;
      } else if (time == 2) {
        time = 30;
      }
      // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
      // one, such as the main thread. VolumeResetTask gets the application context so it does not
      // hold on to the activity.
      handler.postDelayed(new VolumeResetTask(context.getApplicationContext()), time * 1000);
    }
  }

  private static void applyBrightness(Activity activity, int brightness, boolean apply) {
    // Sets both the window's brightness and the system brightness; apply is passed straight to
    // BrightnessUtil, and applyLaunchConfig always passes false.
    BrightnessUtil.setWindowBrightness(activity, brightness);
    BrightnessUtil.setSystemBrightness(activity, brightness, apply);
  }

  private static void applyWifiMode(Context context, int mode) {
    // Modes 1 and 3 enable Wi-Fi and modes 2 and 4 disable it; any other value changes nothing.
    if (mode == 1) {
      WifiControl.setWifiEnabled(context, true);
    } else if (mode == 2) {
      WifiControl.setWifiEnabled(context, false);
    } else if (mode == 3) {
      WifiControl.setWifiEnabled(context, true);
    } else if (mode == 4) {
      WifiControl.setWifiEnabled(context, false);
    }
  }

  public static Bitmap toGrayscaleBitmap(Bitmap bmpOriginal) {
    Bitmap grayBitmap = null;
// 彩色转黑白
    try {
      int width = bmpOriginal.getWidth();
      int height = bmpOriginal.getHeight();
      grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(grayBitmap);
      Paint paint = new Paint();
      ColorMatrix colorMatrix = new ColorMatrix();
      // A saturation of 0.04 rather than 0 leaves a faint trace of colour.
      colorMatrix.setSaturation(0.04f);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
      paint.setColorFilter(filter);
      canvas.drawBitmap(bmpOriginal, 0, 0, paint);
      return grayBitmap;
    } catch (Exception ex) {
      Logger.error(LOG_TAG, "getGrayIcon: " + ex.getMessage());
      // On failure the result is null if creation failed, or a partly drawn bitmap if drawing
      // failed.
      return grayBitmap;
    }
  }

  public static void cacheAppIcon(PackageManager packageManager, Context context, String packageName) {
    File iconFile = new File(LaunchIconUtils.getIconDirectory(context, "icons/"), packageName + ".png");
    // An existing cache file short-circuits before any PackageManager work, so the cached icon is
    // never refreshed here.
    if (iconFile.exists()){
      return;
    }
    ApplicationInfo mAppInfo = null;

    try {
      mAppInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package only prints a message and returns; nothing is removed by this method.
      System.out.print("remove invalid config:" + packageName);
    }
    if(mAppInfo == null){
      return;
    }
    Drawable drawable = mAppInfo.loadIcon(packageManager);
    Bitmap bitmap = LaunchIconUtils.drawableToBitmap(drawable);
    if (bitmap == null) {
      return;
    }
    try {
      LaunchIconUtils.saveIconPng(context, bitmap, packageName);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shifts a 1-7 day number so that 2 maps to 0 through 7 mapping to 5, and 1 wraps to 6; any
   * other input returns 8.
   */
  public static int toWeekIndex(int day) {
    switch (day) {
      case 1:
        return 6;
      case 2:
        return 0;
      case 3:
        return 1;
      case 4:
        return 2;
      case 5:
        return 3;
      case 6:
        return 4;
      case 7:
        return 5;
      default:
        return 8;
    }
  }

  /**
   * Example: bits 0b0101 with index 1 set gives 0b0111 (7); clearing index 0 gives 0b0100 (4).
   * Java uses only the low five bits of the shift distance, so index 32 acts like index 0.
   */
  public static int withBitSet(int bits, int index, boolean value) {
    if (value) {
      return bits | (1 << index);
    } else {
      return bits & ~(1 << index);
    }
  }


  public static boolean isBitSet(int val, int index) {
    // The unsigned shift >>> keeps this correct for index 31 on negative values, where the sign
    // bit is the bit being tested.
    return ((val >>> index) & 1) == 1;
  }

}
