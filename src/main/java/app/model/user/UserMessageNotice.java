/*
 * A user message notice: UserEvent fields come from the raw JSON, then name, text and avatar URL
 * are read through the SafeJsonObject wrapper.
 */
package app.model.user;

import org.json.JSONObject;

import app.log.SafeJsonObject;

public class UserMessageNotice extends UserEvent {
    public String avatarUrl;
    public String name;
    public String text;

    public UserMessageNotice(JSONObject dataObj) {
        super(dataObj);
        SafeJsonObject data = SafeJsonObject.fromJsonObject(dataObj);
        this.name = data.optString("name");
        this.text = data.optString("text");
        this.avatarUrl = data.optString("avatar_url");
    }
}
