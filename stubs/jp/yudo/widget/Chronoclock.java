// Stand-in for the call timer widget (jp.yudo.widget.Chronoclock), a library of the app vendor that
// no registry serves. A Chronometer whose count starts at the first start(); getElapsedTime gives
// the milliseconds counted, frozen at stop().
package jp.yudo.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class Chronoclock extends Chronometer {
    private boolean started;
    private boolean running;
    private long stoppedAt;

    public Chronoclock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start() {
        if (!started) {
            started = true;
            setBase(SystemClock.elapsedRealtime());
        }
        running = true;
        super.start();
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            stoppedAt = SystemClock.elapsedRealtime();
        }
        super.stop();
    }

    /** Milliseconds since the first start(), up to stop(); 0 before any start. */
    public long getElapsedTime() {
        if (!started) return 0;
        return (running ? SystemClock.elapsedRealtime() : stoppedAt) - getBase();
    }
}
