/*
 * Changes only the initial drawing setup of IconGaugeView, by filling its inherited fields with
 * the chip bar bitmap and fixed pixel rectangles.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;

import yudo.work.saitosan.R;

public class ChipIconGaugeView extends IconGaugeView {
	public ChipIconGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ChipIconGaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * The source rectangle covers the whole decoded bitmap. gaugeRect starts with left equal to
	 * right, at 43, so it has zero width.
	 */
	@Override public void onInit() {
		background = BitmapFactory.decodeResource(getResources(), R.drawable.home_friend_chip_bar);
		backgroundSrc = new Rect(0, 0, background.getWidth(), background.getHeight());
		backgroundDst = new Rect(40, 7, 220, 47);
		gaugeRect     = new Rect(43, 10, 43, 44);
	}
}
