/*
 * Frame layout that takes its width from the parent and derives its height from a stored original
 * size, keeping that size's aspect ratio. The original size comes from the origin_width and
 * origin_height XML attributes or from setOriginSize.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 固定サイズの元画像向けのViewLayout。
 *
 * 横幅のみ固定させる。縦幅はサイズ調整される。
 * 元画像の縦幅が横幅に対しての何割か計算し、レスポンシブWebのように横幅に合わせて
 * 縦幅が変化する。
 */
public class FixedWidthLayout extends FrameLayout {
    public int originWidth = 0;
    public int originHeight = 0;

    public FixedWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FixedWidthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        this.originWidth = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "origin_width", 0);
        // Missing attributes read as 0, which leaves measuring to the default FrameLayout
        // behavior.
        this.originHeight = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "origin_height", 0);
    }

    /**
     * 元サイズを指定する
     */
    public void setOriginSize(int width, int height) {
        this.originWidth = width;
        // Does not request a layout itself, so the new size applies at the next measure pass.
        this.originHeight = height;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.originWidth > 0 && this.originHeight > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: an origin of 750x300 at a width of 1080 gives ceil(300*1080/750) = 432 px,
            // and ceil rounds any fractional height up.
            int height = (int) Math.ceil(this.originHeight * width * 1.0F / this.originWidth);

            int newWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int newHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            // Both specs are forced to EXACTLY so that children are measured against the computed
            // size.
            super.onMeasure(newWidth, newHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
