// Stand-in for the error log of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): writes to android.util.Log.
package ad.sdk.log;

import android.util.Log;

public final class Logger {
    public static void error(String message) {
        Log.e("ad", String.valueOf(message));
    }
}
