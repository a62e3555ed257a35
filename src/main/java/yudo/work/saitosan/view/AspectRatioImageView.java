package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that keeps the aspect ratio of its image
 */
public class AspectRatioImageView extends AppCompatImageView {

    /**
     * Width divided by height. Zero or less means no ratio is set and the view measures normally.
     */
    public float aspectRatio = 0;

    /**
     * 0 means the height drives the width and 1 means the width drives the height. Other values
     * throw when measured.
     */
    public int dominantMeasurement = 1;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Both sizes default to 0. Width 16 and height 9 give a ratio of about 1.78.
            int originWidth = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "originWidth", 0);
            int originHeight = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "originHeight", 0);
            aspectRatio = originHeight != 0 ? (float) originWidth / originHeight : 0;
        }
    }

    /**
     * Width 400 and height 300 give a ratio of about 1.33. The view is then laid out again with
     * it.
     */
    public void setOriginalSize(int originWidth, int originHeight) {
        this.aspectRatio = originHeight != 0 ? ((float) originWidth) / originHeight : 0;
        requestLayout();
    }

    public float getAspectRatio () {
        return aspectRatio;
    }

    public int getDominantMeasurement() {
        return dominantMeasurement;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //check if aspect ratio has been set
        if (aspectRatio <= 0) {
            //measure as normal - no aspect ratio set
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            //measure with regards to aspect ratio
            switch (dominantMeasurement) {
                // Height 300 at ratio 1.5 gives width 450. Both sizes are forced EXACTLY, so the
                // parent's width limit is not applied.
                case 0:
                    //height is the dominant measurement so we ignore the width spec
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                    //determine the width ourselves
                    int newWidth = (int) (heightSize * aspectRatio);
                    int newWidthMeasSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    int exactHeightMeasSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                    //measure again with exact sizes
                    super.onMeasure(newWidthMeasSpec, exactHeightMeasSpec);
                    break;
                // Width 400 at ratio 1.6 gives height 250. The int cast drops any fraction, so
                // 333.3 becomes 333.
                case 1:
                    //Width is the dominant measurement so we ignore the height spec
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

                    //determine the height ourselves
                    int newHeight = (int) (widthSize / aspectRatio);
                    int exactWidthMeasSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    int newHeightMeasSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

                    //measure again with exact sizes
                    super.onMeasure(exactWidthMeasSpec, newHeightMeasSpec);
                    break;
                default:
                    throw new IllegalStateException("Unknown measurement with ID " + dominantMeasurement);
            }
        }
    }

    /**
     * Only 0 and 1 are accepted, so onMeasure never reaches its default branch through this
     * setter.
     */
    public void setDominantMeasurement(int measurement) {
        if (measurement != 0 && measurement != 1) {
            throw new IllegalArgumentException("Invalid measurement type.");
        } else {
            this.dominantMeasurement = measurement;
            requestLayout(); //request layout because we need to recalculate
        }
    }
}
