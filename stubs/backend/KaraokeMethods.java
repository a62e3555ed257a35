// Stand-in for the app's karaoke API method live_karaoke_start, which hands out the URL of the
// karaoke room server (KaraokeSockets, started on first use), and for buy_item of a chip (the chip
// items of MessagesMethods) sent to a user in a karaoke room.
package backend;

import org.json.JSONArray;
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
        // registered before the shop's and the live's buy_item, which pass on items they do not know
        b.methods.put("buy_item", c -> buyChip(b, sockets, c));
    }

    /** A chip bought with points for option.user_id in the karaoke room of option.room_id (or broadcast_id). */
    public static JSONObject buyChip(StandInBackend b, KaraokeSockets sockets, StandInBackend.Call call) throws JSONException {
        StandInBackend.Account buyer = call.account();
        JSONObject item = null;
        JSONArray items = MessagesMethods.of(b).items;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optInt("item_id") == call.intParam("item_id", 0)) item = items.getJSONObject(i);
        }
        JSONObject option = call.param("option") == null ? new JSONObject() : new JSONObject(call.param("option"));
        int roomId = option.optInt("room_id", option.optInt("broadcast_id"));
        if (item == null || item.optJSONObject("content") == null || !sockets.inside.containsKey(roomId)) {
            throw new StandInBackend.Failure("DATA_NOT_FOUND");
        }
        if (!LiveMethods.of(b).spend(buyer, item.optInt("point"))) throw new StandInBackend.Failure("LACK_POINT");
        try {
            sockets.chip(buyer, roomId, item.getJSONObject("content").optInt("chip_id"), option.optString("user_id"));
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new StandInBackend.Failure("SERVER_ERROR");
        }
        call.root.put("point", buyer.profile.optInt("point")).put("point2", buyer.profile.optInt("point2"));
        return new JSONObject().put("user", new JSONObject().put("expire", 0));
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
