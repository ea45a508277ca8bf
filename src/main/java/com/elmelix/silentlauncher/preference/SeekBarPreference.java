/*
 * Provides a preference row with an IndicatorSeekBar bounded by configurable minimum and maximum
 * values, storing its value as an int through the preference's persistence. The constructor reads
 * bounds, the starting value, an icon and an indicator flag from the SeekBarPreference styleable.
 * Each time the row is bound, the bar is looked up again and set to the stored value. Drags by the
 * user pass through the change listener before being clamped and stored, and the end of a touch is
 * forwarded to the click listener.
 */
package com.elmelix.silentlauncher.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelix.silentlauncher.R;
import com.warkiz.widget.IndicatorSeekBar;

public class SeekBarPreference extends Preference implements IndicatorSeekBar.OnSeekChangeListener {
    //默认最小值
    private int minValue = 0;
    //默认最大值
    private int maxValue = 100;
    //当前值
    private int currentValue;
    //默认图标
    private int iconResId;
    //图标
    private ImageView iconView;
    //标题
    private TextView titleView;
    //滑动组件
    private IndicatorSeekBar seekBar;
    //显示指示器
    private boolean showIndicator;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        // The maximum is applied before the minimum and the starting value, so the starting value
        // is clamped to the XML bounds; for example, max 255 with a default of 300 gives 255.
        setMaxValue(a.getInt(R.styleable.SeekBarPreference_maxValue, maxValue));
        setMinValue(a.getInt(R.styleable.SeekBarPreference_minValue, minValue));
        setCurrentValue(a.getInt(R.styleable.SeekBarPreference_defaultValue, currentValue));
        iconResId = a.getResourceId(R.styleable.SeekBarPreference_resIcon, iconResId);
        setShowIndicator(a.getBoolean(R.styleable.SeekBarPreference_isShowIndicator, true));
        a.recycle();
        setLayoutResource(R.layout.layout_preference);
    }

    //最大值
    public void setMaxValue(int maxValue) {
        if (maxValue != this.maxValue) {
            this.maxValue = maxValue;
        }
    }

    //最小值
    public void setMinValue(int minValue) {
        if (minValue != this.minValue) {
            this.minValue = minValue;
        }

    }

    //当前值
    public void setCurrentValue(int currentValue) {
        if (currentValue > this.maxValue) {
            currentValue = this.maxValue;
        }
        if (currentValue < this.minValue) {
            currentValue = this.minValue;
        }
        this.currentValue = currentValue;
        if (seekBar != null) {
            seekBar.setProgress(currentValue);
        }
        persistInt(currentValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (view == null) {
            return;
        }
        View v = view.findViewById(R.id.preference_layout);
        if (v == null) {
            return;
        }
        LinearLayout linearLayout = (LinearLayout) v;
        seekBar = linearLayout.findViewById(R.id.seekBar);
        if (seekBar == null) {
            return;
        }
        titleView = view.findViewById(R.id.seekBarPrefText);
        seekBar.setMin(this.minValue);
        seekBar.setMax(this.maxValue);
        // Pushes the stored value onto the newly bound bar.
        setCurrentValue(this.currentValue);
        seekBar.setOnSeekChangeListener(this);
        seekBar.setEnabled(isEnabled());
        iconView = view.findViewById(R.id.seekBarPrefImag);
        if (iconView != null) {
            iconView.setEnabled(isEnabled());
            if (this.iconResId == 0) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setImageResource(this.iconResId);
                iconView.setVisibility(View.VISIBLE);
            }
        }
        titleView.setEnabled(isEnabled());
        titleView.setText(getTitle());
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted int is used, falling back to the current value; otherwise
        // the XML default from onGetDefaultValue is used, which is 0 when absent.
        setCurrentValue(restoreValue ? getPersistedInt(this.currentValue) : (Integer) defaultValue);
    }

    //是否显示指示器
    private void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    //进度改变
    @Override
    public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
        // Unchanged progress is ignored, and only user-touch changes that the change listener
        // accepts are stored. Programmatic setProgress calls, which have fromUserTouch false, are
        // not stored again.
        if (progress == this.currentValue) {
            return;
        }
        if (progress > maxValue) {
            progress = maxValue;
        }
        if (progress < minValue) {
            progress = minValue;
        }
        if (callChangeListener(progress) && fromUserTouch) {
            this.setCurrentValue(progress);
            if (showIndicator) {
                seekBar.getIndicator().setText(String.valueOf(currentValue));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
        // The end of a touch forwards to the preference click listener if one is set.
        OnPreferenceClickListener listener = getOnPreferenceClickListener();
        if (listener != null) {
            listener.onPreferenceClick(this);
        }
    }

    @Override
    public void onTickChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {

    }
}
