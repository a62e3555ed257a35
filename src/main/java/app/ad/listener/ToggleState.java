package app.ad.listener;

/**
 * Exposes one on/off switch through setEnabled and isEnabled.
 */
public interface ToggleState {
    void setEnabled(boolean enabled);

    boolean isEnabled();
}
