/*
 * Parameterless callback interface, invoked through its single call method.
 */
package app.ad.listener;

public interface Callback {
    void call();
}
