// Stand-in for the clickable (tip button) settings of an ad in the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK). The corner order matches
// OverlayConfig.OverlayCorner, since TipView compares the two by ordinal.
package ad.view;

public class ClickableConfig {
    public enum ClickablePosition {
        LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, FULL_SCREEN
    }

    public boolean enabled;
    public boolean clickThrough;
    public String url;
    public String text;
    public ClickablePosition position = ClickablePosition.RIGHT_BOTTOM;
    /** Playback time (ms) from which the tip button shows. */
    public int showAt;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isClickThrough() {
        return clickThrough;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public ClickablePosition getPosition() {
        return position;
    }

    public int getShowAt() {
        return showAt;
    }
}
