// Stand-in for the third-party com.warkiz.widget.IndicatorSeekBar, written from the app's callers
// (preference/SeekBarPreference and layout_preference): a plain SeekBar that passes its seek events
// to its seek listener, and an indicator that shows a text.
package com.warkiz.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Passes seek events from the platform SeekBar to the listener and shows the indicator text as a
 * tooltip or content description. Unlike the library, onTickChanged is never called and
 * progressFloat always equals progress.
 */
public class IndicatorSeekBar extends SeekBar {

    private final Indicator indicator = new Indicator();

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Indicator getIndicator() {
        return indicator;
    }

    //把SeekBar的事件转给监听器
    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(IndicatorSeekBar.this, progress, (float) progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This passes the current progress as thumbPosOnTick, not a tick index.
                listener.onStartTrackingTouch(IndicatorSeekBar.this, seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    /** Seek events: progress changed, start touch, stop touch, thumb on a tick (no ticks here). */
    public interface OnSeekChangeListener {
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);

        void onTickChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);
    }

    //指示器: 文字显示为提示 (O 以上) 或内容描述
    public class Indicator {
        public void setText(String text) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setTooltipText(text);
            } else {
                setContentDescription(text);
            }
        }
    }
}
