/*
 * Shows a banner ad at the bottom of the screen. It sets up the ad manager with the map, publisher
 * and spot IDs and preloads that spot. It then lays a wrap-content frame over the existing
 * content, pinned to the bottom centre, and asks the ad manager to show the spot inside it.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ext.ads.sdk.core.banner.AdManager;

public class TestAdxActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		String mapId = "YOUR_MAP_ID";
		String pubId = "YOUR_PUB_ID";
		String spotId = "YOUR_SPOT_ID";

		// The same spotId is used for initialize, preload and show, so all three calls refer to
		// one ad spot.
		AdManager.initialize(this,mapId,pubId, spotId);
		AdManager.preload(spotId);

		int adWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		int adHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

		int gravityCenter = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		FrameLayout adFrameLayout = new FrameLayout(this);
		FrameLayout.LayoutParams adFrameLayoutParams = new FrameLayout.LayoutParams(adWidth, adHeight);
		adFrameLayoutParams.gravity = gravityCenter;
		// addContentView lays the frame over any existing content instead of replacing it, and the
		// gravity keeps it at the bottom edge, centred horizontally.
		addContentView(adFrameLayout, adFrameLayoutParams);

		AdManager.show(this, spotId, adFrameLayout);
	}
}
