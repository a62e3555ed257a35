/*
 * Parses one live room from server JSON and answers the list-filter checks made against it. parse
 * and readFrom fill the fields, building the owner through UserProfile.load when a user object is
 * present. isModeAllowed and isRankAllowed test a room against the nested LiveMode and UserRank
 * enums, which LiveFilter also uses. Each nested enum has a fromIndex that maps an unknown index
 * to a fallback value.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Live {
    public static Live parse(JSONObject json) {
        // A null object yields null rather than an empty room, so callers must check the result.
        if (json == null) {
            return null;
        }

        Live result = new Live();
        result.readFrom(json);

        return result;
    }

    public int liveId;
    public UserProfile owner;
    public int userId;
    public int viewerCount;
    public int viewerCapacity;
    public int status;
    public RoomType2 type;
    public Visibility publicScope;
    public PriorityLevel videoQuality;
    public ArrayList<String> tags;

    public boolean isExclusive() {
        return false;
    }

    public boolean isModeAllowed(LiveMode filter) {
        if (filter == LiveMode.All) {
            return true;
        }

        // A mode matches only when its ordinal equals the room type's ordinal, so LiveMode and
        // RoomType2 must list their shared modes in the same order.
        return filter.ordinal() == type.ordinal();
    }

    public boolean isRankAllowed(UserRank userRank) {
        if (userRank == null || userRank == UserRank.All) {
            return true;
        }

        // status holds one bit per rank, indexed by the rank's ordinal
        int mask = 1 << userRank.ordinal();
        return (status & mask) == mask;
    }

    public void readFrom(JSONObject json) {
        liveId = json.optInt("id");
        viewerCount = json.optInt("viewer_count");
        viewerCapacity = json.optInt("viewer_capacity");
        status = json.optInt("status");
        type = RoomType2.fromString(json.optString("live_type"));

        if (json.has("user")) {
            owner = new UserProfile();
            owner.load(json.optJSONObject("user"));
            // userId is set only when a user object is present, and a non-numeric owner id makes
            // parseInt throw NumberFormatException.
            userId = Integer.parseInt(this.owner.id);
        }

        publicScope = Visibility.fromString(
                json.optString("public_scope", "public")
        );
        videoQuality = PriorityLevel.fromString(
                json.optString("video_quality", "")
        );

        // tags is always a fresh list, and entries that are not strings are skipped.
        tags = new ArrayList<>();
        JSONArray tagValues = json.optJSONArray("tags");
        if (tagValues != null) {
            for (int i = 0; i < tagValues.length(); i++) {
                Object obj = tagValues.opt(i);
                if (obj != null && obj instanceof String) {
                    tags.add((String)obj);
                }
            }
        }
    }

    public enum LiveMode {
        Normal,
        Radio,
        Chat,
        Premium,
        All;

        public static LiveMode fromIndex(int index) {
            for (LiveMode val : values()) {
                if (val.ordinal() == index) {
                    return val;
                }
            }

            // Any index outside 0 to 4 maps to All.
            return All;
        }
    }

    public enum UserRank {
        Veteran,
        NinkiUser,
        HotStreamer,
        All;

        public static UserRank fromIndex(int index) {
            for (UserRank val : values()) {
                if (val.ordinal() == index) {
                    return val;
                }
            }

            return All;
        }
    }

    public enum UserFilter {
        None,
        Friend,
        Watch,
        FriendAndWatch;

        public static UserFilter fromIndex(int index) {
            for (UserFilter val : values()) {
                if (val.ordinal() == index) {
                    return val;
                }
            }

            return None;
        }
    }
}
