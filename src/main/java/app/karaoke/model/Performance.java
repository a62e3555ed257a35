/*
 * Keeps the thumbnail URL of a room's performance, which Room.hasActivePerformance checks.
 */
package app.karaoke.model;

import org.json.JSONObject;

public class Performance {
  public String thumbUrl;

  public Performance(JSONObject json) {
    json.optString("user_id");
    json.optString("title");
    json.optString("artist");
    json.optString("url");
    thumbUrl = json.optString("thumb_url");
  }
}
