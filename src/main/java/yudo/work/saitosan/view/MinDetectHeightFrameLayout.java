/*
 * FrameLayout that, after each layout pass, tells its HeightListeners whether its height is below
 * a threshold read from the minDetechHeightDp XML attribute. The threshold is converted to pixels
 * once at construction. With a threshold of 0, from a missing attribute or null attributes, no
 * listener is ever called. Listeners are notified on every layout, not only when the height
 * crosses the threshold, so a listener sees repeated calls.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.log.AndroidUtils;

import java.util.ArrayList;

/**
 * 最低限の高さを定義できるView<br/>
 * viewが画面表示された後の最低限の高さではないので注意<br/>
 * xmlでの例: <br/>
 * app:minDetechHeightDp="140"
 */
public class MinDetectHeightFrameLayout extends FrameLayout
{
    // 変数系
    public int minDetectHeightPx;
    public ArrayList<HeightListener> listeners;

    // コンストラクタ
    public MinDetectHeightFrameLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.listeners = new ArrayList<HeightListener>();
        readMinDetectHeight(context, attributeSet);
    }
    public MinDetectHeightFrameLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        this.listeners = new ArrayList<HeightListener>();
        readMinDetectHeight(context, attributeSet);
    }

    public void addListener(HeightListener listener)
    {
        // Listeners are kept for the life of the view, and one added twice is notified twice.
        listeners.add(listener);
    }

    // 内部処理系
    public final void readMinDetectHeight(Context context, AttributeSet attributeSet)
    {
        if (attributeSet == null) return;

        final String xmlns="http://schemas.android.com/apk/res-auto";
        // The attribute name is spelled minDetechHeightDp, and the XML must use that spelling for
        // the value to be found.
        int minDetectHeightDp = attributeSet.getAttributeIntValue(xmlns, "minDetechHeightDp", 0);

        this.minDetectHeightPx = AndroidUtils.dpToPx(context, minDetectHeightDp);
    }
    public final void notifyAboveMinHeight()
    {
        for (HeightListener listener : listeners)
        {
            listener.onAboveMinHeight();
        }
    }
    public final void notifyBelowMinHeight()
    {
        for (HeightListener listener : listeners)
        {
            listener.onBelowMinHeight();
        }
    }

    // Override系
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measuring is unchanged: the threshold does not limit the size and only drives
        // notifications.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (this.minDetectHeightPx > 0)
        {
            // With a threshold of 280 px, a layout 250 px tall calls onBelowMinHeight, and one 280
            // px or taller calls onAboveMinHeight.
            if (bottom - top < this.minDetectHeightPx)
            {
                notifyBelowMinHeight();
            }
            else
            {
                notifyAboveMinHeight();
            }
        }
    }

    // リスナー
    public interface HeightListener
    {
        public void onBelowMinHeight();
        public void onAboveMinHeight();
    };
}
