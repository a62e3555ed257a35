/*
 * Initialises the banner ad SDK, adds a wrap-content frame anchored at the bottom centre over the
 * activity's content, and shows a banner inside it.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import lib.ads.sdk.display.banner.AdManager;

public class TestAdActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AdManager.init(this, "YOUR_MEDIA_KEY", "YOUR_AD_CODE", "YOUR_AD_UNIT_ID");

        AdManager.setAdUnitId("YOUR_AD_UNIT_ID");

        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // No setContentView is called, so addContentView supplies the only view, with the
        // bottom-centre parameters above.
        addContentView(layout, params);
        AdManager.showBanner(this, "YOUR_AD_UNIT_ID", layout);
    }
}
