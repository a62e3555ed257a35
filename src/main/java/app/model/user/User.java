/*
 * Holds a user's id, name and avatar URL, filled either from a profile or from JSON, and derives
 * thumbnail URLs and a display name from them. Thumbnail lookups return null when no avatar is
 * set.
 */
package app.model.user;

import android.content.res.Resources;

import app.log.CommonUtils;
import app.log.SafeJsonObject;
import app.model.UserProfile;
import app.util.ApiClient;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class User {
    public String id;
    public String name;
    public String avatarUrl;

    public User() {}

    public User(UserProfile profile) {
        this.id = Globals.copyString(profile.id);
        this.name = Globals.copyString(profile.name);
        this.avatarUrl = Globals.copyString(profile.getAvatarUrl());
    }

    public User(JSONObject dataObj) {
        SafeJsonObject data = SafeJsonObject.fromJsonObject(dataObj);
        this.id = data.optString("id");
        this.name = data.optString("name");
        // avatar_url wins when both keys exist; with neither key, avatarUrl stays null, so
        // hasAvatar returns false.
        if(data.has("avatar_url")) {
            this.avatarUrl = data.optString("avatar_url");
        } else if(data.has("avatar_file")) {
            this.avatarUrl = data.optString("avatar_file");
        }
    }

    public String resizedAvatarUrl(int size) {
        if(hasAvatar()) {
            return ApiClient.getThumbUrl(avatarUrl, size);
        }
        return null;
    }

    public String smallAvatarUrl() {
        return resizedAvatarUrl(76);
    }

    public String displayName(Resources res) {
        // When name fails the isNotEmpty check, the no-name resource string is used, or "" when
        // res is null.
        if(CommonUtils.isNotEmpty(name)) {
            return name;
        }
        if(res != null) {
            return res.getString(R.string.name_noname);
        }
        return "";
    }

    public boolean hasAvatar() {
        return (avatarUrl != null) && (avatarUrl.length() > 0);
    }
}
