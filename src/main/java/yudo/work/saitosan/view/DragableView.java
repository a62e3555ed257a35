/*
 * Lets the user drag a view around by rewriting its left and top margins as the finger moves. The
 * view registers itself as its own touch listener. A down event records how far the touch point
 * sits from the current margins, and each move event sets the margins so that distance is kept.
 * limitX and limitY are hooks where subclasses can clamp positions; here they return the value
 * unchanged.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/*
 * タッチしたレイアウトを好きな位置に動かす
 */

public class DragableView extends FrameLayout implements View.OnTouchListener {
    public ViewParent parent;
    //タッチした位置とviewの左上位置のオフセット
    public int offsetX;
    public int offsetY;

    public DragableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupTouch();
    }

    public DragableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupTouch();
    }

    public int limitX(int x) {
        return x;
    }

    public int limitY(int y) {
        return y;
    }

    public final void setupTouch() {
        this.setOnTouchListener(this);
    }

    public void setViewMargin(View v, int leftMargin, int topMargin) {
        // Requires margin-based layout params, so the view must sit in a parent that supplies
        // MarginLayoutParams; otherwise the cast fails.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        margin.leftMargin = leftMargin;
        margin.topMargin = topMargin;
        v.setLayoutParams(margin);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Raw screen coordinates are used. Example: a left margin of 100 and a touch at
                // raw x 150 give an offset of 50, so moving to 220 then sets the margin to 170.
                this.offsetX = x - margin.leftMargin;
                this.offsetY = y - margin.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                setViewMargin(v, limitX(x - this.offsetX), limitY(y - this.offsetY));
                break;
        }

        this.requestLayout();
        // Consuming every event keeps the following move events coming to this listener.
        return true;
    }
}
