// Stand-in for the app's karaoke song methods (song_data, check_song_update, get_song_by_id) and the
// song files they point at: a small catalogue of artists, songs and tags built here, in memory.
// check_song_update compares the app's stored time with the catalogue's last change.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.WeakHashMap;

public class KaraokeSongMethods {
    private static final Map<StandInBackend, KaraokeSongMethods> ofBackend = new WeakHashMap<>();

    /** {artist_id, name, phonetic}. */
    public final JSONArray artists = new JSONArray();
    /** {song_id, artist_id, title, phonetic, tag, lyrics, version}. */
    public final JSONArray songs = new JSONArray();
    /** Tag ids; a song's tag 1 marks it new. */
    public final JSONArray tags = new JSONArray();
    /** When the catalogue last changed (ms, whole seconds). */
    public long updated = System.currentTimeMillis() / 1000 * 1000;

    private final StandInBackend b;

    KaraokeSongMethods(StandInBackend b) throws JSONException {
        this.b = b;
        artist(1, "Sakura Band", "さくらばんど");
        artist(2, "Aoi", "あおい");
        artist(3, "Hoshino", "ほしの");
        song(1, 1, "Spring Wind", "はるかぜ", 1, "Spring wind blows\nover the hill");
        song(2, 1, "Night Train", "よぎしゃ", 0, "The night train runs\nto the sea");
        song(3, 2, "Blue Sky", "あおぞら", 1, "Blue sky above\nand you beside me");
        song(4, 3, "Star Road", "ほしみち", 0, "Walking the star road\nall night long");
        tags.put(1);
    }

    public static KaraokeSongMethods of(StandInBackend b) {
        return ofBackend.get(b);
    }

    public static void register(StandInBackend b) {
        KaraokeSongMethods m;
        try {
            m = new KaraokeSongMethods(b);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ofBackend.put(b, m);
        b.methods.put("check_song_update", m::checkSongUpdate);
        b.methods.put("song_data", m::songData);
        b.methods.put("get_song_by_id", m::getSongById);
    }

    public void artist(int id, String name, String phonetic) throws JSONException {
        artists.put(new JSONObject().put("artist_id", id).put("name", name).put("phonetic", phonetic));
    }

    public void song(int id, int artistId, String title, String phonetic, int tag, String lyrics) throws JSONException {
        songs.put(new JSONObject().put("song_id", id).put("artist_id", artistId).put("title", title)
                .put("phonetic", phonetic).put("tag", tag).put("lyrics", lyrics).put("version", 1));
        // the song's file: the stand-in answers its path with a plain body
        file("karaoke/songs/" + id + ".aac");
        updated = System.currentTimeMillis() / 1000 * 1000;
    }

    private void file(String path) {
        b.methods.put(path, c -> null);
    }

    /** is_new: the catalogue changed after the app's stored time (either form the app writes). */
    public JSONObject checkSongUpdate(StandInBackend.Call c) throws JSONException {
        c.account();
        long since = -1;
        String time = c.param("time");
        for (String form : new String[] {"yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy hh:mm:ss"}) {
            SimpleDateFormat format = new SimpleDateFormat(form);
            format.setLenient(false);
            try {
                if (time != null) since = format.parse(time).getTime();
                break;
            } catch (ParseException e) {
                // the other form
            }
        }
        return new JSONObject().put("is_new", since < 0 || updated > since);
    }

    /** The catalogue's lists, songs without their lyrics and files. */
    public JSONObject songData(StandInBackend.Call c) throws JSONException {
        c.account();
        JSONArray list = new JSONArray();
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            list.put(new JSONObject().put("song_id", s.get("song_id")).put("artist_id", s.get("artist_id"))
                    .put("title", s.get("title")).put("phonetic", s.get("phonetic")).put("tag", s.get("tag")));
        }
        JSONArray tagData = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            tagData.put(new JSONObject().put("tag_id", tags.getInt(i))
                    .put("url", b.picture("karaoke/tag_" + tags.getInt(i) + ".png")));
        }
        return new JSONObject().put("artist_list", artists).put("song_list", list).put("tag_data", tagData);
    }

    /** One song with its lyrics and the URL of its file. */
    public JSONObject getSongById(StandInBackend.Call c) throws JSONException {
        c.account();
        int id = c.intParam("song_id", 0);
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            if (s.getInt("song_id") != id) continue;
            return new JSONObject(s.toString()).put("url",
                    b.baseUrl + "karaoke/songs/" + id + ".aac?v=" + s.getInt("version"));
        }
        throw new StandInBackend.Failure("NOT_FOUND");
    }
}
