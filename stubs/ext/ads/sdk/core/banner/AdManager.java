// Stand-in for the ext.ads banner SDK (not served by any registry): show puts a plain "AD" placeholder into the given container; nothing is contacted.
package ext.ads.sdk.core.banner;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdManager {
    private AdManager() {
    }

    public static void initialize(Context context, String mapId, String pubId, String spotId) {
    }

    public static void preload(String spotId) {
    }

    public static void show(Context context, String spotId, ViewGroup container) {
        container.removeAllViews();
        TextView label = new TextView(context);
        label.setText("AD");
        label.setGravity(Gravity.CENTER);
        container.addView(label);
    }
}
