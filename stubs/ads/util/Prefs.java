// Stand-in for the preference helper of the ad SDK that ads.event.EventQueue belongs to (no
// registry serves that SDK): ints kept in the named SharedPreferences file.
package ads.util;

import android.content.Context;

public final class Prefs {
    public static int getInt(Context context, String file, String key, int defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
