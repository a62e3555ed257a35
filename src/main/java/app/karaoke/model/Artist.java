/*
 * Builds an artist from JSON through SafeJsonObject, with the phonetic defaulting to an empty
 * string. Two artists are equal when their artistId matches, and hashCode returns that ID so hash
 * collections agree.
 */
package app.karaoke.model;

import org.json.JSONObject;

import app.log.SafeJsonObject;

public class Artist {
  public int artistId;
  public String artistName;
  public String artistPhonetic;

  public Artist(JSONObject json) {
    SafeJsonObject jobj = SafeJsonObject.fromJsonObject(json);
    artistId = jobj.optInt("artist_id");
    artistName = jobj.optString("name");
    artistPhonetic = jobj.optString("phonetic", "");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Artist)) return false;

    Artist artist = (Artist) o;
    return artistId == artist.artistId;
  }

  @Override
  public int hashCode() {
    return artistId;
  }
}
