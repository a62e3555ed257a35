// Stand-in for the skip overlay of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): a "SKIP" label in the corner the overlay settings name
// (top right without settings). getOverlayX/Y give the room it takes, in pixels.
package ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import ad.sdk.util.StringUtils;

public class CountdownView extends TextView {
    private final int size;

    public CountdownView(Context context, AdConfig adConfig, int cardWidth, int cardHeight) {
        super(context);
        size = (int) StringUtils.dpToPx(context, 40);
        setText("SKIP");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        OverlayConfig overlay = adConfig.getOverlayConfig();
        OverlayConfig.OverlayCorner corner = overlay == null ? OverlayConfig.OverlayCorner.RIGHT_TOP : overlay.getCorner();
        int gravity;
        switch (corner) {
            case LEFT_TOP:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case LEFT_BOTTOM:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case RIGHT_BOTTOM:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
        }
        setLayoutParams(new FrameLayout.LayoutParams(size, size, gravity));
    }

    public int getOverlayX() {
        return size;
    }

    public int getOverlayY() {
        return size;
    }

    public void release() {
        setOnClickListener(null);
    }
}
