/*
 * Text view that, after each layout, reports to its listener whether its text looks truncated or
 * too long. hasEllipsis is recomputed on every pass, while ellipsized only ever turns on and stays
 * on until reset() clears it.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 3行以上になった場合や末尾が省略された場合を検出し、リスナーに通知するTextView
 */
public class EllipsizeTextView extends AppCompatTextView {
    public boolean ellipsized;
    public boolean hasEllipsis;
    public EllipsizeListener listener;

    public interface EllipsizeListener {
        void onEllipsisChanged(boolean isEllipsized, boolean hasEllipsis);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEllipsized() {
        return this.ellipsized;
    }

    public void reset() {
        this.hasEllipsis = false;
        this.ellipsized = false;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);

        this.hasEllipsis = false;
        Layout layout = this.getLayout();
        if (layout != null) {
            final int lines = layout.getLineCount();

            // More than two lines marks the view as ellipsized even when no text is cut.
            if (lines > 2) {
                ellipsized = true;
            }
            if (lines > 0) {
                // Only the last line is checked for an ellipsis.
                if (layout.getEllipsisCount(lines-1) > 0) {
                    this.hasEllipsis = true;
                }
            }
            // The text also counts as cut when the layout has more lines than getMaxLines allows.
            hasEllipsis = hasEllipsis || (getMaxLines() < lines);
        }

        ellipsized = ellipsized || hasEllipsis;
        // The listener is called on every layout pass, whether or not the flags changed. When
        // there is no text layout yet, hasEllipsis is false and ellipsized keeps its previous
        // value.
        if (listener != null) {
            listener.onEllipsisChanged(ellipsized, hasEllipsis);
        }
    }

    public void setEllipsesListener(EllipsizeListener listener) {
        this.listener = listener;
    }
}
