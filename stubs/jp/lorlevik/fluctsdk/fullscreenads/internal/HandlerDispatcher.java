// Stand-in for the fluct ad SDK's handler wrapper (package
// jp.lorlevik.fluctsdk.fullscreenads.internal in the app; no registry serves it).
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.os.Handler;

public class HandlerDispatcher {
    private final Handler handler;

    public HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
