/*
 * A FrameLayout whose onInterceptTouchEvent always returns true, so every touch gesture is claimed
 * by this container and routed to its own onTouchEvent instead of its child views.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class AnimWebView extends FrameLayout {
    public AnimWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
