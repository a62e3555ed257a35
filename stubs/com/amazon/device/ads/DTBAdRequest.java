// Stand-in for the Amazon Publisher Services SDK (not served by any registry): a bid request answered at once with a test bid on the main looper; nothing is contacted.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public void setSizes(DTBAdSize... sizes) {
    }

    // The test bid never changes, so there is nothing to refresh.
    public void setAutoRefresh() {
    }

    public void loadAd(final DTBAdCallback callback) {
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                callback.onSuccess(new DTBAdResponse());
            }
        };
        handler.post(pending);
    }

    // A stopped request does not call back.
    public void stop() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
