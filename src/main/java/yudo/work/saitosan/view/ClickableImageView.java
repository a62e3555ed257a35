/*
 * Image view that turns on touch feedback through AndroidUtils.enableTouchFeedback from both of
 * its constructors, so instances inflated from XML and those created in code both get it.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.log.AndroidUtils;

/**
 * タッチに反応するImageView
 */
public class ClickableImageView extends AppCompatImageView {
    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouch();
    }

    public ClickableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouch();
    }

    public final void initTouch() {
        AndroidUtils.enableTouchFeedback(this);
    }
}
