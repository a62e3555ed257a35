/*
 * A join request for a room, stamped with its creation time in whole seconds; the no-argument form
 * uses an empty room id.
 */
package app.model.user;

public class JoinRoomRequest extends UserEvent {
    public JoinRoomRequest(){
        this("");
    }

    public JoinRoomRequest(String roomId) {
        super();
        this.roomId = roomId;
        // Timestamp in seconds.
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    public enum RoomAction {
        JoinRoom
    }

    public RoomAction action;
    public User user;
    public String roomId;
}
