/*
 * Gauge variant that, on init, loads one fixed background image and sets the rectangles that the
 * IconGaugeView superclass works with.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;

public class LiveIconGaugeView extends IconGaugeView
{
    public LiveIconGaugeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LiveIconGaugeView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onInit()
    {
        background = BitmapFactory.decodeResource(getResources(), 2131231783);

        backgroundSrc = new Rect(0, 0, background.getWidth(), background.getHeight());
        // The background is scaled from its full size into the fixed box (40, 5) to (220, 49). The
        // gauge rectangle starts with zero width, its left and right both at 43.
        backgroundDst = new Rect(40, 5, 220, 49);

        gaugeRect = new Rect(43, 8, 43, 46);
    }
}
