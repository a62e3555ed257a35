/*
 * Once setScaleSize() gives a positive width and height, every child is placed at the top-left
 * corner with the container's width and a height scaled from that ratio. Until then, or when there
 * are no children, it lays out like a plain FrameLayout.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 映像View上でカメラView表示位置を補正する為のコンテナ
 */
public class CameraFrameLayout extends FrameLayout {

	/**
	 * Zero means no ratio is set. The fields are protected so subclasses can read them in their
	 * own onLayout.
	 */
	protected int scaleWidth;
	protected int scaleHeight;

	public CameraFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetScale();
	}

	public CameraFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resetScale();
	}

	private void resetScale() {
		scaleWidth  = 0;
		scaleHeight = 0;
	}

	public void setScaleSize(int width, int height) {
		scaleWidth  = width;
		scaleHeight = height;
		// Requests a new layout pass so the new ratio takes effect.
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

		// The height is the width times scaleWidth divided by scaleHeight, rounded up. For
		// example, width 720 with scale (16, 9) gives ceil(16 × 720 / 9) = 1280. A height greater
		// than the container runs past its bottom edge.
		final int height = (int)Math.ceil(scaleWidth * width * 1.0f / scaleHeight);
		View child;

		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			child.layout(0, 0, 0 + width, 0 + height);
		}
	}
}
