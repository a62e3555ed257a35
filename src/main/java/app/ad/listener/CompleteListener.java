/*
 * Listener interface notified through onComplete when an operation finishes.
 */
package app.ad.listener;

public interface CompleteListener {
    void onComplete();
}
