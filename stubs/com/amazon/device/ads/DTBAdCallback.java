// Stand-in for the Amazon Publisher Services SDK (not served by any registry): the bid request callback.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError adError);
}
