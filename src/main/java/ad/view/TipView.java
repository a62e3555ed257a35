/*
 * Shows the clickable text from the ad config as a single-line label, white text on black with a
 * white border, placed in a corner of a FrameLayout. The constructor stores the margins and
 * offsets, then setupView styles the text, narrows the maximum width when the host context is an
 * Activity, fixes the height and builds the layout params. adjustMaxWidth must run before
 * createLayoutParams, because it may clear topOffset, which createLayoutParams adds to the
 * vertical margins.
 */
package ad.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ad.sdk.util.StringUtils;

public class TipView extends TextView {
    public Context context;
    public AdConfig adInfo;
    public int bottomOffset;
    public int edgeOffset;
    public int topOffset;
    public int edgeMargin;
    public int height = 0;

    public TipView(Context context, final AdConfig adInfo, int edgeMargin, int bottomOffset, int edgeOffset,
        int topOffset) {
        super(context);

        this.context = context;
        this.adInfo = adInfo;
        this.edgeMargin = edgeMargin;
        this.bottomOffset = bottomOffset;
        this.edgeOffset = edgeOffset;
        this.topOffset = topOffset;

        setupView();
    }

    public int getTipHeight() {
        return height;
    }


    public final void setupView() {
        setText(adInfo.getClickableConfig().getText());

        setTextColor(Color.WHITE);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);

        GradientDrawable rect = new GradientDrawable();
        rect.setColor(Color.BLACK);
        rect.setStroke((int) StringUtils.dpToPx(context, 2), Color.WHITE);

        // setBackground exists only from API 16, so older releases fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(rect);
        } else {
            setBackgroundDrawable(rect);
        }

        int[] screenSize;
        // Without an Activity no screen size is read, so no maximum width is set and only the
        // single line limits the text.
        if (context instanceof Activity) {
            screenSize = StringUtils.getScreenSize((Activity) context);
            adjustMaxWidth(screenSize[0]);
        }

        // Each dpToPx result is truncated on its own, so results of 60 and 10 give a height of 80,
        // which getTipHeight returns.
        height = (int) StringUtils.dpToPx(context, 30) + (int) StringUtils.dpToPx(context, 5) * 2;
        setLayoutParams(createLayoutParams());

        //set padding.
        int padding = (int) StringUtils.dpToPx(context, 10);
        setPadding(padding, padding, padding, padding);
    }

    public void adjustMaxWidth(int maxWidth) {
        // Width limits apply only to reward and interstitial ads; native ads get no limit here and
        // are placed bottom-right by createLayoutParams.
        if (AdConfig.AdType.REWARD == adInfo.getAdType() || AdConfig.AdType.INTERSTITIAL == adInfo.getAdType()) {
            //should judge if clickable displays simultaneously
            OverlayConfig cbInfo = adInfo.getOverlayConfig();
            ClickableConfig.ClickablePosition clickablePosition = adInfo.getClickableConfig().getPosition();

            if (ClickableConfig.ClickablePosition.RIGHT_BOTTOM == clickablePosition) {
                // edgeMargin goes through dpToPx here, while edgeOffset below is subtracted as it
                // is.
                setMaxWidth(maxWidth - (int) StringUtils.dpToPx(context, 10)
                    - (int) StringUtils.dpToPx(context, this.edgeMargin));
            }

            if (cbInfo != null && cbInfo.isEnabled()) {
                OverlayConfig.OverlayCorner overlayCorner = cbInfo.getCorner();

                // Each of these four pairs puts the overlay on the other horizontal side of the
                // same top or bottom row. When RIGHT_BOTTOM meets LEFT_BOTTOM, the limit set here
                // replaces the one set above.
                if ((ClickableConfig.ClickablePosition.LEFT_TOP == clickablePosition
                    && OverlayConfig.OverlayCorner.RIGHT_TOP == overlayCorner)
                    || (ClickableConfig.ClickablePosition.RIGHT_TOP == clickablePosition
                    && OverlayConfig.OverlayCorner.LEFT_TOP == overlayCorner)
                    || (ClickableConfig.ClickablePosition.RIGHT_BOTTOM == clickablePosition
                    && OverlayConfig.OverlayCorner.LEFT_BOTTOM == overlayCorner)
                    || (ClickableConfig.ClickablePosition.LEFT_BOTTOM == clickablePosition
                    && OverlayConfig.OverlayCorner.RIGHT_BOTTOM == overlayCorner)) {
                    setMaxWidth(
                        maxWidth - this.edgeOffset - (int) StringUtils.dpToPx(context, 10));
                }

                // This compares declaration indexes across two different enums, so topOffset
                // survives only when both constants sit at the same index. Clearing it removes the
                // extra vertical margin in createLayoutParams.
                if (clickablePosition.ordinal() != overlayCorner.ordinal()) {
                    topOffset = 0;
                }
            }
        }
    }


    public final FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams lp;

        int margin = (int) StringUtils.dpToPx(context, 5);

        // Native ads ignore the clickable position and always sit bottom-right, with right and
        // bottom margins.
        if (AdConfig.AdType.NATIVE_AD_FLEX == adInfo.getAdType() || AdConfig.AdType.NATIVE_AD == adInfo.getAdType()) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.BOTTOM | Gravity.RIGHT);
            lp.setMargins(lp.leftMargin, lp.topMargin, margin, margin);
        } else {
            switch (adInfo.getClickableConfig().getPosition()) {
                case LEFT_BOTTOM:
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.BOTTOM);
                    // Only this case adds bottomOffset, stacking both offsets onto the bottom
                    // margin.
                    lp.setMargins(margin, lp.topMargin, margin, margin + bottomOffset + topOffset);
                    break;
                case LEFT_TOP:
                    // With no vertical gravity, FrameLayout places the view at the top, so the top
                    // margin carries topOffset.
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.LEFT);
                    lp.setMargins(margin, margin + topOffset, margin, lp.bottomMargin);
                    break;
                case RIGHT_TOP:
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.RIGHT);
                    lp.setMargins(margin, margin + topOffset, margin, lp.bottomMargin);
                    break;
                case RIGHT_BOTTOM:
                // Any other position value falls back to bottom-right.
                default:
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.BOTTOM | Gravity.RIGHT);
                    lp.setMargins(margin, lp.topMargin, margin, margin + topOffset);
                    break;
            }
        }

        return lp;
    }

    public void release() {
        adInfo = null;
        context = null;
    }

}
