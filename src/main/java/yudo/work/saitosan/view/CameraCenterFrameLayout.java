/*
 * Lays out every child at the container's full width and at a height taken from the scale ratio
 * inherited from CameraFrameLayout. The child is centred vertically, so any overflow is cut
 * equally from top and bottom.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraCenterFrameLayout extends CameraFrameLayout {

	public CameraCenterFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraCenterFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
		// Example: width 1080 with scale (4, 3) gives ceil(4 × 1080 / 3) = 1440. In a 1920 px tall
		// container, top = (1920 − 1440) / 2 = 240.
		final int height = (int)Math.ceil(scaleWidth * width * 1.0f / scaleHeight);

		final int top = (b - t - height) / 2;
		View child;

		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			// Children are laid out 2 px wider than the container.
			child.layout(0, top, 0 + width + 2, top + height);
		}
	}
}
