/*
 * FrameLayout that caps its height at a value read from the maxHeightDp XML attribute, converted
 * to pixels once at construction. When the cap is set, onMeasure makes both dimensions exact,
 * using the offered width and the smaller of the offered height and the cap.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.log.AndroidUtils;

/**
 * 最大の高さをxmlで設定できるようにしたFrameLayout<br/>
 * app:maxHeightDp="30" などで指定する。
 */
public class MaxHeightFrameLayout extends FrameLayout
{
    public int maxHeightPx;

    public MaxHeightFrameLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        readMaxHeight(context, attributeSet);
    }
    public MaxHeightFrameLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        readMaxHeight(context, attributeSet);
    }
    public final void readMaxHeight(Context context, AttributeSet attributeSet)
    {
        if (attributeSet == null) return;

        final String xmlns="http://schemas.android.com/apk/res-auto";
        // A missing attribute reads as 0, as do null attributes via the early return, and either
        // leaves the layout measuring normally.
        int maxHeightDp = attributeSet.getAttributeIntValue(xmlns, "maxHeightDp", 0);

        this.maxHeightPx = AndroidUtils.dpToPx(context, maxHeightDp);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (this.maxHeightPx <= 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With a cap of 200 px: UNSPECIFIED gives 200, AT_MOST 500 gives 200, and AT_MOST 150
        // gives exactly 150. The layout therefore fills the offered height instead of wrapping its
        // content.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = this.maxHeightPx;
        height = Math.min(height, this.maxHeightPx);

        int widthExactSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightExactSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthExactSpec, heightExactSpec);
    }
}
