/*
 * Wraps one AppLovin MAX rewarded ad whose unit id is fixed in the constructor. show resets the
 * rewarded flag and displays the ad if it is ready. onUserRewarded sets the flag, and when the ad
 * is hidden the flag is passed to onRewarded. A not-ready ad or a display failure gives
 * onAdUnavailable instead. All listener calls are posted through a Handler bound to the
 * constructing thread. Call load before show so the ad can become ready.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import app.log2.Logger;

public class MaxRewardedHelper {
	private final Activity activity;
	private final Handler handler;

	private MaxRewardedAd rewardedAd;

	private MaxRewardedListener listener;

	/**
	 * Reset to false by each show and set to true only by onUserRewarded; the posted runnable
	 * reads it when it runs, not when it is posted.
	 */
	private boolean rewarded;

	/**
	 * コンストラクタ
	 */
	public MaxRewardedHelper(Activity activity, String adUnitId) {
		this.activity = activity;
		handler = new Handler();
		rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
		// The listener is attached in the constructor, so load and display events from the first
		// loadAd onward are handled.
		rewardedAd.setListener(adListener);
	}

	public interface MaxRewardedListener {
		/* 広告表示終了イベントリスナ実装部 */
		void onRewarded(boolean rewarded);

		/* 広告表示事故イベントリスナ実装部 */
		void onAdUnavailable();
	}

	public boolean isReady() {
		return rewardedAd != null && rewardedAd.isReady();
	}

	/**
	 * 広告をロードする
	 */
	public void load() {
		Logger.log("load MaxRewardedAd " + rewardedAd.toString() + " _activity: " + activity);
		rewardedAd.loadAd();
	}

	private MaxRewardedAdListener adListener = new MaxRewardedAdListener() {
		@Override
		public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
			// Rewarded ad was displayed and user should receive the reward
			rewarded = true;
		}

		@Override
		public void onAdLoaded(final MaxAd ad) {
			// Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
			Logger.debug("MaxRewardedHelper", "onAdLoaded " + ad.getAdUnitId());
		}

		@Override
		public void onAdLoadFailed(final String adUnitId, final int errorCode) {
			// Rewarded ad failed to load
			Logger.debug("MaxRewardedHelper", "onAdLoadFailed: " + adUnitId + " errorCode: " + errorCode);
		}

		@Override
		public void onAdDisplayed(final MaxAd ad) {
			Logger.debug("MaxRewardedHelper", "onAdDisplayed: " + ad.getAdUnitId());
		}

		// MAX Ad Listener
		@Override
		public void onAdClicked(final MaxAd ad) {
		}

		@Override
		public void onRewardedVideoStarted(final MaxAd ad) {
		}

		@Override
		public void onRewardedVideoCompleted(final MaxAd ad) {
		}

		@Override
		public void onAdHidden(final MaxAd ad) {
			// Rewarded ad is hidden
			Logger.debug("MaxRewardedHelper", "onAdHidden: " + ad.getAdUnitId());
			// Closing always reports through onRewarded; if the reward callback never fired, the
			// listener gets false.
			notifyRewarded();
		}

		@Override
		public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
			// Rewarded ad failed to display
			Logger.debug("MaxRewardedHelper", "onAdDisplayFailed: " + ad.getAdUnitId() + " errorCode: " + errorCode);
			// A display failure is reported the same way as a not-ready ad, through
			// onAdUnavailable.
			notifyUnavailable();
		}
	};

	/**
	 * 広告の表示を行う
	 *
	 * @param listener 表示完了イベントリスナ
	 */
	public void show(MaxRewardedListener listener) {
		this.listener = listener;

		if (isReady()) {
			// The flag is cleared before showAd so a reward from an earlier display cannot carry
			// over to this one.
			rewarded = false;
			rewardedAd.showAd();
		} else {
			// When the ad is not ready, the caller gets onAdUnavailable and never onRewarded.
			notifyUnavailable();
		}
	}

	/**
	 * リワード広告表示完了通知：UIメッセージ通知
	 */
	private void notifyRewarded() {
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRewarded(rewarded);
			}
		});
	}

	/**
	 * リワード広告表示事故通知：UIメッセージ通知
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
