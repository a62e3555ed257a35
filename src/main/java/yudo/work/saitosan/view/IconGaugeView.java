/*
 * Abstract view that draws a background bitmap, then a filled gauge bar, then an optional icon on
 * top, in that order. Subclasses set background, backgroundSrc, backgroundDst and gaugeRect in
 * onInit, which runs at the end of construction. onDraw and updateGaugeWidth use those fields
 * without null checks. The icon is always drawn into a fixed 54x54 rectangle at the top left.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public abstract class IconGaugeView extends View {
	public Rect iconSrc;
	public Rect iconDst;
	
	public Rect backgroundSrc;
	public Rect backgroundDst;
	
	public Rect gaugeRect;
	
	public Bitmap icon;
	public Bitmap background;
	
	public Paint iconPaint;
	public Paint backgroundPaint;
	public Paint gaugePaint;

	public IconGaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public IconGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public final void initPaints() {
		icon = null;
		iconPaint = new Paint();
		iconPaint.setAntiAlias(false);
		iconDst = new Rect(0, 0, 54, 54);
		
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(false);
		
		gaugePaint = new Paint();
		gaugePaint.setStyle(Paint.Style.FILL);
		
		// onInit runs inside the superclass constructor, before the subclass's own field
		// initializers. A subclass field with an initializer would therefore overwrite whatever
		// onInit assigned to it.
		onInit();
	}
	
	public abstract void onInit();

	public void updateGaugeWidth(int acquired, int current) {
		int MIN_WIDTH = 10;
		int MAX_WIDTH = 164;
		int gaugeWidth;
		
		// The bar is 10 to 174 pixels wide. Example: acquired 50 and current 100 give 50*164/100 +
		// 10 = 92. acquired at or above current gives the full 174, and a zero or negative input
		// gives 0. The division truncates.
		if ((acquired <= 0) || (current <= 0)) {
			gaugeWidth = 0;
		} else if (current <= acquired) {
			gaugeWidth = MAX_WIDTH + MIN_WIDTH;
		} else {
			gaugeWidth = (acquired * MAX_WIDTH / current) + MIN_WIDTH;
		}
		
		gaugeRect.right = gaugeRect.left + gaugeWidth;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawBitmap(background, backgroundSrc, backgroundDst, backgroundPaint);
		canvas.drawRect(gaugeRect, gaugePaint);
		if (icon != null)
			canvas.drawBitmap(icon, iconSrc, iconDst, iconPaint);
	}
	
	public void setGaugeColor(int color) {
		gaugePaint.setColor(color);
	}
	
	/**
	 * iconSrc is recomputed only for a non-null bitmap. A null icon simply stops onDraw from
	 * drawing one.
	 */
	public void setIcon(Bitmap icon) {
		this.icon = icon;
		if (this.icon != null) {
			iconSrc = new Rect(0, 0, this.icon.getWidth(), this.icon.getHeight());
		}
	}

}
