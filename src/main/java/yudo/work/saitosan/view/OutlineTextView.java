package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that paints a stroked outline beneath its normal text; the outline is off while
 * outlineSize is 0 or less.
 */
public class OutlineTextView extends AppCompatTextView {

    public int outlineSize;
    public int outlineColor;
    public TextPaint paint;
    public Rect textBounds;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        textBounds = new Rect();
        paint.setStyle(Paint.Style.STROKE);
        outlineSize = 0;
        outlineColor = Color.BLACK;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // the outline stroke is drawn first, the normal text is drawn over it
        if (outlineSize > 0) {
            // The text size is copied on every draw so the outline follows later setTextSize
            // calls.
            paint.setTextSize(getTextSize());
            paint.setStrokeWidth(outlineSize);
            paint.setColor(outlineColor);

            String text = getText().toString();
            paint.getTextBounds(text, 0, text.length(), textBounds);

            int x = 0;
            // Only the horizontal part of the gravity moves x; LEFT leaves it at 0. Centering
            // halves the spare width, e.g. width 300 and text 100 give x
            // 100.
            switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER: {
                    // 中央
                    x = (getWidth() - (textBounds.right - textBounds.left)) >> 1;
                } break;
                case Gravity.CENTER_HORIZONTAL: {
                    // 横方向中央
                    x = (getWidth() - (textBounds.right - textBounds.left)) >> 1;
                } break;
                case Gravity.CENTER_VERTICAL: {
                    // 縦方向中央
                    x = (getWidth() - (textBounds.right - textBounds.left)) >> 1;
                } break;
                case Gravity.RIGHT: {
                    // 右寄せ
                    x = getWidth() - (textBounds.right - textBounds.left);
                } break;
            }

            // Uses the first line's baseline, including padding and vertical gravity, as the normal text does.
            int y = getBaseline();
            canvas.drawText(getText().toString(), x, y, paint);
        }

        super.onDraw(canvas);
    }

    /**
     * Neither setter redraws; the new value appears on the next draw.
     */
    public void setOutlineSize(int size) {
        outlineSize = size;
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
    }
}
