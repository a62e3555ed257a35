// Stand-in for the fluct ad SDK's banner view (package jp.lorlevik.fluctsdk in the app; no registry
// serves it): loading shows a plain "AD" placeholder; nothing is contacted.
package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LorlevikAdView extends FrameLayout {

    /** The last two arguments are always null in the app and are not used. */
    public LorlevikAdView(Context context, String unitId, String unitName, LorlevikAdSize adSize, Object targeting, Object listener) {
        super(context);
    }

    public void loadAd() {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("AD");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
