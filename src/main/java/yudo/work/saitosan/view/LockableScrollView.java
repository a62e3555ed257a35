/*
 * ScrollView whose scrolling can be switched off with setScrollable. Scrolling starts enabled.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView
{
    // 変数系
    public boolean scrollEnabled;

    public LockableScrollView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        this.scrollEnabled = true;
    }

    public LockableScrollView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);

        this.scrollEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // When scrolling is disabled, the short circuit skips super entirely and returns false, so
        // touches are neither intercepted nor consumed here and go on to other handlers.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return scrollEnabled && super.onTouchEvent(event);
    }

    public void setScrollable(boolean value) { this.scrollEnabled = value; }
}
