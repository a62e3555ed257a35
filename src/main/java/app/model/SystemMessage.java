/*
 * A plain text message event, stamped at creation with the current Unix time in seconds.
 */
package app.model;

import app.model.user.UserEvent;

public class SystemMessage extends UserEvent {
    public String message;

    public SystemMessage(String message) {
        this.message = message;
        timestamp = System.currentTimeMillis() / 1000L;
    }
}
