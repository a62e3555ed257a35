// Stand-in for com.xw.repo.BubbleSeekBar, a slider widget that no registry serves: a plain SeekBar
// that reports its progress through the widget's listener interface (k).
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    /** Progress listener: a() on every change, b() and c() when a drag ends. */
    public interface k {
        void a(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser);

        void b(BubbleSeekBar bar, int progress, float progressFloat);

        void c(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser);
    }

    public BubbleSeekBar(Context context) {
        super(context);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnProgressChangedListener(final k listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.a(BubbleSeekBar.this, progress, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.b(BubbleSeekBar.this, getProgress(), getProgress());
                listener.c(BubbleSeekBar.this, getProgress(), getProgress(), true);
            }
        });
    }
}
