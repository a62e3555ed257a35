// Stand-in for Google Mobile Ads (not served by any registry): an Ad Manager banner that shows a plain "AD" placeholder when loaded; nothing is contacted.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    public PublisherAdView(Context context) {
        super(context);
    }

    // Layouts may declare the view; the app looks it up by id.
    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(PublisherAdRequest adRequest) {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("AD");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void destroy() {
        removeAllViews();
    }
}
