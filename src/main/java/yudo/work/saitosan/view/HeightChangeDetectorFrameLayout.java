/*
 * Guesses whether the soft keyboard is open each time this frame layout changes size, and notifies
 * every listener in keyboardListeners. The guess compares the bottom of the window's visible
 * display frame with the root view's height. Notifications go out on every size change, not only
 * when the state flips, so a listener can receive the same state several times in a row.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class HeightChangeDetectorFrameLayout extends FrameLayout {
	
	public interface KeyboardVisibilityListener {
		void onKeyboardShown();
		void onKeyboardHidden();
	}
	
	public ArrayList<KeyboardVisibilityListener> keyboardListeners;
	
	public HeightChangeDetectorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.keyboardListeners = new ArrayList<KeyboardVisibilityListener>();

	}
	
	public HeightChangeDetectorFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.keyboardListeners = new ArrayList<KeyboardVisibilityListener>();
	}

	public final void notifyKeyboardHidden() {
		for (KeyboardVisibilityListener listener : keyboardListeners) {
			listener.onKeyboardHidden();
		}
	}

	public final void notifyKeyboardShown() {
		for (KeyboardVisibilityListener listener : keyboardListeners) {
			listener.onKeyboardShown();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		Rect r = new Rect();

		getWindowVisibleDisplayFrame(r);

		int screenHeight = getRootView().getHeight();
		// Example: root height 1920 and visible bottom 1100 give 820, which is above 288 (15% of
		// 1920), so the keyboard counts as shown. A visible bottom of 1920 gives 0, which counts
		// as hidden.
		int keypadHeight = screenHeight - r.bottom;

	    if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
	        // keyboard is opened
	    	notifyKeyboardShown();
	    }
	    else {
	        // keyboard is closed
	    	notifyKeyboardHidden();
	    }
	}

}
