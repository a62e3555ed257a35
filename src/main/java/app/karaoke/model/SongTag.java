/*
 * Returns null for null JSON, which setTags skips, and otherwise a new SongTag.
 */
package app.karaoke.model;

import org.json.JSONObject;

public class SongTag {
  public static SongTag fromJson(JSONObject json) {
    if (json == null) return null;

    SongTag tag = new SongTag();
    json.optInt("tag_id");
    json.optString("url");
    return tag;
  }
}
