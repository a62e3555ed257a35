/*
 * Represents a song parsed from JSON. updateFromJson merges only the keys that are present, so a
 * partial object updates just those fields, and then it re-derives version from the url's v query
 * parameter. Equality and hashCode use songId alone.
 */
package app.karaoke.model;

import android.net.Uri;

import org.json.JSONObject;

import app.log.SafeJsonObject;

public class Song {
  public int songId;
  public int artistId;
  public String title;
  public String lyrics;
  public String phonetic;
  public String url;
  public int tag;
  public int version;

  public static Song fromJson(JSONObject json) {
    if (json == null) return null;

    Song song = new Song();
    song.updateFromJson(json);
    return song;
  }

  public void updateFromJson(JSONObject json) {
    if (json == null) return;

    SafeJsonObject jobj = SafeJsonObject.fromJsonObject(json);
    if (jobj.has("artist_id")) artistId = jobj.optInt("artist_id");
    if (jobj.has("song_id")) songId = jobj.optInt("song_id");
    if (jobj.has("title")) title = jobj.optString("title");
    if (jobj.has("phonetic")) phonetic = jobj.optString("phonetic");
    if (jobj.has("lyrics")) lyrics = jobj.optString("lyrics");
    if (jobj.has("url")) url = jobj.optString("url");
    if (jobj.has("tag")) tag = jobj.optInt("tag");

    // Runs after every merge, so version follows the latest url.
    parseVersionFromUrl();
  }

  /**
   * Example: a url ending in ?v=3 sets version to 3. A missing or non-numeric v leaves version
   * unchanged; a parse error is printed and swallowed.
   */
  public final void parseVersionFromUrl() {
    if (url == null) return;

    Uri parsed = Uri.parse(url);
    String strVer = parsed.getQueryParameter("v");
    if (strVer != null) {
      try {
        version = Integer.parseInt(strVer);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Song)) return false;

    Song song = (Song) o;
    return songId == song.songId;
  }

  @Override
  public int hashCode() {
    return songId;
  }
}
