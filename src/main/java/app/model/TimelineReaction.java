/*
 * A timeline post that also carries an emotion, a comment count and a new flag, read from the same
 * JSON as the base post.
 */
package app.model;

import org.json.JSONObject;

public class TimelineReaction extends TimelinePost {
    public String emotion;
    public boolean isNew;
    public int commentCount;

    public TimelineReaction() {

    }

    public TimelineReaction(JSONObject json) {
        super(json);
        commentCount = json.optInt("comment");
        emotion = json.optString("emotion");
        isNew = json.optBoolean("is_new", false);
    }
}
