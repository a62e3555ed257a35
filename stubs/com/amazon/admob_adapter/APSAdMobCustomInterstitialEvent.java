// Stand-in for the Amazon AdMob adapter (not served by any registry): names the interstitial custom event the Amazon bid extras are meant for.
package com.amazon.admob_adapter;

import com.google.android.gms.ads.InterstitialAd;

public class APSAdMobCustomInterstitialEvent {
    // The stand-in interstitial shows its own test ad, so the adapter needs no reference to it.
    public static void setAdMobInterstitial(InterstitialAd interstitialAd) {
    }
}
