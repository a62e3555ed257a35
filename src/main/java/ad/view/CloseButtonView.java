/*
 * Builds a transparent bottom-left image button that shows the ad config's close image. The square
 * box is sized from two dpToPx values and the icon is a smaller square inside it; the box size is
 * worked out while the layout params are built and is read back through the getters.
 */
package ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ad.sdk.util.StringUtils;

public class CloseButtonView extends ImageView {
    public Context context;
    public AdConfig adInfo;
    /**
     * Both stay 0 until createLayoutParams runs, which the constructor triggers through initView.
     */
    public int width = 0;
    public int height = 0;

    public CloseButtonView(Context context, AdConfig adInfo) {
        super(context);
        this.context = context;
        this.adInfo = adInfo;
        initView();
    }


    public void initView() {
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        setLayoutParams(createLayoutParams());
        setImageBitmap(createIcon());
    }

    public int getButtonWidth() {
        return width;
    }

    public int getButtonHeight() {
        return height;
    }


    public final FrameLayout.LayoutParams createLayoutParams() {
        int radius = (int) StringUtils.dpToPx(context, 20);
        int padding = (int) StringUtils.dpToPx(context, 5);
        // The box side is twice the radius plus the padding, so if dpToPx gives 40 and 10 the
        // button is 90 by 90.
        width = radius * 2 + padding;
        height = radius * 2 + padding;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.LEFT);
        lp.setMargins(padding, lp.topMargin, lp.rightMargin, padding);

        // CENTER draws the radius-sized icon unscaled in the middle of the larger box.
        setScaleType(ScaleType.CENTER);

        return lp;
    }

    public final Bitmap createIcon() {
        int radius = (int) StringUtils.dpToPx(context, 20);
        return Bitmap.createScaledBitmap(adInfo.getCloseImage().getBitmap(), radius, radius, true);
    }

    public void release() {
        setImageBitmap(null);
        adInfo = null;
        context = null;
    }

}
