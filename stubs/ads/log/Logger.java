// Stand-in for the debug logger of the ad SDK that ads.event.EventQueue belongs to (no registry
// serves that SDK): writes to android.util.Log.
package ads.log;

import android.util.Log;

public final class Logger {
    public static void log(String message) {
        Log.d("ads", String.valueOf(message));
    }
}
