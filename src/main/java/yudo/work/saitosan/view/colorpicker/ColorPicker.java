/*
 * Combines a ColorWheel for hue and saturation with a ColorSlider for brightness, inflated from
 * one layout, and keeps the two in step. A wheel pick sends the wheel's hue and saturation to the
 * slider without touching its brightness. A slider drag copies its brightness into the wheel. Both
 * paths then report the new color to the one outside listener, and setColor pushes one color into
 * both views at once.
 */
package yudo.work.saitosan.view.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ui.callback.IntListener;

import yudo.work.saitosan.R;

public class ColorPicker extends LinearLayout {
    public ColorWheel wheel;
    public ColorSlider slider;
    public IntListener colorChangeListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Shared exit for changes from both views; with no listener set, the color is dropped.
     */
    public final void dispatchColor(int color) {
        if (colorChangeListener != null) {
            colorChangeListener.onChanged(color);
        }
    }

    public final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout's children to the picker, so the lookups
        // below search them.
        View v = inflater.inflate(R.layout.view_color_picker, this);

        wheel = v.findViewById(R.id.color_wheel);
        slider = v.findViewById(R.id.color_slider);

        // Starts the slider from the wheel's color with its brightness too (true), so both show
        // the same value before any touch.
        slider.setColor(wheel.getColor(), true);

        // Keep the picker and the slider as tall as the wheel
        wheel.setOnSizeChanged(new ColorWheel.SizeListener() {
            @Override
            public void onSizeReported(int w, int h) {
                // Skips reports made before the wheel has a size, so the picker is never set to
                // zero height.
                if (w == 0 || h == 0) {
                    return;
                }

                ViewGroup.LayoutParams params1 = getLayoutParams();
                params1.height = h;
                setLayoutParams(params1);

                ViewGroup.LayoutParams params2 = slider.getLayoutParams();
                params2.height = h;
                slider.setLayoutParams(params2);
            }
        });

        wheel.setOnColorChangeListener(new IntListener() {
            @Override
            public void onChanged(int color) {
                // Passing false keeps the slider's own brightness, so a hue or saturation pick
                // leaves the brightness bar in place. The wheel's hue and saturation go at full
                // brightness, since a black color would carry neither.
                slider.setColor(Color.HSVToColor(new float[]{wheel.hsv[0], wheel.hsv[1], 1f}), false);

                dispatchColor(color);
            }
        });

        slider.setOnColorChangeListener(new IntListener() {
            @Override
            public void onChanged(int color) {
                // Only the brightness of the slider's color is taken; the wheel keeps its hue and
                // saturation and redraws darkened.
                wheel.setColorV(color);

                dispatchColor(color);
            }
        });
    }

    /**
     * After each change made through this class the slider holds all three HSV parts, so it serves
     * as the current color.
     */
    public int getColor() {
        return slider.getColor();
    }

    /**
     * Sets both views fully, brightness included; neither view's listener fires, so nothing is
     * dispatched.
     */
    public void setColor(int color) {
        wheel.setColor(color);
        slider.setColor(color, true);
    }

    public void setOnColorChangeListener(IntListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }
}
