/*
 * Hosts one ad slot: it picks an ad network for its ads id and puts that network's view in as its
 * only child. tryShowAds is the entry point, called from the constructors, from setAdConfig and
 * when the view becomes visible. For premium users it shows a static placeholder image; otherwise
 * it asks AdsIds about each network in a fixed order and calls the first matching show method.
 * _status guards loading, because only an Uninitialized view starts a load. resetAd runs when the
 * view is hidden or detached, puts the status back to Uninitialized and stops any Amazon request,
 * so the next visible change loads again.
 */
package yudo.work.saitosan.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import ads.g_2;

import app.ads.config.AdsIds;

import app.log.AndroidUtils;
import app.log2.Logger;

import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdView;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;

public class BannerAdsView extends FrameLayout {
    public final String _logTag = this.getClass().getSimpleName();
    /**
     * Stays BANNER unless the layout sets adSize to "RECTANGLE" or setAdConfig passes another
     * size; MEDIUM_RECTANGLE is the only size the other paths check for.
     */
    public AdSize _adSize = AdSize.BANNER;
    /**
     * Key that AdsIds uses to look up each network; while it is null, tryShowAds loads nothing.
     */
    public String _adsId;
    public AdLoadStatus _status = AdLoadStatus.Uninitialized;
    /**
     * Kept so resetAd can stop the auto-refreshing request; it is null when no Amazon request is
     * live.
     */
    public DTBAdRequest _amazonRequest;
    /**
     * With no ads id this constructor can only produce the premium placeholder; a real ad needs
     * setAdConfig afterwards.
     */
    public BannerAdsView(Context context)  {
        super(context);
        tryShowAds();
    }
    public BannerAdsView(@NonNull Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            _adsId = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "adsid");
            if ("RECTANGLE".equals(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "adSize"))) {
                _adSize = AdSize.MEDIUM_RECTANGLE;
            }
        }
        tryShowAds();
    }

    /**
     * A load only starts if the status is still Uninitialized, so a view that already loaded keeps
     * its ad until resetAd runs.
     */
    public void setAdConfig(AdSize adSize, String adsId) {
        _adSize = adSize;
        _adsId = adsId;
        tryShowAds();
    }

    public final boolean loadDefaultAdmob() {
        return loadAdmobRequest(new AdRequest.Builder().build());
    }

    /**
     * Resolves the AdMob unit from _adsId; the Amazon callbacks use it, so Amazon results are
     * shown through this slot's AdMob unit.
     */
    public final boolean loadAdmobRequest(AdRequest admobRequest) {
        return showAdmobAd(admobRequest, AdsIds.getAdMobId(_adsId));
    }

    /**
     * Returns false and leaves the children untouched when no unit id is given; otherwise it marks
     * the view Loaded before the request finishes and replaces any previous child.
     */
    public final boolean showAdmobAd(AdRequest admobRequest, String admobUnitId) {
        if (admobUnitId == null)
            return false;

        Logger.debug(_logTag, "showAdmobAds " + _adsId + " => admobUnitId: " + admobUnitId + " _adSize: " + _adSize);
        _status = AdLoadStatus.Loaded;
        AdView adView = new AdView(getContext());
        adView.setAdSize(_adSize);
        adView.setAdUnitId(admobUnitId);
        adView.loadAd(admobRequest);
        removeAllViews();
        addView(adView);
        // The view must be added first, because addView gives it FrameLayout.LayoutParams, which
        // makes this cast valid; those defaults are then changed to wrap content, centred
        // horizontally.
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
        frameLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        frameLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(frameLayoutParams);
        return true;
    }

    public final boolean showAdmobAdUnit(String admobUnitId) {
        return showAdmobAd(new AdRequest.Builder().build(), admobUnitId);
    }

    public final void showAmazonAd(final String amazonSlotId) {
        Logger.debug(_logTag, "showAmazonAds amazonSlotId: " + amazonSlotId);
        // Stops any earlier Amazon request before a new one replaces it; the status passes through
        // Uninitialized and ends at Loading.
        resetAd();
        _status = AdLoadStatus.Loading;
        _amazonRequest = new DTBAdRequest();
        // The requested sizes match the placeholder sizes: 300x250 for a rectangle and 320x50
        // otherwise.
        if (_adSize == AdSize.MEDIUM_RECTANGLE) {
            _amazonRequest.setSizes(new DTBAdSize(300, 250, amazonSlotId));
        } else {
            _amazonRequest.setSizes(new DTBAdSize(320, 50, amazonSlotId));
        }
        // The request keeps refreshing until resetAd calls stop on it.
        _amazonRequest.setAutoRefresh();
        _amazonRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                Logger.error(_logTag, "Failed to load the amazon ad: " + amazonSlotId + " error: " + adError.getMessage());
                // The request is cleared so that resetAd does not stop a finished one; the slot
                // then falls back to a plain AdMob request.
                _amazonRequest = null;
                loadDefaultAdmob();
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                // the Amazon bid is rendered through AdMob as custom event extras
                final Bundle amazonBundle = dtbAdResponse.getRenderingBundle();
                final AdRequest admobRequest = new AdRequest.Builder()
                        .addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, amazonBundle)
                        .build();
                // The Amazon bundle travels as custom event extras on the AdMob request, and
                // showAdmobAd sets the status to Loaded.
                loadAdmobRequest(admobRequest);
            }
        });
    }

    public final void showLorlevikAd(AdsIds.AdsUnit lorlevikIds) {
        Logger.debug(_logTag, "showLorlevikAd lorlevikId: " + lorlevikIds.unitId + " / " + lorlevikIds.unitName);
        // The status becomes Loaded even when no context is available and no view gets added.
        _status = AdLoadStatus.Loaded;
        LorlevikAdSize lorlevikAdSize = LorlevikAdSize.BANNER;
        if (_adSize == AdSize.MEDIUM_RECTANGLE)
            lorlevikAdSize = LorlevikAdSize.MEDIUM_RECTANGLE;

        Context context = getContext();
        if (context != null) {
            LorlevikAdView lorlevikAdView = new LorlevikAdView(context, lorlevikIds.unitId, lorlevikIds.unitName, lorlevikAdSize, null, null);
            removeAllViews();
            addView(lorlevikAdView);
            lorlevikAdView.loadAd();
        }
    }

    public final void showImobileAd(AdsIds.ImobileId imobileId) {
        Logger.debug(_logTag, "showImobileAd spotId: " + imobileId.spotId);
        _status = AdLoadStatus.Loaded;
        // This path needs the view to be created with an Activity context, because the context is
        // cast directly.
        Activity activity = (Activity) getContext();
        if (activity != null) {
            g_2.u(activity, imobileId.publisherId, imobileId.mediaId, imobileId.spotId);
            g_2.C(imobileId.spotId);
            g_2.z(activity, imobileId.spotId, this, true);
        }
    }

    public final void showPlaceholderAd() {
        removeAllViews();
        ImageView img = new ImageView(getContext());
        addView(img);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) img.getLayoutParams();
        if (_adSize == AdSize.MEDIUM_RECTANGLE) {
            // Placeholder sizes are in dp and are converted to pixels; at density 2.0 a rectangle
            // is 600x250 dp → 600x500 px... rather 300x250 dp → 600x500 px, and a banner 320x50 dp
            // → 640x100 px.
            frameLayoutParams.width = AndroidUtils.dpToPx(getContext(), 300);
            frameLayoutParams.height = AndroidUtils.dpToPx(getContext(), 250);
            img.setImageResource(R.drawable.rectangle);
        } else {
            frameLayoutParams.width = AndroidUtils.dpToPx(getContext(), 320);
            frameLayoutParams.height = AndroidUtils.dpToPx(getContext(), 50);
            img.setImageResource(R.drawable.banner320x50);
        }
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        img.setLayoutParams(frameLayoutParams);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public final void showPublisherAd(String adxId) {
        PublisherAdView adView = new PublisherAdView(getContext());
        adView.setAdSizes(_adSize);
        adView.setAdUnitId(adxId);
        _status = AdLoadStatus.Loaded;
        Logger.debug(_logTag, "showPublisherAd adxId: " + adxId + " _adSize: " + _adSize);
        removeAllViews();
        addView(adView);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
        frameLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        frameLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(frameLayoutParams);
        // Each call tags the request with an ad_group value picked by AdsIds.pickRandomAdTag.
        PublisherAdRequest publisherAdRequest = new PublisherAdRequest.Builder()
                .addCustomTargeting("ad_group", AdsIds.pickRandomAdTag())
                .build();
        adView.loadAd(publisherAdRequest);
    }

    /**
     * The current child is not removed, so the old ad stays on screen until a show method replaces
     * it.
     */
    public final void resetAd() {
        _status = AdLoadStatus.Uninitialized;
        if (_amazonRequest != null) {
            _amazonRequest.stop();
            _amazonRequest = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resetAd();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.debug(_logTag, "onVisibilityChanged: " + visibility + " " + this);
        // The visibility passed in may belong to this view or to an ancestor; becoming visible
        // retries a load, and INVISIBLE or GONE resets the status so the retry can proceed.
        switch (visibility) {
            case VISIBLE:
                tryShowAds();
                break;
            case INVISIBLE:
            case GONE:
                resetAd();
                break;
        }
    }

    public final void tryShowAds() {
        // Nothing loads in the layout editor preview.
        if (isInEditMode())
            return;

        // a static placeholder image is shown instead of real ads in this case
        if (((SaitoApplication) getContext().getApplicationContext()).isPremium()) {
            showPlaceholderAd();
            return;
        }
        if (_adsId != null && _status == AdLoadStatus.Uninitialized) {
            Logger.debug(_logTag, "tryShowAds: " + _adsId + " _adSize: " + _adSize + " _status: " + _status + " view: " + this);
            // Setting Loading before dispatching keeps repeated calls, such as several visibility
            // changes, from starting a second load; if no network matches, the status stays
            // Loading and later calls do nothing until resetAd.
            _status = AdLoadStatus.Loading;

            // networks are tried in a fixed order; the first one configured for this slot is used
            String amazonSlotId = AdsIds.getBannerUuid(_adsId);
            if (amazonSlotId != null) {
                showAmazonAd(amazonSlotId);
                return;
            }

            AdsIds.ImobileId imobileId = AdsIds.getImobileId(_adsId);
            if (imobileId != null) {
                showImobileAd(imobileId);
                return;
            }

            String admobUnitOverride = AdsIds.getAdUnitOverride(_adsId);
            if (admobUnitOverride != null) {
                showPublisherAd(admobUnitOverride);
                return;
            }

            String admobUnitId = AdsIds.getAdMobId(_adsId);
            if (admobUnitId != null) {
                showAdmobAdUnit(admobUnitId);
                return;
            }

            AdsIds.AdsUnit lorlevikInfo = AdsIds.getAdUnit(_adsId);
            if (lorlevikInfo != null) {
                showLorlevikAd(lorlevikInfo);
            }
        }
    }

    /**
     * Loaded is set when a network view is added, not when the network reports that an ad arrived.
     */
    public enum AdLoadStatus {
        Uninitialized,
        Loading,
        Loaded
    }
}
