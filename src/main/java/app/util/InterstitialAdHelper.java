/*
 * Loads and shows one AdMob interstitial, optionally getting an Amazon bid first. load stores the
 * unit key. If AdsIds returns an Amazon UUID for it, the Amazon response bundle is attached to the
 * AdMob request; otherwise, or if Amazon fails, a plain AdMob request is made. show displays the
 * ad if it is loaded. Both the ad closing and the not-loaded case end in dispatchClose, which
 * posts onClose through the handler. Loading is asynchronous, so load must be called well before
 * show.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import app.ads.config.AdsIds;
import app.log2.Logger;

/**
 * インステーティシャル広告表示主任
 */
public class InterstitialAdHelper {
	private final String tag = InterstitialAdHelper.class.getSimpleName();
	private InterstitialAd ad;
	/**
	 * Key given to load; AdsIds maps it to the AdMob unit ID and the Amazon UUID, and it must be
	 * set before loadAmazon and loadAdmob read it.
	 */
	private String unitId;   //ID

	private CloseListener closeListener;
	/**
	 * Created with no Looper argument, so it posts onClose to the thread that constructed this
	 * helper.
	 */
	private Handler handler = new Handler();

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public InterstitialAdHelper(Context context) {
		ad = new InterstitialAd(context);
		// Load results are only logged; onAdClosed is the only event passed on to the close
		// listener.
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Logger.debug(tag, "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int error) {
				Logger.debug(tag, "onAdFailedToLoad: " + error);
			}

			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdClicked() {

			}

			@Override
			public void onAdLeftApplication() {

			}

			@Override
			public void onAdClosed() {
				dispatchClose();
			}
		});
	}

	public boolean isLoaded() {
		return ad.isLoaded();
	}

	/**
	 * インタースティシャル広告をロードする
	 *
	 * @param unitId 広告ID
	 */
	public void load(String unitId) {
		Logger.debug(tag, "load interstitial ads: " + unitId);
		this.unitId = unitId;
		// When Amazon is used, the AdMob load happens later inside its callback, so returning here
		// prevents a second, plain request.
		if (loadAmazon()) {
			return;
		}
		requestAdmob();
	}

	private void requestAdmob() {
		AdRequest adRequest = new AdRequest.Builder().build();
		loadAdmob(adRequest);
	}

	private void loadAdmob(AdRequest adRequest) {
		String adUnitId = AdsIds.getAdMobId(unitId);
		// A key with no AdMob ID loads nothing, so isLoaded stays false and show simply dispatches
		// close.
		if (adUnitId == null) {
			return;
		}
		Logger.debug(tag, "loadAdmobInterstitialAds: " + adUnitId);

		// ID設定してロード
		ad.setAdUnitId(adUnitId);
		ad.loadAd(adRequest);
	}

	private boolean loadAmazon() {
		String uuid = AdsIds.getBannerUuid(unitId);
		// Returning false tells load to fall back to a plain AdMob request.
		if (uuid == null) {
			/* Amazon利用しない */
			return false;
		}
		Logger.debug(tag, "loadAmazonInterstitialAds: " + uuid);

		DTBAdRequest adLoader = new DTBAdRequest();
		adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(uuid));

		/* Amazonの応答をAdMobリクエストに付けてロード */
		adLoader.loadAd(new DTBAdCallback() {
			@Override
			public void onSuccess(DTBAdResponse response) {
				try {
					// The Amazon rendering bundle is added as custom event extras for
					// APSAdMobCustomInterstitialEvent, so the AdMob request carries the Amazon
					// bid.
					Bundle bundle = response.getRenderingBundle();
					AdRequest request = new AdRequest.Builder()
							.addCustomEventExtrasBundle(
									APSAdMobCustomInterstitialEvent.class, bundle)
							.build();
					// ロード
					loadAdmob(request);

					// AdMobのインタースティシャルを設定する
					APSAdMobCustomInterstitialEvent.setAdMobInterstitial(ad);
				} catch (Exception e) {
					// Any exception while building or sending the request falls back to a plain
					// AdMob request, so a load is still attempted.
					e.printStackTrace();
					/* 失敗 -> AdMobへ */
					requestAdmob();
				}
			}

			@Override
			public void onFailure(AdError adError) {
				Logger.error("APP", "Failed to get the interstitial ad from Amazon" + adError.getMessage());
				/* 失敗 -> AdMobへ */
				requestAdmob();
			}
		});
		// True means the AdMob request is deferred to the callback, which makes it on both success
		// and failure.
		return true;
	}

	/**
	 * 広告を表示する
	 *
	 * @param listener 処理完了リスナ
	 */
	public void show(CloseListener listener) {
		// The listener is stored before showing so that the later onAdClosed reaches it; each call
		// replaces the previous listener.
		this.closeListener = listener;

		if (ad.isLoaded()) {
			ad.show();
		} else {
			// When no ad is loaded, the caller still receives onClose, so its flow continues
			// without an ad.
			dispatchClose();
		}
	}

	/**
	 * 処理完了通知リスナ
	 */
	public interface CloseListener {
		void onClose();
	}

	/**
	 * 処理完了通知リスナーに通知する
	 */
	private void dispatchClose() {
		if (closeListener == null) {
			return;
		}
		// Posting makes onClose run later on the handler's thread rather than inside show or the
		// SDK callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				closeListener.onClose();
			}
		});
	}
}
