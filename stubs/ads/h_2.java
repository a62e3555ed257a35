// Stand-in for the i-mobile ad SDK's listener base class (named h_2 in the app; no registry serves
// i-mobile): every event method does nothing, so listeners override only what they need.
package ads;

import android.graphics.Bitmap;

import java.util.List;

public abstract class h_2 {
    public void onAdCliclkCompleted() {
    }

    public void onAdCloseCompleted() {
    }

    public void onAdReadyCompleted() {
    }

    public void onAdShowCompleted() {
    }

    public void onDismissAdScreen() {
    }

    public void onFailed(c_2 reason) {
    }

    public void onNativeAdDataReciveCompleted(List<i_2> list) {
    }

    public void onNativeAdImageReciveCompleted(Bitmap bitmap) {
    }
}
