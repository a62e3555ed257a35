/*
 * Draws a countdown as a bold header line above a larger time line, both centered horizontally and
 * stacked upward from the bottom edge of the view. A CountdownThread is created and started on the
 * first layout, and it is stopped and dropped when the view is detached from the window. The
 * thread reports through CountdownListener. Each callback is queued onto the view with post, so
 * text, paint and visibility changes happen when the view's queue runs them. onRunningChanged
 * shows or hides the view only when the running state changes. onTimeUpdated stores new texts,
 * colors and sizes and then triggers a redraw.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.task.CountdownThread;

import yudo.work.saitosan.R;

public class HappyNewYearView extends View implements CountdownThread.CountdownListener {

    public TextPaint primaryPaint;
    public TextPaint secondaryPaint;

    /**
     * Multiplier applied to the text sizes in onDraw. It starts at 1.0, so sizes are raw pixels
     * until setDensity is called.
     */
    public float density;

    public String primaryText;
    public String secondaryText;

    public float primaryTextSize;
    public float secondaryTextSize;

    public CountdownThread ticker;

    /**
     * Holds the last running state reported, so that a show or hide is posted only when that state
     * flips.
     */
    public boolean visible;

    public Runnable invalidateRunnable;
    public Runnable showRunnable;
    public Runnable hideRunnable;

    public HappyNewYearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public HappyNewYearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();

    }

    public final void initViews() {
        invalidateRunnable = new Runnable() {
            @Override
            public void run() {
                HappyNewYearView.this.invalidate();
            }
        };

        showRunnable = new Runnable() {
            @Override
            public void run() {
                HappyNewYearView.this.setVisibility(VISIBLE);
            }
        };

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                HappyNewYearView.this.setVisibility(GONE);
            }
        };

        primaryPaint = new TextPaint();
        primaryPaint.setTypeface(Typeface.DEFAULT_BOLD);
        primaryPaint.setAntiAlias(false);

        secondaryPaint = new TextPaint();
        secondaryPaint.setTypeface(Typeface.DEFAULT_BOLD);
        secondaryPaint.setAntiAlias(false);

        density = 1.0f;

        visible = getVisibility() == View.VISIBLE;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    @Override
    public void onDetachedFromWindow() {
        // Stopping and nulling the ticker lets a later layout, after reattaching, start a fresh
        // thread instead of reusing a stopped one.
        if (ticker != null) {
            ticker.stopCountdown();
            ticker = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerX = (float)getWidth() * 0.5f;
        float offsetY = (float) getHeight();
        // margin works out to zero, so the header's descent sits directly on the top of the time
        // line's ascent.
        float margin = (0 * density);

        // The time line is drawn first so it can sit at the bottom. Its baseline is the height
        // minus the descent, and offsetY then moves up by the ascent, which is negative. Example:
        // height 200, descent 10, ascent -40 gives a baseline at 190 and a new offsetY of 150, the
        // top of the line.
        if (secondaryText != null) {
            secondaryPaint.setTextSize(secondaryTextSize * density);
            Paint.FontMetrics secondaryFontMetrics = secondaryPaint.getFontMetrics();
            // Centers the text by starting half its measured width to the left of the view's
            // horizontal center.
            float secondaryStartX = centerX - (secondaryPaint.measureText(secondaryText) * 0.5f);
            float secondaryStartY = offsetY - secondaryFontMetrics.descent;

            canvas.drawText(secondaryText, secondaryStartX, secondaryStartY, secondaryPaint);
            offsetY = secondaryStartY - margin + secondaryFontMetrics.ascent;
        }

        if (primaryText != null) {
            primaryPaint.setTextSize(primaryTextSize * density);
            Paint.FontMetrics primaryFontMetrics = primaryPaint.getFontMetrics();
            float primaryStartX = centerX - (primaryPaint.measureText(primaryText) * 0.5f);
            float primaryStartY = offsetY - primaryFontMetrics.descent;

            canvas.drawText(primaryText, primaryStartX, primaryStartY, primaryPaint);
            offsetY = primaryStartY + primaryFontMetrics.ascent;
        }
    }

    @Override
    public void onRunningChanged(CountdownThread thread, final boolean running) {

        // Example: two running=true updates in a row post showRunnable only once, because visible
        // is already true by the second one.
        if (visible != running) {
            if (running) {
                post(showRunnable);
            } else {
                post(hideRunnable);
            }
        }

        visible = running;
    }

    @Override
    public void onTimeUpdated(CountdownThread counter, final String header, final String timeText, final boolean afterTerm) {
        // The values are final and captured, so the posted runnable applies exactly the texts from
        // this callback.
        post(new Runnable() {
            @Override
            public void run() {
                applyTimeUpdate(header, timeText, afterTerm);
            }
        });
    }

    /**
     * The time line stays at size 48 in both states. Both sizes are in units that onDraw
     * multiplies by density.
     */
    private void applyTimeUpdate(String header, String timeText, boolean afterTerm) {
        primaryText = header;
        secondaryText = timeText;

        Resources resources = getResources();
        // Once the target time has passed the primary line grows from 14 to 26 and turns orange;
        // sizes are later scaled by density.
        if (afterTerm) {
            primaryPaint.setColor(resources.getColor(R.color.text_orange));
            secondaryPaint.setColor(resources.getColor(R.color.text_white));
            primaryTextSize = 26;
            secondaryTextSize = 48;
        } else {
            primaryPaint.setColor(resources.getColor(R.color.rect_dark_blue));
            secondaryPaint.setColor(resources.getColor(R.color.text_white));
            primaryTextSize = 14;
            secondaryTextSize = 48;
        }


        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The null check keeps later layout passes from starting extra threads, since onLayout
        // runs many times.
        if (ticker == null) {
            ticker = new CountdownThread(this);
            ticker.start();
        }
    }
}
