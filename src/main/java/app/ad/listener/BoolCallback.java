/*
 * Callback interface that delivers one boolean result to its implementer.
 */
package app.ad.listener;

public interface BoolCallback {
    void onResult(boolean flag);
}
