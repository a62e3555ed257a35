/*
 * Represents one timeline post parsed from server JSON and supplies its icon, badge and
 * relative-time text. The constructor maps the type string onto PostType. The icon and badge
 * getters and formatTimeAgo read the parsed fields to choose drawables and wording.
 */
package app.model;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.model.user.ProfileViewableUser;
import yudo.work.saitosan.R;

public class TimelinePost {
    public enum PostType {
        Unknow,
        Own,
        Friend,
        Shout
    }

    public PostType type = PostType.Shout;
    public int postId;
    public ProfileViewableUser user;
    public String content;
    public String createdAt;

    public TimelinePost() {

    }

    public TimelinePost(JSONObject json) {
        // Starts as Shout, but the type string below always overwrites it; unrecognised or missing
        // values become Unknow.
        type = PostType.Shout;
        postId = json.optInt("id");
        createdAt = json.optString("created");
        content = json.optString("content");
        user = new ProfileViewableUser(json.optJSONObject("user"));

        String postType = json.optString("type");
        if ("own".equals(postType)) {
            type = PostType.Own;
        } else if ("friend".equals(postType)) {
            type = PostType.Friend;
        } else if ("shout".equals(postType)) {
            type = PostType.Shout;
        } else {
            type = PostType.Unknow;
        }
    }

    public PostType getType() {
        return type;
    }

    public int getIconResId() {
        // Shout and Unknow share the all-posts icon, and getBadgeResId uses the same grouping.
        switch (type) {
            case Own:
                return R.drawable.ico_shout;
            case Friend:
                return R.drawable.ico_fr_post;
            default:
                return R.drawable.ico_all_post;
        }
    }

    public int getBadgeResId() {
        switch (type) {
            case Own:
                return R.drawable.ico_shout_badge;
            case Friend:
                return R.drawable.ico_fr_post_badge;
            default:
                return R.drawable.ico_all_post_badge;
        }
    }

    public void setType(PostType type) {
        this.type = type;
    }

    /**
     * Returns an empty string when resources or createdAt is null, or when the date cannot be
     * parsed.
     */
    public String formatTimeAgo(Resources resources) {
        String result = "";

        if (resources != null && createdAt != null) {
            try {
                // The timestamp is read in the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                Date createdDate = format.parse(createdAt);
                // Adding 1 makes a post from moments ago read as one minute. Example: 90 elapsed
                // minutes give 91, which is 1 hour; 3000 give 3001, which is 50 hours, so 2 days.
                long minutesAgo = (int)((System.currentTimeMillis() - createdDate.getTime()) / 60000L) + 1;

                if (minutesAgo < 60L) {
                    result = String.format(resources.getString(R.string.timeline_post_time_minute), minutesAgo);
                } else {
                    long hourAgo = minutesAgo / 60;
                    if (hourAgo < 24) {
                        result = String.format(resources.getString(R.string.timeline_post_time_hour), hourAgo);
                    } else if (hourAgo < 168) {
                        result = String.format(resources.getString(R.string.timeline_post_time_day), hourAgo / 24);
                    } else {
                        result = resources.getString(R.string.timeline_post_time_week);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
