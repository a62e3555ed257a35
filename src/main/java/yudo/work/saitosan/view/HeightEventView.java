/*
 * Tells a HeightThresholdListener when this view's laid-out height crosses threshold. Each
 * callback is delivered 200 ms later through postDelayed. onLayout compares the previous height
 * (lastHeight) and the new height against threshold, and it does so only when the layout bounds
 * changed.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HeightEventView extends View {
	
	public interface HeightThresholdListener {
		void onBelowThreshold();
		void onAboveThreshold();
	}

	public int threshold;
	public HeightThresholdListener listener;

	public int lastHeight;
	
	public Runnable belowRunnable;
	public Runnable aboveRunnable;

	public HeightEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();

	}

	public HeightEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();

	}
	
	public final void initialize() {
		belowRunnable = new Runnable() {
			public void run() {
				// The runnables read listener when they run, so they call whichever listener is
				// set at that moment.
				HeightEventView.this.listener.onBelowThreshold();
			}
		};
		
		aboveRunnable = new Runnable() {
			public void run() {
				HeightEventView.this.listener.onAboveThreshold();
			}
		};
		
		listener = null;
		lastHeight = 0;
		threshold = 0;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int boundTop = top;
		int boundBottom = bottom;
		
		// An unchanged layout returns before lastHeight is updated, so the stored height is left
		// as it was.
		if (changed == false) {
			return;
		}

		int specifiedHeight = threshold;
		int height = boundBottom - boundTop;
		int delay = 200;
		
		if (listener != null) {
			// A drop from at or above the threshold to below it posts belowRunnable, and a rise
			// from below it to at or above it posts aboveRunnable. Example: threshold 300,
			// lastHeight 400, new height 250 posts the below callback.
			if (specifiedHeight <= lastHeight) {
				if (height < specifiedHeight) {
					postDelayed(belowRunnable, delay);
				}
			} else if (lastHeight < specifiedHeight) {
				if (specifiedHeight <= height) {
					postDelayed(aboveRunnable, delay);
				}
			} else if (height < specifiedHeight) {
				postDelayed(belowRunnable, delay);
			} else if (specifiedHeight <= height) {
				postDelayed(aboveRunnable, delay);
			}
		}
	
		lastHeight = height;
	}

}
