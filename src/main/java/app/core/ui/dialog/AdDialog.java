/*
 * Shows a banner ad inside the shared dialog layout: onCreateView inflates that layout, adds a new
 * BannerAdsView to its Layout_Ads frame, resizes and centres it, sets its ad size and
 * configuration name, and shows the close button before returning the view.
 */
package app.core.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

import app.dialog.BaseDialog;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.view.BannerAdsView;

/**
 * A banner ad in a dialog, shown after joining a live. It is closed with its close button.
 */
public class AdDialog extends BaseDialog {

    public static AdDialog getInstance() {
        return new AdDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        FrameLayout adsLayout = contentView.findViewById(R.id.Layout_Ads);
        BannerAdsView banner = new BannerAdsView(getContext());
        adsLayout.addView(banner);
        // addView has given the banner FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // FrameLayout's default params from addView are match_parent both ways, so wrap_content
        // with centre gravity keeps the banner at its own size in the middle of the frame instead
        // of stretched over it.
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        banner.setLayoutParams(params);
        banner.setAdConfig(AdSize.BANNER, "BANNER_DEFAULT");
        showCloseButton();
        return contentView;
    }
}
