/*
 * A User read from JSON plus a profile_viewable flag that stays false when the key is absent.
 */
package app.model.user;

import org.json.JSONObject;

public class ProfileViewableUser extends User {
    public boolean profileViewable;

    public ProfileViewableUser(JSONObject dataObj) {
        super(dataObj);
        this.profileViewable = dataObj.optBoolean("profile_viewable", false);
    }
}
