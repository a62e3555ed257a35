/*
 * A room event carrying a message, a sender and an event type, stamped at creation with the
 * current time in whole seconds.
 */
package app.model;

import app.model.user.User;
import app.model.user.UserEvent;

public class RoomEvent extends UserEvent {
    public enum RoomEventType {
        JoinRoom,
    }

    public String message;
    public User sender;
    public RoomEventType eventType;

    public RoomEvent() {
        this("");
    }

    public RoomEvent(String message) {
        this.message = message;
        timestamp = System.currentTimeMillis() / 1000L;
    }
}
