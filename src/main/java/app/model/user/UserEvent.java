/*
 * Base for user events, reading the sender from "user_id" and the timestamp from "ts".
 */
package app.model.user;

import org.json.JSONObject;

public class UserEvent {
    public String userId;
    public long timestamp;

    public UserEvent() { }

    public UserEvent(JSONObject jsonObject) {
        this.userId = jsonObject.optString("user_id");
        this.timestamp = jsonObject.optLong("ts");
    }
}
