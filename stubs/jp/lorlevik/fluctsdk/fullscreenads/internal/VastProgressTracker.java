// Stand-in for the fluct ad SDK's VAST progress tracker (package
// jp.lorlevik.fluctsdk.fullscreenads.internal in the app; no registry serves it). While started it
// reads the player position every 100 ms on the dispatcher and reports, once each: the start, the
// quarter, half and three-quarter points, the end (position at or past the duration), and the
// custom offsets reached since the last reading (their URIs together in one list).
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import java.util.ArrayList;
import java.util.List;

public class VastProgressTracker {

    public interface Listener {
        void videoViewReachedFirstQuartile();

        void videoViewReachedMidpoint();

        void videoViewReachedThirdQuartile();

        void videoViewReachedComplete();

        void videoViewReachedProgressOffset(List<String> hrefList);

        void videoViewStarted();
    }

    public interface VideoPlayer {
        long getCurrentPosition();
    }

    private static final long INTERVAL_MS = 100;

    private final Listener listener;
    private final VideoPlayer player;
    private final HandlerDispatcher dispatcher;
    private final long duration;
    private final List<Long> offsets = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();
    // 0 = nothing reported, 1 = started, 2..4 = quartiles, 5 = complete
    private int reached;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            check(player.getCurrentPosition());
            if (running && reached < 5) {
                dispatcher.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public VastProgressTracker(Listener listener, VideoPlayer player, HandlerDispatcher dispatcher, long duration) {
        this.listener = listener;
        this.player = player;
        this.dispatcher = dispatcher;
        this.duration = duration;
    }

    /** Reports uri once playback reaches offset milliseconds. */
    public void addCustomProgress(long offset, String uri) {
        offsets.add(offset);
        uris.add(uri);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        if (reached == 0) {
            reached = 1;
            listener.videoViewStarted();
        }
        dispatcher.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        dispatcher.removeCallbacks(tick);
    }

    private void check(long position) {
        List<String> due = new ArrayList<>();
        for (int i = offsets.size() - 1; i >= 0; i--) {
            if (offsets.get(i) <= position) {
                due.add(0, uris.remove(i));
                offsets.remove(i);
            }
        }
        if (!due.isEmpty()) {
            listener.videoViewReachedProgressOffset(due);
        }
        if (duration <= 0) {
            return;
        }
        if (reached < 2 && position >= duration / 4) {
            reached = 2;
            listener.videoViewReachedFirstQuartile();
        }
        if (reached < 3 && position >= duration / 2) {
            reached = 3;
            listener.videoViewReachedMidpoint();
        }
        if (reached < 4 && position >= duration * 3 / 4) {
            reached = 4;
            listener.videoViewReachedThirdQuartile();
        }
        if (reached < 5 && position >= duration) {
            reached = 5;
            listener.videoViewReachedComplete();
        }
    }
}
