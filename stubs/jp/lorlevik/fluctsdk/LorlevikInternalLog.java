// Stand-in for the fluct ad SDK's internal log (package jp.lorlevik.fluctsdk in the app; no
// registry serves it): writes to android.util.Log.
package jp.lorlevik.fluctsdk;

import android.util.Log;

public final class LorlevikInternalLog {
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
