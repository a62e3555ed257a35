/*
 * Wraps an AppLovin MAX interstitial for one activity. load creates a new ad object for the given
 * unit id and starts loading it. show displays the ad when it is ready. A hidden ad produces
 * onClose, while a not-ready ad or a display failure produces onAdUnavailable. Both are posted
 * through a Handler created in the constructor, so listener calls run on that thread's looper.
 * Calling show before any load reports unavailable, because interstitial is still null.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;

import app.log2.Logger;

/**
 * MaxInterstitialAd表示主任
 */
public class MaxInterstitialHelper {
	/* 有効なアクティビティ */
	private final Activity activity;
	/* メッセージ通知用 */
	private final Handler handler;
	/* インタースティシャル広告 */
	private MaxInterstitialAd interstitial;
	/* リスナ */
	private MaxInterstitialListener listener;

	/**
	 * コンストラクタ
	 */
	public MaxInterstitialHelper(Activity activity) {
		this.activity = activity;
		// The Handler binds to the constructing thread's looper, and both listener callbacks are
		// delivered there.
		handler = new Handler();
	}

	/**
	 * 広告レディ状態判定
	 *
	 * @return 広告を表示できる場合はtrue
	 */
	public boolean isReady() {
		// False before the first load, and also while the current ad has not finished loading.
		return interstitial != null && interstitial.isReady();
	}

	/**
	 * 広告をロードする
	 *
	 * @param adUnitId 広告ID
	 */
	public void load(String adUnitId) {
		Logger.log("load MaxInterstitialAd unitId: " + adUnitId + " _activity: " + activity);
		// Each load replaces the previous ad object; adListener is already set by field
		// initialization, and it is attached before loadAd so no load event is missed.
		interstitial = new MaxInterstitialAd(adUnitId, this.activity);
		interstitial.setListener(adListener);
		interstitial.loadAd();
	}

	/**
	 * 広告処理結果リスナ
	 */
	private MaxAdListener adListener = new MaxAdListener() {
		@Override
		public void onAdLoaded(final MaxAd ad) {
			// Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
			Logger.debug("MaxAdsHelper", "onAdLoaded " + ad.getAdUnitId());
		}

		@Override
		public void onAdLoadFailed(final String adUnitId, final int errorCode) {
			// Interstitial ad failed to load
			Logger.debug("MaxAdsHelper", "onAdLoadFailed: " + adUnitId + " errorCode: " + errorCode);
		}

		@Override
		public void onAdDisplayed(final MaxAd ad) {
			Logger.debug("MaxAdsHelper", "onAdDisplayed: " + ad.getAdUnitId());
		}

		@Override
		public void onAdClicked(final MaxAd ad) {
		}

		@Override
		public void onAdHidden(final MaxAd ad) {
			// Interstitial ad is hidden
			Logger.debug("MaxAdsHelper", "onAdHidden: " + ad.getAdUnitId());
			// A hidden ad is the normal end of display and is reported as onClose.
			notifyClosed();
		}

		@Override
		public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
			// Interstitial ad failed to display
			Logger.debug("MaxAdsHelper", "onAdDisplayFailed: " + ad.getAdUnitId() + " errorCode: " + errorCode);
			// A display failure is reported the same way as a not-ready ad, so callers handle both
			// through onAdUnavailable.
			notifyUnavailable();
		}
	};

	/**
	 * 広告の表示を行う
	 *
	 * @param listener 終了通知リスナ
	 */
	public void show(MaxInterstitialListener listener) {
		// The listener is stored before showAd so that the later hidden or failure callback
		// reaches it; each call replaces the previous one.
		this.listener = listener;

		if (isReady()) {
			interstitial.showAd();
		} else {
			notifyUnavailable();
		}
	}

	/**
	 * リスナ：広告表示終了イベントをユーザコードで受けるイベントハンドラ
	 */
	public interface MaxInterstitialListener {
		/* 広告表示終了イベントリスナ実装部 */
		void onClose();

		/* 広告表示事故イベントリスナ実装部 */
		void onAdUnavailable();
	}

	/**
	 * インステーティシャル広告表示完了通知：UIメッセージ通知
	 */
	private void notifyClosed() {
		// Without a listener, the event is dropped.
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onClose();
			}
		});
	}

	/**
	 * インステーティシャル広告表示事故通知：UIメッセージ通知
	 */
	private void notifyUnavailable() {
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdUnavailable();
			}
		});
	}
}
