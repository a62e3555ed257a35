// Stand-in for the handler helpers of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK). A null handler is ignored.
package ad.sdk.util;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

public final class HandlerUtils {
    /** A handler on a new background thread of the given name. */
    public static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    public static void removeCallbacks(Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public static void runOnActivity(Activity activity, Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
