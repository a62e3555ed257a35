/*
 * Stores per-user live options that may each be unset, and reads them from and writes them to a
 * JSON string. Each option sits in a ValueHolder, so loadSettings sets only the keys the JSON
 * carries and toJsonString writes only the options that hold a value. The two enums travel as
 * their ordinals, so the two methods round-trip.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.SafeJsonObject;
import app.ui.ValueHolder;

public class LiveSettings implements Serializable {
    public RoomType2 liveType = RoomType2.Normal;
    public ValueHolder<Boolean> pushWatch = new ValueHolder<>();
    public ValueHolder<Boolean> pushFriend = new ValueHolder<>();
    public ValueHolder<Boolean> roomJoinInfo = new ValueHolder<>();
    public ValueHolder<PriorityLevel> videoQuality = new ValueHolder<>();
    public ValueHolder<Visibility> publicScope = new ValueHolder<>();

    /**
     * Checks only the three push and join flags; a set video quality or public scope alone still
     * returns false.
     */
    public boolean hasAnySet() {
        return pushWatch.hasValue() || pushFriend.hasValue() || roomJoinInfo.hasValue();
    }

    public void loadSettings(String json) {
        // Null or unparseable input returns without touching any holder, keeping earlier values.
        if (json == null) {
            return;
        }

        JSONObject javaObject = SafeJsonObject.fromString(json);
        if (javaObject == null) {
            return;
        }

        if (javaObject.has("push_watch")) {
            // The default true applies only when the key exists but its value cannot be read as a
            // boolean.
            pushWatch.setValue(javaObject.optBoolean("push_watch", true));
        }

        if (javaObject.has("push_friend")) {
            pushFriend.setValue(javaObject.optBoolean("push_friend", true));
        }

        if (javaObject.has("room_join_info")) {
            roomJoinInfo.setValue(javaObject.optBoolean("room_join_info", true));
        }

        if (javaObject.has("video_quality")) {
            videoQuality.setValue(
                    PriorityLevel.fromOrdinal(javaObject.optInt("video_quality", 0))
            );
        }

        if (javaObject.has("public_scope")) {
            publicScope.setValue(
                    Visibility.fromOrdinal(javaObject.optInt("public_scope", 0))
            );
        }
    }

    public String toJsonString() {
        JSONObject result = new JSONObject();

        try {
            if (pushWatch.hasValue()) {
                result.put("push_watch", pushWatch.getValue().booleanValue());
            }

            if (pushFriend.hasValue()) {
                result.put("push_friend", pushFriend.getValue().booleanValue());
            }

            if (roomJoinInfo.hasValue()) {
                result.put("room_join_info", roomJoinInfo.getValue().booleanValue());
            }

            if (videoQuality.hasValue()) {
                result.put("video_quality", videoQuality.getValue().ordinal());
            }

            if (publicScope.hasValue()) {
                result.put("public_scope", publicScope.getValue().ordinal());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }
}
