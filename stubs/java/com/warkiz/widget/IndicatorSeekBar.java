// Stand-in for the third-party com.warkiz.widget.IndicatorSeekBar, written from the app's callers
// (preference/SeekBarPreference and layout_preference): a plain SeekBar that passes its seek events
// to the listener interface c, and an indicator that shows a text.
package com.warkiz.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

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

    //把SeekBar的事件转给c
    public void setOnSeekChangeListener(final c listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.a(IndicatorSeekBar.this, progress, (float) progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.a(IndicatorSeekBar.this, seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.a(IndicatorSeekBar.this);
            }
        });
    }

    /** Seek events: progress changed, start touch, stop touch, thumb on a tick (no ticks here). */
    public interface c {
        void a(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        void a(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void a(IndicatorSeekBar seekBar);

        void a(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);
    }

    //指示器: 文字显示为提示 (O 以上) 或内容描述
    public class Indicator {
        public void a(String text) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setTooltipText(text);
            } else {
                setContentDescription(text);
            }
        }
    }
}
