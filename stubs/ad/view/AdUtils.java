// Stand-in for the helpers of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK). Impressions are not tracked, since nothing is contacted.
package ad.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

public final class AdUtils {
    /** The link to open for url; the stand-in adds nothing to it. */
    public static String buildLink(String url, boolean clickThrough) {
        return url;
    }

    /** Whether url parses as a URI with a scheme. */
    public static boolean isValidUrl(String url) {
        return url != null && Uri.parse(url).getScheme() != null;
    }

    /** Opens url in the app that handles it; throws when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The largest size with the video's aspect ratio that fits in width x height; the box itself
     * when the video size is unknown.
     */
    public static Point computeSize(int width, int height, int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return new Point(width, height);
        }
        if ((long) width * videoHeight <= (long) height * videoWidth) {
            return new Point(width, (int) ((long) width * videoHeight / videoWidth));
        }
        return new Point((int) ((long) height * videoWidth / videoHeight), height);
    }

    /** Whether at least percent of the view's area is on screen. */
    public static boolean isViewVisible(View view, int percent) {
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return false;
        }
        long shown = (long) visible.width() * visible.height();
        long total = (long) view.getWidth() * view.getHeight();
        return shown * 100 >= total * percent;
    }

    /** Reports the view's impression; the stand-in reports nothing. */
    public static void trackView(View view) {
    }
}
