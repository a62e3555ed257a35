/*
 * Logs eight callbacks inherited from h_2 under the ImobileSdkAd tag. Each override first calls
 * the superclass implementation, so the inherited behaviour is kept, and then logs the event name.
 */
package app.ad.listener;

import android.graphics.Bitmap;

import ads.c_2;
import ads.h_2;
import ads.i_2;

import app.log2.Logger;

import java.util.List;

public class ImobileAdListener extends h_2 {
    @Override
    public void onAdCliclkCompleted() {
        // Calling super before logging keeps the parent's handling of this event; removing it
        // would drop that handling.
        super.onAdCliclkCompleted();

        Logger.log("ImobileSdkAd", "onAdCliclkCompleted");
    }

    @Override
    public void onAdCloseCompleted() {
        super.onAdCloseCompleted();

        Logger.log("ImobileSdkAd", "onAdCloseCompleted");
    }

    @Override
    public void onAdReadyCompleted() {
        super.onAdReadyCompleted();

        Logger.log("ImobileSdkAd", "onAdReadyCompleted");
    }

    @Override
    public void onAdShowCompleted() {
        super.onAdShowCompleted();

        Logger.log("ImobileSdkAd", "onAdShowCompleted");
    }

    @Override
    public void onDismissAdScreen() {
        super.onDismissAdScreen();

        Logger.log("ImobileSdkAd", "onDismissAdScreen");
    }

    @Override
    public void onFailed(c_2 adErrorType) {
        super.onFailed(adErrorType);
        // The error value is concatenated into the message, so its toString form is what gets
        // logged.
        Logger.log("ImobileSdkAd", "onFailed: " + adErrorType);
    }

    @Override
    public void onNativeAdDataReciveCompleted(List<i_2 > list) {
        super.onNativeAdDataReciveCompleted(list);
        // Only the event name is logged; the list itself is passed on to super untouched.
        Logger.log("ImobileSdkAd", "onNativeAdDataReciveCompleted");
    }

    @Override
    public void onNativeAdImageReciveCompleted(Bitmap bitmap) {
        super.onNativeAdImageReciveCompleted(bitmap);
        Logger.log("ImobileSdkAd", "onNativeAdImageReciveCompleted");
    }
}
