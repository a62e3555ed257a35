/*
 * Parses a room from JSON and answers questions about it: whether it has a performance with a
 * thumbnail, and whether any active user key is blocked or is a friend according to a UserProfile.
 * parseRoom fills representatives and activeUsers with lists that are empty, not null, when their
 * keys are missing, so the active-user checks can iterate them directly. Rooms are equal when
 * their roomId matches.
 */
package app.karaoke.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.CommonUtils;
import app.log.SafeJsonObject;
import app.model.RoomType;
import app.model.UserProfile;
import app.model.Visibility;
import app.model.user.User;

public class Room {
  public int roomId;
  public RoomType roomType;
  public String roomName;
  public int memberCount;
  public int lockType;
  public Visibility publicScope;
  public int ownerId;
  public Performance performance;
  public ArrayList<User> representatives;
  public ArrayList<String> activeUsers;
  public String statusText;

  /**
   * Returns null for null input. performance stays null unless a performance object is present.
   */
  public static Room parseRoom(JSONObject json) {
    if (json == null) return null;

    SafeJsonObject jobj = SafeJsonObject.fromJsonObject(json);
    Room room = new Room();
    room.roomId = jobj.optInt("id");
    room.roomType = RoomType.fromString(jobj.optString("room_type"));
    room.roomName = jobj.optString("name");
    room.lockType = jobj.optInt("lock_type");
    room.memberCount = jobj.optInt("member_count");
    jobj.optInt("member_capacity");
    room.ownerId = jobj.optInt("user_id");
    room.publicScope = Visibility.fromString(jobj.optString("public_scope"));

    JSONObject perfJson = jobj.optJSONObject("performance");
    if (perfJson != null) {
      room.performance = new Performance(perfJson);
    }

    room.representatives = new ArrayList<>();
    JSONArray repsJson = json.optJSONArray("representatives");
    if (repsJson != null) {
      for (int i = 0; i < repsJson.length(); ++i) {
        room.representatives.add(new User(repsJson.optJSONObject(i)));
      }
    }

    json.optInt("active_guest_count", 0);
    room.activeUsers = new ArrayList<>();
    // Each entry is stored as its string form; these keys are what hasBlockedActiveUser and
    // hasFriendActiveUser pass to the UserProfile.
    JSONArray activeUsers = json.optJSONArray("active_users");
    if (activeUsers != null) {
      for (int i = 0; i < activeUsers.length(); ++i) {
        room.activeUsers.add(activeUsers.optString(i));
      }
    }

    return room;
  }

  /**
   * Requires both a performance and a thumbUrl that CommonUtils.isNotEmpty accepts.
   */
  public boolean hasActivePerformance() {
    return performance != null && CommonUtils.isNotEmpty(performance.thumbUrl);
  }

  /**
   * Returns true as soon as any active user key satisfies userFilter.isBlocked.
   */
  public boolean hasBlockedActiveUser(UserProfile userFilter) {
    for (String active : activeUsers) {
      if (userFilter.isBlocked(active)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Works like hasBlockedActiveUser but uses isFriendKey; both return false for an empty list.
   */
  public boolean hasFriendActiveUser(UserProfile userFilter) {
    for (String active : activeUsers) {
      if (userFilter.isFriendKey(active)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Room)) return false;

    Room room = (Room) o;
    return roomId == room.roomId;
  }

  @Override
  public int hashCode() {
    return roomId;
  }
}
