/*
 * Callback for receiving a single int value each time it changes.
 */
package app.ui.callback;

public interface IntListener {
	public void onChanged(int value);
}
