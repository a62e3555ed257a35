// Stand-in for the playback timer of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK). While started it ticks every interval on the main thread,
// advancing the elapsed time by the interval (up to the duration) and reporting
// onTick(duration, elapsed), both in milliseconds. setPosition sets the elapsed time to the
// player's position.
package ad.view;

import android.os.Handler;
import android.os.Looper;

public class CountdownTimer {

    public interface Listener {
        void onTick(int first, int second);
    }

    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int duration;
    private int position;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            position += (int) interval;
            if (duration > 0 && position > duration) {
                position = duration;
            }
            if (listener != null) {
                listener.onTick(duration, position);
            }
            handler.postDelayed(this, interval);
        }
    };

    public CountdownTimer(long interval) {
        this.interval = interval;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Elapsed time in percent of the duration; 0 while the duration is unknown. */
    public int getProgress() {
        return duration > 0 ? (int) ((long) position * 100 / duration) : 0;
    }

    public void start() {
        position = 0;
        resume();
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, interval);
    }

    public void release() {
        pause();
        listener = null;
    }
}
