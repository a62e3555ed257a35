// Stand-in for the AppLovin MAX SDK (not served by any registry): a test interstitial that loads at once and, when shown, is displayed and hidden; nothing is contacted.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(final String adUnitId, Activity activity) {
        ad = new MaxAd() {
            @Override
            public String getAdUnitId() {
                return adUnitId;
            }
        };
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onAdLoaded(ad);
            }
        });
    }

    public void showAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = false;
                listener.onAdDisplayed(ad);
                listener.onAdHidden(ad);
            }
        });
    }
}
