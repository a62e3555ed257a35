/*
 * A text notice built either from JSON or from given values; the second constructor skips
 * UserEvent parsing and takes the timestamp as passed.
 */
package app.model.user;

import org.json.JSONObject;

public class TextNotice extends UserEvent {
    public int id;
    public String text;

    public TextNotice(JSONObject jsonObject) {
        super(jsonObject);
        this.id = jsonObject.optInt("id");
        this.text = jsonObject.optString("text");
    }

    public TextNotice(int id, String userId, String text, long timestamp) {
        this.id = id;
        this.userId = userId;
        this.text = text;
        this.timestamp = timestamp;
    }
}
