// Stand-in for a handler helper of the ad SDK that ads.event.EventQueue belongs to (no registry
// serves that SDK).
package ads.util;

import android.os.Handler;

public final class HandlerUtils {
    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
