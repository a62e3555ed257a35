// Stand-in for the Amazon Publisher Services SDK (not served by any registry): a test bid with empty rendering extras.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdResponse {
    DTBAdResponse() {
    }

    public Bundle getRenderingBundle() {
        return new Bundle();
    }
}
