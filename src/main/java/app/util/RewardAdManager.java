/*
 * Loads and shows one rewarded video, first from Google Mobile Ads RewardedAd and, when that
 * request reports no fill, from LorlevikRewardedVideo. loadAd must run before show, because show
 * reads rewardedAd. Load outcomes go to the LoadListener given to loadAd, and playback outcomes go
 * to the RewardListener given to show; each passes through a notify helper that drops the event
 * when the listener is null. release clears both listeners, so later SDK callbacks reach nobody.
 */
package app.util;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.log2.Logger;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

public class RewardAdManager {
    public String TAG = RewardAdManager.class.getSimpleName();
    /**
     * Playback events from whichever SDK shows the ad.
     */
    public interface RewardListener {
        void onShouldReward();

        void onAdFailedToShow();

        void onAdClosed();
    }

    /**
     * Load result from whichever SDK served it.
     */
    public interface LoadListener {
        void onLoaded2();

        void onLoadFailed();
    }

    /**
     * Only LOADED and LOAD_FAILED are assigned in this class.
     */
    public enum LoadState {
        LOADING, LOADED, LOAD_FAILED
    }

    public Activity activity;
    public String adUnitId;
    public RewardedAd rewardedAd;
    public RewardListener rewardListener;
    public LoadListener loadListener;

    public LorlevikRewardedVideo lorlevikVideo;
    public String appId;
    public String spotId;

    /**
     * adUnitId is for the Google request; appId and spotId are for the fallback video.
     */
    public RewardAdManager(Activity activity, String adUnitId, String appId, String spotId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.appId = appId;
        this.spotId = spotId;
    }

    /**
     * Null until the first load result arrives.
     */
    public LoadState state;

    /**
     * Stores the listener and replaces rewardedAd on every call, then requests with a default
     * AdRequest.
     */
    public void loadAd(LoadListener loadListener) {
        this.loadListener = loadListener;
        rewardedAd = new RewardedAd(activity, adUnitId);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                state = LoadState.LOADED;
                notifyLoaded();
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                // Fall back to Lorlevik only when AdMob has no fill
                if( i == AdRequest.ERROR_CODE_NO_FILL ){
                    loadLorlevikAd();
                } else {
                    // Any error other than no fill ends as LOAD_FAILED with no fallback attempt.
                    state = LoadState.LOAD_FAILED;
                    notifyLoadFailed();
                }
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);


    }
    /**
     * Production settings with test and debug off. Load results map to the load listener, and play
     * failures, closes and rewards map to the reward listener; start and open events are only
     * logged.
     */
    public final void loadLorlevikAd(){
        LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings.Builder()
                .testMode(false)
                .debugMode(false)
                .build();
        lorlevikVideo = LorlevikRewardedVideo.getInstance(appId, spotId, activity, settings);
        lorlevikVideo.setListener(new LorlevikRewardedVideo.Listener() {
            @Override
            public void onLoaded(String s, String s1) {
                state = LoadState.LOADED;
                notifyLoaded();
            }

            @Override
            public void onFailedToLoad(String s, String s1, LorlevikErrorCode lorlevikErrorCode) {
                Logger.debug(TAG, "onFailedToLoad");
                state = LoadState.LOAD_FAILED;
                notifyLoadFailed();
            }

            @Override
            public void onFailedToPlay(String s, String s1, LorlevikErrorCode lorlevikErrorCode) {
                notifyFailedToShow();
            }

            @Override
            public void onStarted(String s, String s1) {
                Logger.debug(TAG, "onStarted");
            }

            @Override
            public void onClosed(String s, String s1) {
                notifyClosed();
            }

            @Override
            public void onShouldReward(String s, String s1) {
                notifyShouldReward();
            }

            @Override
            public void onOpened(String s, String s1) {
                Logger.debug(TAG, "onOpened");
            }
        });
        lorlevikVideo.loadAd();

    }
    public final void notifyLoaded() {
        if (loadListener != null) {
            loadListener.onLoaded2();
        }
    }

    public final void notifyShouldReward() {
        if (rewardListener != null) {
            rewardListener.onShouldReward();
        }
    }

    public final void notifyFailedToShow() {
        if (rewardListener != null) {
            rewardListener.onAdFailedToShow();
        }
    }

    public final void notifyClosed() {
        if (rewardListener != null) {
            rewardListener.onAdClosed();
        }
    }

    public final void notifyLoadFailed() {
        if (loadListener != null) {
            loadListener.onLoadFailed();
        }
    }

    /**
     * Listeners are cleared but the ad objects are kept.
     */
    public void release() {
        loadListener = null;
        rewardListener = null;
    }

    /**
     * Stores the listener first so callbacks from either SDK reach it. A loaded Google ad takes
     * priority, then a loaded fallback video; otherwise onAdFailedToShow fires immediately.
     * Example: no fill leaves rewardedAd unloaded, so a loaded fallback video is shown.
     */
    public void show(RewardListener listener) {
        this.rewardListener = listener;
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdClosed() {
                    notifyClosed();
                }

                // The reward is reported separately from closing, so a listener handling only
                // onAdClosed grants nothing.
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // User earned reward.
                    notifyShouldReward();
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    notifyFailedToShow();

                }
            };
            rewardedAd.show(activity, adCallback);
        } else {
            if (lorlevikVideo != null && lorlevikVideo.isAdLoaded()) {
                lorlevikVideo.show();
            }else {
                notifyFailedToShow();
            }

        }
    }
}
