/*
 * Draws a vertical brightness bar for one hue and saturation, running from full brightness at the
 * top to black at the bottom, with a thumb outline marking the current value. The hsv array is the
 * state: setColor replaces it, touches rewrite only its brightness, and onDraw reads it to place
 * the thumb. onDraw also rebuilds the gradient whenever gradientShader has been cleared. Each drag
 * reports the resulting color to the listener.
 */
package yudo.work.saitosan.view.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.log2.Logger;

import app.ui.callback.IntListener;

public class ColorSlider extends View {
    public IntListener colorChangeListener;
    public Paint fillPaint;
    /**
     * Last color passed to setColor; touches change hsv but not this field, so it only serves
     * setColor's change test.
     */
    public int color = 0;
    /**
     * Hue, saturation and brightness of the current color; getColor and the thumb position are
     * derived from it.
     */
    public float[] hsv = {0f, 0f, 1f};
    public float barX;
    public float barWidth;
    public Shader gradientShader;
    public Paint strokePaint;
    public float thumbHeight;

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public ColorSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    public final void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        // Replaces the hsv initializer with the HSV of the starting color field.
        Color.colorToHSV(color, hsv);
    }

    /**
     * With immediate false, hue and saturation follow color but the bar keeps its own brightness;
     * with true, all three come from color. A repeat of the same color is ignored unless immediate
     * is set.
     */
    public void setColor(int color, boolean immediate) {
        Logger.log("sss", "setColor: " + this.color + " => " + color + " " + immediate);

        if (this.color != color || immediate) {
            this.color = color;

            // Saved before colorToHSV overwrites the whole array.
            float v = hsv[2];

            Color.colorToHSV(color, hsv);

            // Keep the current brightness unless the color is set outright
            if (!immediate) {
                hsv[2] = v;
            }

            // Cleared so onDraw rebuilds the gradient for the new hue and saturation.
            gradientShader = null;
            invalidate();
        }
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns the live array, so a caller's writes change the slider's state without a redraw.
     */
    public float[] getColorHSV() {
        return hsv;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        // The gradient runs top to bottom from the color at full brightness to black, matching the
        // touch mapping where the top is brightness 1.
        if (gradientShader == null) {
            float[] endHsv = new float[3];

            endHsv[0] = hsv[0];
            endHsv[1] = hsv[1];
            endHsv[2] = 1f;

            gradientShader = new LinearGradient(
                    0f,
                    0f,
                    0f,
                    getHeight(),
                    Color.HSVToColor(endHsv),
                    Color.BLACK,
                    Shader.TileMode.CLAMP
            );

            fillPaint.setShader(gradientShader);
        }

        canvas.drawRect(new RectF(barX, 0, barX + barWidth, getHeight()), fillPaint);

        // The thumb's top sits one thumb height above the brightness line and is then clamped into
        // the view. Example: height 400 gives thumbHeight 6 after onSizeChanged; brightness 0.5
        // gives 200 - 6 = 194, and brightness 1 gives -6, clamped to 0.
        float y = (1f - hsv[2]) * getHeight() - thumbHeight;

        y = Math.max(y, 0);
        y = Math.min(y, getHeight() - thumbHeight);

        canvas.drawRect(
                new RectF(0, y, getWidth(), y + thumbHeight),
                strokePaint
        );
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full offered size whatever the spec mode. Whichever of onMeasure or
        // onSizeChanged ran last decides the bar width (90% here, 80% there) and the thumb height
        // (5 px here).
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        barWidth = 0.9f * w;
        thumbHeight = 5f;
        barX = (w - barWidth) / 2f;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            // The HSV array saved under "color" replaces the current state; the base view's state
            // is kept under "super".
            hsv = ((Bundle) state).getFloatArray("color");
            super.onRestoreInstanceState(((Bundle) state).getParcelable("super"));
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putFloatArray("color", hsv);
        bundle.putParcelable("super", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Centers the bar at 80% of the width and makes the thumb 1.5% of the height.
        barWidth = w * 0.8f;
        barX = (w - barWidth) / 2f;
        thumbHeight = h * 0.015f;
        // The gradient spans the view height, so it is rebuilt on the next draw.
        gradientShader = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Down and move set the brightness from the touch height, clamped to the view. With height
        // 400, a touch at y 100 gives 1 - 100/400 = 0.75, and a touch above the top gives 1.
        // Returning true keeps the move events coming.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float y = event.getY();

            y = Math.max(y, 0);
            y = Math.min(y, getHeight());

            hsv[2] = 1f - y / getHeight();

            invalidate();

            // notify
            if (colorChangeListener != null) {
                colorChangeListener.onChanged(getColor());
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setOnColorChangeListener(IntListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }
}
