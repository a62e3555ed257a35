// Stand-in for the app's karaoke API method live_karaoke_start, which hands out the URL of the
// karaoke room server (KaraokeSockets, started on first use).
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

public class KaraokeMethods {
    private static final Map<StandInBackend, KaraokeSockets> ofBackend = new WeakHashMap<>();

    /** The room server of a backend. */
    public static KaraokeSockets sockets(StandInBackend b) {
        return ofBackend.get(b);
    }

    public static void register(StandInBackend b) {
        KaraokeSockets sockets = new KaraokeSockets(b);
        ofBackend.put(b, sockets);
        b.methods.put("live_karaoke_start", c -> liveKaraokeStart(sockets, c));
    }

    /** The room server's URL, for a registered user. */
    public static JSONObject liveKaraokeStart(KaraokeSockets sockets, StandInBackend.Call call) throws JSONException {
        call.account();
        try {
            return new JSONObject().put("url", sockets.start());
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new StandInBackend.Failure("SERVER_ERROR");
        }
    }
}
