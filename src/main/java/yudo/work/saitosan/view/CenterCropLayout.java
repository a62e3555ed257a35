/*
 * Stretches each child to the container's width and gives it a height from the ratio set by
 * setScaleSize(). It then centres the child vertically, so a taller child loses equal parts at top
 * and bottom and a shorter one leaves equal gaps. Without a positive ratio, or with no children,
 * it falls back to normal FrameLayout layout. The height uses integer arithmetic and is truncated,
 * unlike the rounding up in CameraFrameLayout.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.log2.Logger;

import yudo.work.saitosan.SaitoApplication;

/**
 * 子Viewを幅に合わせ、縦方向中央に配置するコンテナ
 */
public class CenterCropLayout extends FrameLayout {

	protected int scaleWidth;
	protected int scaleHeight;

	public CenterCropLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetScale();
	}

	public CenterCropLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resetScale();
	}

	private void resetScale() {
		scaleWidth  = 0;
		scaleHeight = 0;
	}

	public void setScaleSize(int width, int height) {
		Logger.debug("CenterCropLayout", "setScaleSize " + width + " " + height);
		// Zero or negative values turn the custom layout off and restore plain FrameLayout
		// placement.
		scaleWidth  = width;
		scaleHeight = height;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (scaleWidth <= 0 || scaleHeight <= 0) {
			super.onLayout(changed, l, t, r, b);
			return;
		}

		final int count = getChildCount();
		if (count <= 0) {
			super.onLayout(changed, l, t, r, b);
			return;
		}

		final int width  = r - l;
		final int height = b - t;

		SaitoApplication.logDebug("CenterCropLayout", "onLayout src x:" + l + " y:" + t + " w:" + width + " h:" + height);

		// srcRatio = srcWidth / srcHeight をdestWidthに合わせてdestHeightを計算
		final int destHeight = (int)(width * scaleWidth / scaleHeight);
		// Example: width 1080, height 1920 and scale (4, 3) give destHeight = 1080 × 4 / 3 = 1440
		// and destY = (1920 − 1440) / 2 = 240. With scale (9, 16), destHeight = 607, because
		// integer division truncates.
		final int destY = (height - destHeight) / 2;
		final int destX = 0;

		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			// A negative destY, which happens when destHeight exceeds the container, moves the
			// child above the top so the overflow is split evenly.
			child.layout(destX, destY, destX + width, destY + destHeight);
		}

		SaitoApplication.logDebug("CenterCropLayout", "onLayout dest x:" + destX + " y:" + destY + " w:" + width + " h:" + destHeight);
	}
}
