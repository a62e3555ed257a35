// Stand-in for the i-mobile ad SDK's spot helper (lib.ads.imobile.support.AdsHelper in the app; no
// registry serves i-mobile): the native in-feed adapter shows one plain "AD" placeholder row;
// nothing is contacted.
package lib.ads.imobile.support;

import android.app.Activity;
import android.widget.ListAdapter;

import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeInfeedAdapter;

public class AdsHelper {
    private AdsHelper() {
    }

    /** Registers a spot. */
    public static void initialize(Activity activity, String publisherId, String mediaId, String spotId) {
    }

    /** Loads the spot's ads: the placeholder needs no loading. */
    public static void loadAd(String spotId) {
    }

    /** Wraps the app's list adapter; the row layout is not used by the placeholder. */
    public static ImobileSdkAdsNativeInfeedAdapter<ListAdapter> createNativeAdapter(Activity activity, String spotId, ListAdapter adapter, int layoutRes) {
        return new ImobileSdkAdsNativeInfeedAdapter<>(adapter);
    }
}
