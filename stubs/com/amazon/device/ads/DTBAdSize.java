// Stand-in for the Amazon Publisher Services SDK (not served by any registry): a slot size; the test bid is the same for every size, so nothing is kept.
package com.amazon.device.ads;

public class DTBAdSize {
    public DTBAdSize(int width, int height, String slotUuid) {
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUuid) {
            // Full screen: no fixed size.
            super(0, 0, slotUuid);
        }
    }
}
