/*
 * Draws a round hue and saturation wheel, darkened to the current brightness, with a small ring
 * marking the chosen point. Touches inside the circle become a new hue and saturation. The hsv
 * array is the state, read and written by the other classes. The wheel image is cached in
 * wheelBitmap and rebuilt by onSizeChanged, setColor and setColorV, the last two only once a first
 * bitmap exists. Sizes are reported through SizeListener so a container can match its height.
 */
package yudo.work.saitosan.view.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.callback.IntListener;

public class ColorWheel extends View {
    public IntListener colorChangeListener;
    public RectF thumbRect;
    public Paint thumbPaint;
    public SizeListener sizeListener;
    /**
     * Hue in degrees, saturation as the distance from the centre over the radius, and brightness,
     * which only darkens the wheel.
     */
    public float[] hsv = {0f, 0f, 1f};
    /**
     * Set in onSizeChanged; createWheelBitmap reads it for the circle and the radial gradient, so
     * it must be set before any rebuild.
     */
    public int radius;
    public Bitmap wheelBitmap;
    public Paint huePaint;
    public Paint shadePaint;

    public ColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public ColorWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    public final Bitmap createWheelBitmap(final int width, final int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Thirteen stops 30 degrees apart start at hue 180, so the sweep's zero angle, pointing
        // right, is hue 180 and the left side is hue 0. The last stop equals the first, closing
        // the circle.
        int[] hue = new int[13];
        float[] hsv = {0f, 1f, 1f};

        for (int i = 0; i < 13; ++i) {
            hsv[0] = (180 + i * 30) % 360;
            hue[i] = Color.HSVToColor(hsv);
        }

        hue[12] = hue[0];

        Shader hueShader = new SweepGradient(width / 2, height / 2, hue, null);
        // White at the centre fades to clear at the rim, laid over the hues, so saturation rises
        // from 0 at the centre to 1 at the edge, matching d / radius in onTouchEvent.
        Shader lightShader = new RadialGradient(width / 2, height / 2, radius, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(hueShader, lightShader, PorterDuff.Mode.SRC_OVER);

        huePaint.setShader(composeShader);

        Canvas c = new Canvas(b);

        c.drawCircle(width / 2, height / 2, radius, huePaint);

        // Darken the wheel according to the current brightness
        int alpha = (int) (255 * (1f - this.hsv[2]));

        shadePaint.setColor(Color.argb(alpha, 0, 0, 0));
        c.drawCircle(width / 2, height / 2, radius, shadePaint);

        return b;
    }

    public final void initPaints() {
        thumbPaint = new Paint();
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(2);
        thumbPaint.setARGB(128, 0, 0, 0);

        huePaint = new Paint();
        huePaint.setAntiAlias(true);
        huePaint.setDither(true);

        shadePaint = new Paint();
        shadePaint.setAntiAlias(true);
        shadePaint.setDither(true);

        thumbRect = new RectF();
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        int x = getWidth() / 2;
        int y = getHeight() / 2;

        // The bitmap is square with side 2 * radius, so this offset centres it in the view.
        canvas.drawBitmap(wheelBitmap, x - radius, y - radius, null);

        // Reverses the touch mapping: since the hue is 180 plus the touch angle, negating cos and
        // sin puts the thumb back at the touched point. Example: hue 180 and saturation 1 give cos
        // -1, so the thumb lands radius pixels right of the centre.
        double angleRad = (float)Math.toRadians(hsv[0]);

        x += (int) (-Math.cos(angleRad) * hsv[1] * radius);
        y += (int) (-Math.sin(angleRad) * hsv[1] * radius);

        // The thumb ring's diameter is 7.5% of the radius, e.g. 15 px for radius 200.
        float size = radius * 0.075f;
        float halfSize = size / 2f;

        float left = (int) (x - halfSize);
        float top = (int) (y - halfSize);

        thumbRect.set(left, top, left + size, top + size);
        canvas.drawOval(thumbRect, thumbPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square of the smaller side and reports it, so a listener hears the size from
        // measuring as well as from onSizeChanged.
        int size = Math.min(w, h);

        setMeasuredDimension(size, size);

        if (sizeListener != null) {
            sizeListener.onSizeReported(size, size);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int size = Math.min(w, h);

        radius = size / 2;

        // Rebuilt here because the circle and both gradients depend on radius.
        wheelBitmap = createWheelBitmap(radius * 2, radius * 2);

        if (sizeListener != null) {
            sizeListener.onSizeReported(size, size);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Offsets from the centre; their distance d is both the inside test and the
            // saturation.
            int dx = x - getWidth() / 2;
            int dy = y - getHeight() / 2;
            double d = Math.sqrt(dx * dx + dy * dy);

            // Touches outside the circle change nothing but are still consumed, so a drag can
            // leave and re-enter the wheel.
            if (d <= radius) {
                // atan2 gives -180 to 180 degrees, so the hue lands between 0 and 360: a touch
                // right of the centre gives 180, and one left of it gives 360.
                hsv[0] = (float) (180 + Math.toDegrees(Math.atan2(dy, dx)));
                hsv[1] = Math.max(0, Math.min(1, (float)(d / radius)));

                invalidate();

                // notify
                if (colorChangeListener != null) {
                    colorChangeListener.onChanged(getColor());
                }
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Takes hue, saturation and brightness. The rebuild is skipped until onSizeChanged has made
     * the first bitmap, since radius is 0 before that.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);

        if (wheelBitmap != null) {
            wheelBitmap = createWheelBitmap(radius * 2, radius * 2);
            invalidate();
        }
    }

    /**
     * Copies only the brightness of color and redraws the darkened wheel; the hue, the saturation
     * and the thumb stay put.
     */
    public void setColorV(int color) {
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);
        this.hsv[2] = hsv[2];

        if (wheelBitmap != null) {
            wheelBitmap = createWheelBitmap(radius * 2, radius * 2);
            invalidate();
        }
    }

    public void setOnColorChangeListener(IntListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    public void setOnSizeChanged(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    /**
     * Receives the square side from onMeasure and onSizeChanged, possibly more than once per
     * layout.
     */
    public interface SizeListener {
        void onSizeReported(int width, int height);
    }
}
