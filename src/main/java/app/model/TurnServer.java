package app.model;

import org.json.JSONObject;

/**
 * One entry of the "turns" list that get_webrtc_signaling_server answers; CallSession turns each
 * into an ICE server.
 */
public class TurnServer {
    public String url;
    public String username;
    public String password;

    /**
     * Missing keys give empty strings instead of nulls.
     */
    public TurnServer(JSONObject json) {
        url = json.optString("url");
        username = json.optString("username");
        password = json.optString("password");
    }
}
