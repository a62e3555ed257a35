/*
 * Multi-line text field that scrolls its own content and decides on each touch event whether its
 * parent may intercept. ACTION_MOVE events are compared to get a scroll direction. After normal
 * dispatch, the parent is told not to intercept while the content can still scroll that way.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class ScrollableEditText extends AppCompatEditText {

    public float lastTouchY;
    /**
     * -1 after the finger moves down, 1 otherwise, 0 before the first move; e.g. Y going from 300
     * to 320 gives -1.
     */
    public int scrollDirection;

    public ScrollableEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupScrolling();
    }

    public ScrollableEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupScrolling();
    }

    public final void setupScrolling() {
        setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = ev.getY();
            } break;

            case MotionEvent.ACTION_MOVE: {
                if (ev.getY() > lastTouchY) {
                    scrollDirection = -1;
                } else {
                    scrollDirection = 1;
                }
                lastTouchY = ev.getY();
            } break;
        }
        boolean result = false;
        try {
            // Exceptions from normal dispatch are printed and the event reports false.
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // keep the parent from stealing the gesture while this view can still scroll
        boolean canScrollDirection = this.canScrollVertically(scrollDirection);
        // Checked on every event, so once the content reaches its edge the parent can take over
        // mid-drag.
        getParent().requestDisallowInterceptTouchEvent(canScrollDirection);
        return result;
    }
}
