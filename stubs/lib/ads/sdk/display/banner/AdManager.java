// Stand-in for the display banner SDK used by the ad test screen (lib.ads.sdk.display.banner in the
// app; no registry serves it): showBanner puts a plain "AD" placeholder into the given container;
// nothing is contacted.
package lib.ads.sdk.display.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdManager {
    private AdManager() {
    }

    public static void init(Activity activity, String mediaKey, String adCode, String adUnitId) {
    }

    public static void setAdUnitId(String adUnitId) {
    }

    public static void showBanner(Activity activity, String adUnitId, ViewGroup container) {
        container.removeAllViews();
        TextView label = new TextView(activity);
        label.setText("AD");
        label.setGravity(Gravity.CENTER);
        container.addView(label);
    }
}
