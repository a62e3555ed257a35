/*
 * Arranges children from left to right and wraps to a new line when the next child would exceed
 * the available width. onMeasure measures every child and sums line heights to size the container.
 * onLayout repeats the wrapping with the measured sizes, records each line's views, height and
 * horizontal start in the three line lists, then places children line by line. Container gravity
 * shifts each line horizontally and the whole block vertically, while each child's LayoutParams
 * gravity aligns it vertically within its line.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.event.AttrIds;

import java.util.ArrayList;
import java.util.List;

/**
 * layout_minWidthとlayout_minHeightは無視される
 */
@TargetApi(14)
public class FlowLayout extends ViewGroup {
    /**
     * Per-line results, rebuilt from scratch on every onLayout: the views, the tallest child
     * height including margins, and the x where the line starts. The three lists stay
     * index-aligned.
     */
    public final List<List<View>> lineViews = new ArrayList<>();
    public final List<Integer> lineHeights = new ArrayList<>();
    public final List<Integer> lineOffsets = new ArrayList<>();

    /**
     * Container gravity. setGravity fills in START or TOP when a part is missing.
     */
    public int gravity = Gravity.START | Gravity.TOP;

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The first attribute of AttrIds.attrs is applied through setGravity only when it is
        // positive; otherwise the START|TOP default stays.
        TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.attrs, defStyle, 0);
        try {
            int layoutGravity = array.getInt(0, -1);
            if (layoutGravity > 0) {
                setGravity(layoutGravity);
            }
        } finally {
            array.recycle();
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill both dimensions.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejects params of other classes so the ViewGroup converts them through
        // generateLayoutParams, which keeps the casts to FlowLayout.LayoutParams below valid.
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        lineViews.clear();
        lineHeights.clear();
        lineOffsets.clear();

        // Inner width available to a line. Height stays the full height, padding included, for the
        // vertical gravity calculation.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight();

        int childTop = getPaddingTop();

        List<View> lineViews = new ArrayList<>();
        int lineHeight = 0;
        int lineWidth = 0;

        // The mask drops the layout-direction bit, so START acts as LEFT and END as RIGHT. The
        // factor is the share of a line's free space placed before it.
        final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        float horizontalGravityFactor;
        switch (horizontalGravity) {
            case Gravity.CENTER_HORIZONTAL:
                horizontalGravityFactor = .5f;
                break;

            case Gravity.RIGHT:
                horizontalGravityFactor = 1f;
                break;

            default:
                horizontalGravityFactor = 0f;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space and are left out of every line.
            if (child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if (lineWidth + childWidth > width) {
                lineHeights.add(lineHeight);
                this.lineViews.add(lineViews);
                lineOffsets.add((int) (horizontalGravityFactor * (width - lineWidth)) + getPaddingLeft());

                childTop += lineHeight;

                lineHeight = 0;
                lineWidth = 0;
                lineViews = new ArrayList<>();
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            lineViews.add(child);
        }
        // The loop never closes the last line, so it is recorded here; with no visible children
        // this adds one empty line of height 0.
        lineHeights.add(lineHeight);
        this.lineViews.add(lineViews);
        lineOffsets.add((int) (horizontalGravityFactor * (width - lineWidth)) + getPaddingLeft());

        childTop += lineHeight;

        // Vertical gravity moves the whole block. childTop now holds the content bottom, so the
        // free space is the full height minus that value. Example: at height 500 with content
        // ending at 300, center adds 100 and bottom adds 200.
        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int verticalGravityMargin;
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL:
                verticalGravityMargin = (height - childTop) / 2;
                break;

            case Gravity.BOTTOM:
                verticalGravityMargin = height - childTop;
                break;

            default:
                verticalGravityMargin = 0;
        }

        int lineNum = this.lineViews.size();
        // The second pass restarts from the top padding and places children using the recorded
        // lines.
        childTop = getPaddingTop();
        for (int i = 0; i < lineNum; i++) {
            lineHeight = lineHeights.get(i);
            lineViews = this.lineViews.get(i);
            int childLeft = lineOffsets.get(i);

            int size = lineViews.size();
            for (int j = 0; j < size; j++) {
                View child = lineViews.get(j);
                if (child.getVisibility() == GONE) {
                    continue;
                }

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Children asking for MATCH_PARENT height are measured again here, so their height
                // equals the line height minus their vertical margins.
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    int widthSpec;
                    if (lp.width == LayoutParams.MATCH_PARENT) {
                        widthSpec = MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY);
                    } else if (lp.width < 0) {
                        widthSpec = MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.AT_MOST);
                    } else {
                        widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                    }

                    int heightSpec;
                    heightSpec = lineHeight - lp.topMargin - lp.bottomMargin;
                    heightSpec = MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY);

                    child.measure(widthSpec, heightSpec);
                }

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int childGravityMargin = 0;
                // Only exact CENTER, CENTER_VERTICAL or BOTTOM values move a child inside its
                // line; the default of -1, or TOP, leaves it at the top of the line.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.CENTER:
                        case Gravity.CENTER_VERTICAL:
                            childGravityMargin = (lineHeight - childHeight - lp.topMargin
                                    - lp.bottomMargin) / 2;
                            break;

                        case Gravity.BOTTOM:
                            childGravityMargin = lineHeight - childHeight - lp.topMargin
                                    - lp.bottomMargin;
                            break;

                        default:
                            childGravityMargin = 0;
                    }
                }

                // The top edge combines the line top, the child's top margin, its in-line gravity
                // offset and the block's vertical gravity offset.
                child.layout(childLeft + lp.leftMargin,
                        childTop + lp.topMargin + childGravityMargin + verticalGravityMargin,
                        childLeft + childWidth + lp.leftMargin,
                        childTop + childHeight + lp.topMargin + childGravityMargin + verticalGravityMargin);

                // Advances past the child and both of its horizontal margins.
                childLeft += childWidth + lp.leftMargin + lp.rightMargin;
            }

            childTop += lineHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default measurement runs first; setMeasuredDimension replaces the result at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxLineWidth = 0;

        // Width available to a line, excluding horizontal padding. height starts at the vertical
        // padding and gains the height of each finished line.
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();

        int lineWidth = 0;
        int lineHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            boolean lastChild = i == childCount - 1;

            if (child.getVisibility() == GONE) {
                // A GONE last child still has to close the open line, because the normal closing
                // step below is skipped.
                if (lastChild) {
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    height += lineHeight;
                }
                continue;
            }

            // Measure the child.
            measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, height);

            // Update the widths and heights depending on the childs measurements.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int layoutWidth = 0;
            int width2 = 0;
            int childSizeHeight = 0;
            int childHeightMode = MeasureSpec.AT_MOST;

            // Each child is measured again with specs built from its params. A MATCH_PARENT width
            // gets the inner width minus margins exactly, WRAP_CONTENT gets the inner width as a
            // maximum, and a fixed width is used as given.
            if (lp.width == LayoutParams.MATCH_PARENT) {
                layoutWidth = widthSpecSize - (lp.leftMargin + lp.rightMargin);
                width2 = MeasureSpec.EXACTLY;
            } else {
                if (lp.width < 0) {
                    layoutWidth = widthSpecSize;
                    width2 = MeasureSpec.AT_MOST;
                } else {
                    layoutWidth = lp.width;
                    width2 = MeasureSpec.EXACTLY;
                }
            }

            // A fixed height is exact. Otherwise an UNSPECIFIED parent (mode 0) lets the child
            // choose its height, and any other mode caps the child at the parent's height size.
            if (lp.height >= 0) {
                childSizeHeight = lp.height;
                childHeightMode = MeasureSpec.EXACTLY;
            } else if (heightSpecMode == 0) {
                childSizeHeight = 0;// Explicitly ask for our preferred height.
                childHeightMode = 0;
            } else {
                childSizeHeight = heightSpecSize;
            }

            child.measure(MeasureSpec.makeMeasureSpec(layoutWidth, width2),
                    MeasureSpec.makeMeasureSpec(childSizeHeight, childHeightMode));

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            lineWidth += childWidth;
            // Overflow closes the previous line by recording its width and height, and this child
            // starts the next line. Example: with an inner width of 300 and children 120 wide, the
            // third child makes 360, so the first line counts 240 and the third child starts line
            // two at 120.
            if (lineWidth > widthSpecSize) {
                maxLineWidth = Math.max(maxLineWidth, lineWidth - childWidth);
                height += lineHeight;
                lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                lineWidth = childWidth;
            } else {
                lineHeight = Math.max(lineHeight,
                        child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }

            // The last child closes whatever line is still open.
            if (lastChild) {
                maxLineWidth = Math.max(maxLineWidth, lineWidth);
                height += lineHeight;
            }
        }

        width = maxLineWidth + (getPaddingLeft() + getPaddingRight());

        int widthSize;
        int heightSize;

        // An EXACTLY width reports the inner width, which is the spec size minus horizontal
        // padding. Other modes use the widest line plus padding.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            widthSize = widthSpecSize;
        } else {
            widthSize = width;
        }

        // An EXACTLY height keeps the given size; otherwise the summed line heights plus vertical
        // padding are used.
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            heightSize = heightSpecSize;
        } else {
            heightSize = height;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @TargetApi(14)
    public void setGravity(int gravity) {
        // An unchanged value is ignored, so no relayout is requested. A value missing its
        // horizontal part gets START, and one missing its vertical part gets TOP.
        if (this.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;

            requestLayout();
        }
    }

    /**
     * Margin params plus a per-child gravity that is used only for vertical alignment within a
     * line; -1 means none.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = -1;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The first attribute of AttrIds.legacyAttrs supplies the gravity, which defaults to
            // -1.
            TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.legacyAttrs);
            try {
                gravity = array.getInt(0, -1);
            } finally {
                array.recycle();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
