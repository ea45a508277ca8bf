/*
 * DialogPreference that edits a time of day with a 24-hour TimePicker and keeps it as an "H:M"
 * string. The stored string is parsed into the picker when the dialog binds. Confirming the dialog
 * passes the picker's time through the change listener before storing it. An empty value disables
 * dependent preferences.
 */
package com.elmelix.silentlauncher.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.elmelix.silentlauncher.launch.LaunchIconUtils;

import java.util.Date;

public class TimePickerPreference extends DialogPreference {

  /**
   * Replaced with a fresh picker each time the dialog view is created; the constructor sets one
   * too, so getCurrentTime never sees null.
   */
  TimePicker picker;
  private String value;

  public TimePickerPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void setValue(String value) {
    // Dependents are notified only when the blocking state flips, for example from empty to set.
    final boolean wasBlocking = shouldDisableDependents();

    this.value = value;
    persistString(value);

    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) {
      notifyDependencyChange(isBlocking);
    }
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);
    Date d = LaunchIconUtils.parseTimeOfDay(value);
    picker.setCurrentHour(d.getHours());
    picker.setCurrentMinute(d.getMinutes());
  }

  @Override
  public View onCreateDialogView() {
    picker = new TimePicker(getContext());
    picker.setIs24HourView(true);
    return picker;
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    if (positiveResult) {
      String newTime = getCurrentTime();
      if (callChangeListener(newTime)) {
        setValue(newTime);
      }
    }
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // With restoreValue, the stored string is used, falling back to the current field value.
    setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
  }

  @Override
  public boolean shouldDisableDependents() {
    // Disable any dependents when no time is set.
    return TextUtils.isEmpty(value) || super.shouldDisableDependents();
  }

  public TimePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {

    super(context, attrs, defStyleAttr);
    picker = new TimePicker(context, attrs);
    setPositiveButtonText("确定");
    setNegativeButtonText("取消");
  }

  public String getCurrentTime() {
    // The parts are not zero-padded, so 9:05 becomes "9:5".
    return picker.getCurrentHour() + ":" + picker.getCurrentMinute();
  }
}
