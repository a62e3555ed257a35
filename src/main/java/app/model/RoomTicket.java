/*
 * Holds the access details for one room, filled from server JSON.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RoomTicket implements Serializable {
    public int roomId;
    public String hashedId;
    public int commentCapacity;
    public int remainingTime;
    public String url;
    public RoomType2 liveType;

    public boolean canComment = true;
    public boolean canWatch = true;
    public boolean isLocked = false;

    public RoomTicket(JSONObject json) {
        loadFrom(json);
    }

    public final void loadFrom(JSONObject json) {
        // A null object leaves every field at its default; liveType and the three permission flags
        // are never read from JSON here.
        if (json != null) {
            roomId = json.optInt("id");
            hashedId = json.optString("hid");
            commentCapacity = json.optInt("comment_capacity");
            remainingTime = json.optInt("remaining_time");
            url = json.optString("url");
        }
    }
}
