/*
 * Extends User with last login time, call availability and the ids of any broadcast or karaoke
 * session the user is in.
 */
package app.model;

import org.json.JSONObject;

public class OnlineUser extends User {
    public long lastLogin;
    public boolean canTel;
    public int broadcastId;
    public int karaokeId;

    public OnlineUser(JSONObject object)
    {
        super(object);
        this.lastLogin = object.optLong("last_login");
        this.canTel = object.optBoolean("can_tel");
        this.broadcastId = object.optInt("broadcast_id");
        this.karaokeId = object.optInt("karaoke_id");
    }

    public boolean isInSession()
    {
        // Missing ids default to 0, so a user counts as in a session only when either id is
        // positive.
        return (this.broadcastId > 0 || this.karaokeId > 0);
    }
}
