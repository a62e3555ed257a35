// Stand-in for the overlay (countdown/skip) settings of an ad in the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK).
package ad.view;

public class OverlayConfig {
    public enum OverlayCorner {
        LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
    }

    public boolean enabled;
    public boolean skippable;
    public OverlayCorner corner = OverlayCorner.RIGHT_TOP;
    /** Playback time (ms) from which the overlay shows. */
    public int showAtTime;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public OverlayCorner getCorner() {
        return corner;
    }

    public int getShowAtTime() {
        return showAtTime;
    }
}
