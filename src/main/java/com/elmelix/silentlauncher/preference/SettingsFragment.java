/*
 * Settings screen that connects preferences declared in an XML resource to handlers. onCreate
 * looks each preference up and registers the fragment as its change listener. onPreferenceChange
 * writes each new value through PrefsHelper and applies side effects such as starting or stopping
 * services. onPreferenceTreeClick runs one-off actions like backup, restore, shortcut requests and
 * uninstall. onResume reloads stored values into the widgets every time the screen shows, and
 * enables the options that need initialization only once the firstChecked flag is stored. On
 * Android M and later, backup and restore wait on a runtime permission request, and its result
 * (request codes 300 and 301) resumes the action.
 */
package com.elmelix.silentlauncher.preference;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.apps.AppListManager;
import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.apps.ShortcutCreator;
import com.elmelix.silentlauncher.launch.LoadingDialog;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PermissionHelper;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;
import com.elmelix.silentlauncher.service.MyAccessibilityService;
import com.elmelix.silentlauncher.service.NotificationMonitorService;
import com.elmelix.silentlauncher.tasks.FreezeRefreshTask;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SettingsFragment extends PreferenceFragment
  implements Preference.OnPreferenceChangeListener {

  /**
   * Its key comes from a string resource rather than a literal, unlike the other preferences
   * looked up in onCreate.
   */
  private ListPreference autoTime;
  private CheckBoxPreference autoService;
  private CheckBoxPreference noNotification;
  private CheckBoxPreference noTopApp;
  private CheckBoxPreference addAppBroadcast;
  private CheckBoxPreference testNet;
  private CheckBoxPreference testAutoClick;
  private CheckBoxPreference saveSortType;
  private ListPreference customFlag;
  private ListPreference customClick;
  private CheckBoxPreference testCloseFunc;
  private SwitchPreference swNotification;
  private CheckBoxPreference cbIgDefValue;
  private CheckBoxPreference cbOnlyWiFi;
  /**
   * Clicks on it are handled in onPreferenceTreeClick, so it gets no change listener; it stays
   * enabled only until firstChecked is stored.
   */
  private PreferenceScreen firstCheck;
  private PreferenceScreen aboutApp;
  /**
   * Unlike the other fields, this is looked up in onResume, so updateWeekDays and initFirstUse
   * must not run before the first onResume.
   */
  private MultiSelectListPreference mlWeek;
  private ListPreference lockerBgColor;
  private CheckBoxPreference navTranslucent;
  private SeekBarPreference lockerHeight;
  private CheckBoxPreference testLog;

  /**
   * Sets the value and then shows the matching human-readable entry as the summary; if the value
   * matches no entry value, getEntry gives null and the summary is cleared.
   */
  private void setCustomFlag(String value) {
    customFlag.setValue(value);
    customFlag.setSummary(customFlag.getEntry());
  }

  /**
   * Restores configuration from a backup folder under external storage, then rebuilds the app list
   * and closes the activity so the list is reloaded.
   */
  private void loadBackup() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int permission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
      // Only READ is checked here, but both storage permissions are requested together.
      if (permission != PackageManager.PERMISSION_GRANTED) {
        // Request code 301 is handled in onRequestPermissionsResult, which restores once granted.
        requestPermissions(
          new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
          }, 301);
      } else {
        File f = new File(Environment.getExternalStorageDirectory(), "冻捷");
        // Without the backup folder nothing is restored; only a log line is written.
        if (!f.exists()) {
          Logger.info(LaunchIconUtils.LOG_TAG, "permission ------------->没有读取权限");
        } else {
          ConfigStore.restoreBackup(getActivity());
          // Slot 0 of the list is cleared before buildConfiguredList so that the rebuild starts
          // from the restored configuration.
          AppListManager.setList(0, null);
          AppListManager.buildConfiguredList(getActivity());
          LaunchIconUtils.showToast(getActivity(), "加载备份完成,请下拉刷新!");
          // The activity can be gone after the toast, for example when loadBackup is re-entered
          // from a permission callback; finishing then is skipped.
          if (getActivity() == null || getActivity().isDestroyed()) {
            return;
          }
          getActivity().finish();
        }
      }
    } else {
      // Below M, storage access is granted at install time, so the folder check is skipped and
      // restoring starts at once.
      Logger.info(LaunchIconUtils.LOG_TAG, "permission ------------->读取权限2");
      ConfigStore.restoreBackup(getActivity());
      AppListManager.setList(0, null);
      AppListManager.buildConfiguredList(getActivity());
      LaunchIconUtils.showToast(getActivity(), "加载备份完成,请下拉刷新!");
      if (getActivity() == null || getActivity().isDestroyed()) {
        return;
      }
      getActivity().finish();
    }
  }

  /**
   * Asks ShortcutCreator to confirm and create the locker shortcut with its own icon; the
   * permission_reject toast is shown only when that call returns true.
   */
  private void createLockerShortcut() {
    if (ShortcutCreator.showConfirmWithIcon(getActivity(), getString(R.string.lock_app),
      "true", R.mipmap.ic_locker)) {
      LaunchIconUtils.showToastResId(getActivity(), R.string.permission_reject);
    }
  }

  /**
   * Opens the system listener settings when notification access is missing; if access is already
   * granted, it restarts the monitor instead.
   */
  private void toggleNotificationAccess() {
    if (!PermissionHelper.isNotificationListenerEnabled(getActivity())) {
      PermissionHelper.openNotificationListenerSettings(getActivity());
    } else {
      PermissionHelper.restartNotificationMonitor(getActivity());
    }
  }

  /**
   * Opens the usage-access settings page with request code 8, which onActivityResult checks;
   * nothing happens if access is already granted.
   */
  private void requestUsageAccess() {
    if (!PermissionHelper.hasUsageStatsAccess(getActivity())) {
      startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
        8);
    }
  }

  /**
   * Writes the configuration backup to external storage, first creating the folder if it is
   * absent.
   */
  private void saveBackup() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int hasWriteStoragePermission = getActivity()
        .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      int hasReadStoragePermission = getActivity()
        .checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
      // Both permissions must be granted here, unlike loadBackup, which checks only READ.
      if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED
        && hasReadStoragePermission == PackageManager.PERMISSION_GRANTED) {
        File f = new File(Environment.getExternalStorageDirectory(), "冻捷");
        if (!f.exists()) {
          f.mkdirs();
        }
        ConfigStore.backupConfig(getActivity());
      } else {
        // The result arrives in onRequestPermissionsResult under code 300.
        requestPermissions(new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE
        }, 300);
      }
    } else {
      Logger.debug("devuser", "------------- Build.VERSION.SDK_INT < 23 ------------");
      ConfigStore.backupConfig(getActivity());
    }
  }

  private void recoverSettings() {
    FreezeManager.unhideAll(getActivity());
  }

  /**
   * Rebuilds the weekday selection from the stored bitmask: each bit i from 0 to 6 that is set
   * adds the string "i". For example, bits 0 and 2 give {"0","2"}. computeWeekMask is then called
   * only to refresh the summary, and its returned mask is discarded.
   */
  private void updateWeekDays() {
    int oldValue = PrefsHelper.getInt(getActivity(), "mlWeek", 0);
    Set<String> res = new HashSet<>();
    for (int i = 0; i < 7; i++) {
      if (LaunchIconUtils.isBitSet(oldValue, i)) {
        res.add(String.valueOf(i));
      }
    }
    mlWeek.setValues(res);
    computeWeekMask(mlWeek, mlWeek.getValues());
  }

  /**
   * Stores firstChecked before starting work, so the next onResume keeps firstCheck disabled even
   * while the refresh is still running. The refresh runs on a separate thread behind a loading
   * dialog, and the four first-use options are enabled here directly rather than waiting for
   * onResume.
   */
  private void initFirstUse() {
    PrefsHelper.putBoolean(getActivity(), "firstChecked", true);
    LoadingDialog.showLoading(getActivity(), "", false, true);
    new Thread(new FreezeRefreshTask(getActivity())).start();
    firstCheck.setEnabled(false);
    cbIgDefValue.setEnabled(true);
    cbOnlyWiFi.setEnabled(true);
    swNotification.setEnabled(true);
    mlWeek.setEnabled(true);
  }

  /**
   * As device owner, all configured apps are unhidden first and device ownership is cleared before
   * the system uninstall screen opens. If any step in the try block throws, a failure toast is
   * shown and the uninstall screen is not opened. Without device-owner rights, it goes straight to
   * uninstalling.
   */
  private void uninstallSelf() {
    Context context = getActivity().getApplicationContext();
    boolean isDeviceOwner = PermissionHelper.isDeviceOwner(context);
    if (isDeviceOwner) {
      FreezeManager.unhideAllConfigured(getActivity());
      try {
        // Clearing device ownership needs API 21; on older versions only a toast is shown, and the
        // uninstall intent still follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          PermissionHelper.getDevicePolicyManager(context)
            .clearDeviceOwnerApp("com.elmelix.silentlauncher");
          LaunchIconUtils.showToast(context, "Success");
        } else {
          LaunchIconUtils.showToast(context, "现在还没有成功启用免ROOT呢！");
        }
        Uri uri = Uri.parse("package:com.elmelix.silentlauncher");
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivity(intent);
      } catch (Exception ignored) {
        LaunchIconUtils.showToast(context, "Failed");
      }
    } else {
      Uri uri = Uri.parse("package:com.elmelix.silentlauncher");
      Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
      intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      startActivity(intent);
    }
  }

  /**
   * Requests an unfreeze shortcut; the "false" argument is what sets it apart from freezeApp's
   * "true".
   */
  private void unfreezeApp() {
    if (ShortcutCreator.showConfirm(getActivity(), getString(R.string.unlock_app), "false")) {
      LaunchIconUtils.showToastResId(getActivity(), R.string.unfreeze_shortcut_requested);
    }
  }

  /**
   * The negative button has an empty listener, so pressing it only dismisses the dialog; only the
   * positive button reaches uninstallSelf.
   */
  private void confirmUninstall() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle("解除");
    builder.setMessage("解冻所有,并释放管理权限?");
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        uninstallSelf();
      }
    });
    builder.create();
    builder.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The access is re-checked directly rather than by resultCode, and the success toast appears
    // only when access is now granted.
    if (requestCode == 8) {
      if (PermissionHelper.hasUsageStatsAccess(getActivity())) {
        LaunchIconUtils.showToast(getActivity(), "开启权限成功!");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every key below must exist in list_preferences with the matching widget type, or the cast or
    // the listener call fails while the fragment is being created.
    addPreferencesFromResource(R.xml.list_preferences);
    autoService = (CheckBoxPreference) findPreference("autoService");
    autoService.setOnPreferenceChangeListener(this);
    noNotification = (CheckBoxPreference) findPreference("noNotification");
    noNotification.setOnPreferenceChangeListener(this);
    noTopApp = (CheckBoxPreference) findPreference("noTopApp");
    noTopApp.setOnPreferenceChangeListener(this);
    addAppBroadcast = (CheckBoxPreference) findPreference("addAppBroadcast");
    addAppBroadcast.setOnPreferenceChangeListener(this);
    testNet = (CheckBoxPreference) findPreference("testNet");
    testNet.setOnPreferenceChangeListener(this);
    testAutoClick = (CheckBoxPreference) findPreference("testAutoClick");
    testAutoClick.setOnPreferenceChangeListener(this);
    saveSortType = (CheckBoxPreference) findPreference("saveSortType");
    saveSortType.setOnPreferenceChangeListener(this);
    testCloseFunc = (CheckBoxPreference) findPreference("testCloseFunc");
    testCloseFunc.setOnPreferenceChangeListener(this);
    cbIgDefValue = (CheckBoxPreference) findPreference("cbIgDefValue");
    cbIgDefValue.setOnPreferenceChangeListener(this);
    firstCheck = (PreferenceScreen) findPreference("firstCheck");
    swNotification = (SwitchPreference) findPreference("swNotification");
    swNotification.setOnPreferenceChangeListener(this);
    cbOnlyWiFi = (CheckBoxPreference) findPreference("cbOnlyWiFi");
    cbOnlyWiFi.setOnPreferenceChangeListener(this);
    aboutApp = (PreferenceScreen) findPreference("aboutApp");
    autoTime = (ListPreference) findPreference(getString(R.string.prefAutoCloseFreezeKey));
    autoTime.setOnPreferenceChangeListener(this);
    customFlag = (ListPreference) findPreference("customFlag");
    customFlag.setOnPreferenceChangeListener(this);
    customClick = (ListPreference) findPreference("customClick");
    customClick.setOnPreferenceChangeListener(this);
    lockerBgColor = (ListPreference) findPreference("lockerBgColor");
    lockerBgColor.setOnPreferenceChangeListener(this);
    lockerHeight = (SeekBarPreference) findPreference("lockerHeight");
    lockerHeight.setOnPreferenceChangeListener(this);
    navTranslucent = (CheckBoxPreference) findPreference("navTranslucent");
    navTranslucent.setOnPreferenceChangeListener(this);
    testLog = (CheckBoxPreference) findPreference("testLog");
    testLog.setOnPreferenceChangeListener(this);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    String key = preference.getKey();
    switch (key) {
      case "autoService":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "addAppBroadcast":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "testNet":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "testAutoClick":
        // When enabled, the accessibility service is started only if it is not already running;
        // when disabled, it is stopped unconditionally.
        boolean checked = Boolean.parseBoolean(newValue.toString());
        PrefsHelper.putBoolean(getActivity(), key, checked);
        if (checked) {
          boolean running = LaunchIconUtils.isServiceRunning(getActivity(), MyAccessibilityService.class.getName());
          if (!running) {
            getActivity().startService(
              new Intent(getActivity().getApplicationContext(), MyAccessibilityService.class));
          }
        } else {
          getActivity().stopService(
            new Intent(getActivity()
              .getApplicationContext(), MyAccessibilityService.class));
        }
        break;
      case "saveSortType":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "customFlag":
        PrefsHelper.putString(getActivity(), key, newValue.toString());
        // The summary is refreshed here because the framework does not update a ListPreference
        // summary by itself.
        setCustomFlag(newValue.toString());
        break;
      case "customClick":
        PrefsHelper.putString(getActivity(), key, newValue.toString());
        setCustomClick(newValue.toString());
        break;
      case "testCloseFunc":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "cbIgDefValue":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "swNotification":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "noNotification":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "noTopApp":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      case "cbOnlyWiFi":
        PrefsHelper.putBoolean(getActivity(), key, Boolean.parseBoolean(newValue.toString()));
        break;
      // This case matches the literal "autoTime", while the preference itself was looked up by the
      // prefAutoCloseFreezeKey resource.
      case "autoTime":
        PrefsHelper.putString(getActivity(), key, newValue.toString());
        setAutoTime(newValue.toString());
        break;
      case "mlWeek":
        // The new value is the set of selected day indices; it is stored as the int bitmask
        // returned by computeWeekMask, which also updates the summary.
        int result = computeWeekMask((MultiSelectListPreference) preference, newValue);
        PrefsHelper.putInt(getActivity(), "mlWeek", result);
        break;
      case "lockerHeight":
        // A null value is turned into an empty string before parsing.
        String value = newValue == null ? "" : newValue.toString();
        int height = Integer.parseInt(value);
        PrefsHelper.putInt(getActivity(), "lockerHeight", height);
        break;
      case "navTranslucent":
        PrefsHelper.putBoolean(getActivity(), "navTranslucent", Boolean.parseBoolean(newValue.toString()));
        break;
      case "lockerBgColor":
        PrefsHelper.putString(getActivity(), key, newValue.toString());
        setLockerBgColor(newValue.toString());
        break;
      case "testLog":
        boolean v = Boolean.parseBoolean(newValue.toString());
        PrefsHelper.putBoolean(getActivity(), key, v);
        // Applies the logging switch at once instead of waiting for the next read of the
        // preference.
        Logger.setEnabled(getActivity(), v);
        break;
      default:
        break;
    }
    return true;
  }

  private void startNotificationService() {
    getActivity().startService(
      new Intent(getActivity().getApplicationContext(), NotificationMonitorService.class));
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference p) {
    String key = p.getKey();
    switch (key) {
      case "freezeKey":
        freezeApp();
        break;
      case "unfreezeKey":
        unfreezeApp();
        break;
      case "aboutApp":
        // 检查是否有最新版本
        Beta.checkUpgrade(true, false);
        break;
      case "autoService":
        // Starts the notification service only when the box is checked; unchecking stops nothing
        // here.
        if (autoService.isChecked()) {
          startNotificationService();
        }
        break;
      case "noNotification":
        toggleNotificationAccess();
        break;
      case "noTopApp":
        requestUsageAccess();
        break;
      case "firstCheck":
        showFirstCheckDialog();
        break;
      case "saveAsSDCard":
        saveBackup();
        break;
      case "loadAsSDCard":
        loadBackup();
        break;
      case "setRecovery":
        recoverSettings();
        break;
      case "uninstallSelf":
        confirmUninstall();
        break;
      case "createLockerShortcut":
        createLockerShortcut();
        break;
      default:
        break;
    }
    return super.onPreferenceTreeClick(screen, p);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {
    // Request code 300 comes from saveBackup; any result for it runs backupConfig. Code 301 comes
    // from loadBackup, which runs again once reading is granted.
    if (requestCode == 300) {
      ConfigStore.backupConfig(getActivity());
    } else if (requestCode == 301 && getActivity().checkSelfPermission(
      Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      loadBackup();
    } else {
      Logger.debug("devuser", "--------------requestCode != 300->" +
        requestCode + "," + permissions + "," + grantResults);
    }
  }

  /**
   * Runs on every return to the screen, so values changed elsewhere (for example by a restored
   * backup) are reflected each time.
   */
  @Override
  public void onResume() {
    super.onResume();

    //noinspection SimplifiableIfStatement
    if (PrefsHelper.getBoolean(getActivity(), "autoService", false)) {
      autoService.setChecked(true);
      if (PrefsHelper.getBoolean(getActivity(), "noNotification", false)) {
        noNotification.setChecked(true);
      }
      if (PrefsHelper.getBoolean(getActivity(), "noTopApp", false)) {
        noTopApp.setChecked(true);
      }
    }
    addAppBroadcast.setChecked(PrefsHelper.getBoolean(getActivity(), "addAppBroadcast", false));
    // Where defaults differ, they are true for testNet, cbIgDefValue, cbOnlyWiFi, swNotification
    // and navTranslucent, and false for the others.
    testNet.setChecked(PrefsHelper.getBoolean(getActivity(), "testNet", true));
    testAutoClick.setChecked(PrefsHelper.getBoolean(getActivity(), "testAutoClick", false));
    saveSortType.setChecked(PrefsHelper.getBoolean(getActivity(), "saveSortType", false));
    customFlag.setDefaultValue(PrefsHelper.getString(getActivity(), "customFlag", "1"));
    testCloseFunc.setChecked(PrefsHelper.getBoolean(getActivity(), "testCloseFunc", false));
    cbIgDefValue.setChecked(PrefsHelper.getBoolean(getActivity(), "cbIgDefValue", true));
    cbOnlyWiFi.setChecked(PrefsHelper.getBoolean(getActivity(), "cbOnlyWiFi", true));
    swNotification.setChecked(PrefsHelper.getBoolean(getActivity(), "swNotification", true));
    // Must come before updateWeekDays and the setEnabled call below, both of which use mlWeek.
    mlWeek = (MultiSelectListPreference) findPreference("mlWeek");
    mlWeek.setOnPreferenceChangeListener(this);
    setAutoTime(
      PrefsHelper.getString(getActivity(),
        getString(R.string.prefAutoCloseFreezeKey),
        getString(R.string.settings_auto_close_default_index)));
    setCustomFlag(PrefsHelper.getString(getActivity(), "customFlag", "1"));
    setCustomClick(PrefsHelper.getString(getActivity(), "customClick", "1"));
    setLockerBgColor(PrefsHelper.getString(getActivity(), "lockerBgColor", "2"));
    navTranslucent.setChecked(PrefsHelper.getBoolean(getActivity(), "navTranslucent", true));
    lockerHeight.setCurrentValue(PrefsHelper.getInt(getActivity(), "lockerHeight", 50));
    boolean firstChecked = PrefsHelper.getBoolean(getActivity(), "firstChecked", false);
    // firstCheck and the four dependent options are mutually exclusive: before initialization only
    // firstCheck is usable, and afterwards only the others are.
    firstCheck.setEnabled(!firstChecked);
    cbIgDefValue.setEnabled(firstChecked);
    cbOnlyWiFi.setEnabled(firstChecked);
    swNotification.setEnabled(firstChecked);
    mlWeek.setEnabled(firstChecked);
    testLog.setChecked(PrefsHelper.getBoolean(getActivity(), "testLog", false));
    // An empty lastCheck means no check has been recorded, which selects the first-use prompt as
    // the summary.
    String lastCheck = PrefsHelper.getString(getActivity(), "lastCheck", "");
    String summary;
    if (lastCheck.isEmpty()) {
      summary = "首次使用需要初始化已冻结应用的版本号";
    } else {
      summary = "上次检查:" + lastCheck;
    }
    firstCheck.setSummary(summary);
    aboutApp.setSummary(
      "Ver " + LaunchIconUtils.getAppVersionName(getActivity(), "com.elmelix.silentlauncher"));
    // Runs last so the weekday summary is rebuilt from the stored mask after the widget has been
    // looked up.
    updateWeekDays();
  }

  private void setAutoTime(String value) {
    autoTime.setValue(value);
    autoTime.setSummary(autoTime.getEntry());
  }

  /**
   * As in confirmUninstall, the negative button only dismisses the dialog, and initFirstUse runs
   * only on the positive button.
   */
  private void showFirstCheckDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle("初始化");
    builder.setMessage("首次使用此功能,需先记录应用的版本号,所以需要解冻已冻结,解冻?");
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        initFirstUse();
      }
    });
    builder.create();
    builder.show();
  }

  private void freezeApp() {
    if (ShortcutCreator
      .showConfirm(getActivity(), getString(R.string.freeze_app), "true")) {
      LaunchIconUtils.showToastResId(getActivity(), R.string.freeze_shortcut_requested);
    }
  }

  /**
   * Builds the summary and the bitmask from the selected day strings, which must be integers from
   * 0 to 6 indexing week_days. The TreeSet orders them, and because each index is one digit,
   * string order equals numeric order. For example, {"2","0"} is walked as "0","2": count reaches
   * 1 and is below size 2, so one separator follows entries[0], then entries[2] ends it with no
   * trailing separator.
   */
  private int computeWeekMask(MultiSelectListPreference p, Object newValue) {
    String[] entries = getResources().getStringArray(R.array.week_days);
    StringBuilder stringBuilder = new StringBuilder();
    Set<String> values = (HashSet<String>) newValue;
    int count = 0;
    TreeSet<String> set = new TreeSet<>(values);
    for (Object o : set) {
      count++;
      stringBuilder.append(entries[Integer.parseInt(o.toString())]);
      if (values.size() != count) {
        stringBuilder.append("、");
      }
    }
    // Folds each index from 0 to 6 into result through withBitSet, passing whether that index is
    // selected.
    int result = 0;
    for (int i = 0; i < 7; i++) {
      result = LaunchIconUtils.withBitSet(result, i, values.contains(String.valueOf(i)));
    }
    // An empty selection leaves the builder empty, so the summary falls back to a fixed
    // placeholder text.
    p.setSummary(stringBuilder.length() == 0 ? "无" : stringBuilder.toString());
    return result;
  }

  private void setCustomClick(String value) {
    customClick.setValue(value);
    customClick.setSummary(customClick.getEntry());
  }

  private void setLockerBgColor(String value) {
    lockerBgColor.setValue(value);
    lockerBgColor.setSummary(lockerBgColor.getEntry());
  }
}
