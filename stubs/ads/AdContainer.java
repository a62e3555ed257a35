// Stand-in for the i-mobile ad SDK's ad container view (ads.AdContainer; no registry serves
// i-mobile). The app's code only names it as the owner of its empty click listeners.
package ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdContainer extends FrameLayout {
    public AdContainer(Context context) {
        super(context);
    }
}
