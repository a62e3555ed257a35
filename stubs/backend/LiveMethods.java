// Stand-in for the live methods of the app's API (ApiCall.php), which cannot be had here: the
// live room server's URL (live_broadcast_start, which starts LiveSockets on first use), the live
// tags, the share text of a live, special broadcasts, the live election, and the items bought in a
// live (chips for the host or for a comment, time extensions), which act on the live through
// LiveSockets. Answers come from the request and the in-memory accounts and lives; the items, tags
// and election are empty or off until filled.
package backend;

import backend.StandInBackend.Account;
import backend.StandInBackend.Call;
import backend.StandInBackend.Failure;
import backend.StandInBackend.Method;

import com.corundumstudio.socketio.SocketIOClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LiveMethods {
    private static final Map<StandInBackend, LiveMethods> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    /** The state kept for one backend. */
    public static LiveMethods of(StandInBackend backend) {
        return ALL.get(backend);
    }

    public final StandInBackend b;
    private LiveSockets sockets;

    /** Lives on air at once (the list's room_capacity). */
    public int liveCapacity = 50;
    /** Viewers a live holds. */
    public int viewerCapacity = 30;
    /** Length of a live. */
    public int liveSeconds = 30 * 60;
    /** Comments a live keeps. */
    public int commentCapacity = 50;
    /** Points a live of a type (live_type) costs to start; unlisted types are free. */
    public final Map<String, Integer> createPoints = new HashMap<>();
    /** broadcast_tag_list: the tags a host may pick, at most tagLimit of them. */
    public final List<String> tags = new ArrayList<>();
    public int tagLimit = 3;
    /** Items bought in a live, by item id (see chipItem and extendItem). */
    public final Map<Integer, JSONObject> items = new LinkedHashMap<>();
    /** The election of popular hosts: on or off, and each user's votes left and votes got. */
    public boolean electionActive;
    public final Map<String, Integer> electionTickets = new HashMap<>();
    public final Map<String, Integer> electionVotes = new HashMap<>();
    /** Special broadcasts: what special_broadcast_create_info offers. */
    public int specialMinutes = 60;
    public int specialPrice = 100;
    public int[] specialViewPoints = {0, 10, 50};
    public double specialRate = 0.5;
    public int[] specialViewerLimits = {10, 30, 50};
    /** The special rooms, whose slots head the live list; none until filled. */
    public final List<Integer> specialRooms = new ArrayList<>();
    /** The special live of each special room, by room_id, with what its creator sent. */
    public final Map<Integer, LiveSockets.Live> specialLives = new HashMap<>();
    public final Map<Integer, JSONObject> specialRequests = new HashMap<>();

    LiveMethods(StandInBackend b) {
        this.b = b;
    }

    /**
     * Registered after the shop's and the messages' methods: item_master and buy_item answer the
     * live's items here and pass any other item on to theirs.
     */
    public static void register(StandInBackend b) {
        LiveMethods m = new LiveMethods(b);
        ALL.put(b, m);
        b.methods.put("live_broadcast_start", c -> new JSONObject().put("url", m.sockets().url));
        b.methods.put("broadcast_tag_list", m::tagList);
        b.methods.put("broadcast_sns_text", m::snsText);
        b.methods.put("special_broadcast_create_info", m::specialInfo);
        b.methods.put("special_broadcast_create", m::specialCreate);
        b.methods.put("election_check", m::electionCheck);
        b.methods.put("election_vote", m::electionVote);
        b.methods.putIfAbsent("check_subscription", c -> new JSONObject());
        Method itemMaster = b.methods.get("item_master");
        b.methods.put("item_master", c -> m.itemMaster(c, itemMaster));
        Method buyItem = b.methods.get("buy_item");
        b.methods.put("buy_item", c -> m.buyItem(c, buyItem));
    }

    /** The live room server, started on first use and stopped with the backend. */
    public synchronized LiveSockets sockets() {
        if (sockets == null) {
            try {
                sockets = new LiveSockets(this);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            b.onStop.add(sockets::stop);
        }
        return sockets;
    }

    /** Points the account holds: free (point) and bought (point2). */
    public static int points(Account a) {
        return a.profile.optInt("point") + a.profile.optInt("point2");
    }

    /** Spends points, free ones first; false when there are not enough. */
    public synchronized boolean spend(Account a, int point) {
        if (point <= 0) return true;
        if (points(a) < point) return false;
        try {
            int free = Math.min(point, a.profile.optInt("point"));
            a.profile.put("point", a.profile.optInt("point") - free);
            a.profile.put("point2", a.profile.optInt("point2") - (point - free));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public int createPoint(String liveType) {
        Integer point = createPoints.get(liveType);
        return point == null ? 0 : point;
    }

    public Account byUserId(String userId) {
        for (Account a : b.accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    // Items

    /** The URL of a picture of a live item: the stand-in serves its placeholder picture. */
    private String picture(String name) {
        return b.picture("live/" + name + ".png");
    }

    private JSONObject item(int itemId, String name, int point, JSONObject content) throws JSONException {
        JSONObject item = new JSONObject()
                .put("item_id", String.valueOf(itemId))
                .put("category_id", "4")
                .put("type", "point")
                .put("name", name)
                .put("point", point)
                .put("expire", 0)
                .put("icon", picture("item_" + itemId))
                .put("content", content.put("description", name).put("confirmation_dialog_text", name));
        items.put(itemId, item);
        return item;
    }

    /** A chip for sale in lives (item_master category 4): it goes to the host, or to a comment's writer. */
    public JSONObject chipItem(int itemId, int chipId, String name, int point) throws JSONException {
        return item(itemId, name, point, new JSONObject()
                .put("chip_id", chipId)
                .put("list_icon", picture("chip_" + chipId + "_list"))
                .put("chip_image", picture("chip_" + chipId))
                .put("html", ""));
    }

    /** An item that lengthens the live it is bought for by the given seconds. */
    public JSONObject extendItem(int itemId, String name, int point, int seconds) throws JSONException {
        JSONObject item = item(itemId, name, point, new JSONObject());
        item.put("category_id", "5").put("extend_time", seconds);
        return item;
    }

    public JSONObject itemMaster(Call c, Method others) throws JSONException {
        if (c.param("item_id") != null && items.containsKey(c.intParam("item_id", 0))) {
            return items.get(c.intParam("item_id", 0));
        }
        if ("4".equals(c.param("category_id"))) {
            JSONArray list = new JSONArray();
            for (JSONObject item : items.values()) {
                if ("4".equals(item.optString("category_id"))) list.put(item);
            }
            c.root.put("data", list);
            return null;
        }
        if (others == null) throw new Failure("DATA_NOT_FOUND");
        return others.answer(c);
    }

    /**
     * A live item is bought with points for the live of option.broadcast_id: a chip goes to the
     * host (or, with option.comment_id, to the comment's writer), an extension lengthens the live.
     */
    public JSONObject buyItem(Call c, Method others) throws JSONException {
        JSONObject item = items.get(c.intParam("item_id", 0));
        if (item == null) {
            if (others == null) throw new Failure("DATA_NOT_FOUND");
            return others.answer(c);
        }
        Account buyer = c.account();
        JSONObject option = c.param("option") == null ? new JSONObject() : new JSONObject(c.param("option"));
        int liveId = option.optInt("broadcast_id");
        LiveSockets.Live live = sockets().lives.get(liveId);
        if (live == null) throw new Failure("DATA_NOT_FOUND");
        if (!spend(buyer, item.optInt("point"))) throw new Failure("LACK_POINT");
        JSONObject content = item.optJSONObject("content");
        if (item.has("extend_time")) {
            sockets().extend(liveId, item.optInt("extend_time"));
        } else if (option.has("comment_id")) {
            sockets().commentChip(buyer, liveId, content.optInt("chip_id"), option.optInt("comment_id"), option.optString("user_id"));
        } else {
            sockets().chip(buyer, liveId, content.optInt("chip_id"));
        }
        b.touch(buyer);
        c.root.put("point", buyer.profile.optInt("point")).put("point2", buyer.profile.optInt("point2"));
        return new JSONObject().put("user", new JSONObject().put("expire", 0));
    }

    // Tags and sharing

    public JSONObject tagList(Call c) throws JSONException {
        return new JSONObject().put("tag_limit", tagLimit).put("list", new JSONArray(tags));
    }

    /** The text a live is shared with: its host and the app's link to it. */
    public JSONObject snsText(Call c) throws JSONException {
        LiveSockets.Live live = sockets().lives.get(c.intParam("broadcast_id", 0));
        if (live == null) throw new Failure("DATA_NOT_FOUND");
        c.root.put("post_comment", live.host.profile.optString("name") + " is on air: saitousan://open?t=broadcast_view&id=" + live.id);
        return null;
    }

    // Special broadcasts

    /** The special live in a room, while it lasts. */
    public LiveSockets.Live specialLive(int roomId) {
        LiveSockets.Live live = specialLives.get(roomId);
        if (live != null && (live.remainingSeconds() <= 0 || !sockets().lives.containsKey(live.id))) {
            specialLives.remove(roomId);
            sockets().lives.remove(live.id);
            live = null;
        }
        return live;
    }

    /** Answered at the top level, as the form reads it. */
    public JSONObject specialInfo(Call c) throws JSONException {
        c.account();
        JSONArray points = new JSONArray();
        for (int p : specialViewPoints) points.put(p);
        JSONArray viewers = new JSONArray();
        for (int v : specialViewerLimits) viewers.put(v);
        c.root.put("time_limit", specialMinutes)
                .put("price", specialPrice)
                .put("view_point", points)
                .put("rate", specialRate)
                .put("viewer_limit", viewers);
        return null;
    }

    /**
     * Opens a special live in the room for the creator, who pays the price and hosts it from the
     * live socket the creator's app holds (NOT_CONNECTED without one); the answer is the live and
     * its ticket as room_finish_create gives it. A room whose special live still lasts answers
     * ERROR_SPECIAL_BROADCAST_OCCUPIED with the seconds left (time_left).
     */
    public JSONObject specialCreate(Call c) throws JSONException {
        Account creator = c.account();
        int roomId = c.intParam("room_id", 0);
        synchronized (sockets()) {
            LiveSockets.Live occupied = specialLive(roomId);
            if (occupied != null) {
                c.root.put("time_left", occupied.remainingSeconds());
                throw new Failure("ERROR_SPECIAL_BROADCAST_OCCUPIED");
            }
            SocketIOClient host = sockets().clientOf(creator);
            if (host == null) throw new Failure("NOT_CONNECTED");
            if (!spend(creator, specialPrice)) throw new Failure("LACK_POINT");
            JSONObject request = new JSONObject(c.params);
            LiveSockets.Live live = sockets().open(creator, "premium", new JSONObject(), specialMinutes * 60,
                    c.intParam("capacity", 30), c.intParam("view_point", 0));
            live.title = c.param("title");
            live.hostClient = host;
            host.set("live", live.id);
            specialLives.put(roomId, live);
            specialRequests.put(roomId, request);
            b.touch(creator);
            return sockets().liveJson(live)
                    .put("title", live.title)
                    .put("hid", live.hid)
                    .put("comment_capacity", commentCapacity)
                    .put("remaining_time", live.remainingSeconds())
                    .put("url", sockets().mediaUrl(live))
                    .put("point", creator.profile.optInt("point"))
                    .put("point2", creator.profile.optInt("point2"));
        }
    }

    // Election

    public JSONObject electionCheck(Call c) throws JSONException {
        Account me = c.account();
        return new JSONObject().put("active", electionActive).put("ticket_count", electionTickets.getOrDefault(me.userId, 0));
    }

    /** One of the voter's tickets becomes a vote for the user (a host). */
    public JSONObject electionVote(Call c) throws JSONException {
        Account me = c.account();
        if (!electionActive) throw new Failure("ELECTION_CLOSED");
        int tickets = electionTickets.getOrDefault(me.userId, 0);
        if (tickets <= 0) throw new Failure("NOT_HAVE_TICKET");
        String userId = c.param("user_id");
        if (byUserId(userId) == null) throw new Failure("USER_NOT_FOUND");
        electionTickets.put(me.userId, tickets - 1);
        electionVotes.merge(userId, 1, Integer::sum);
        return new JSONObject().put("ticket_count", tickets - 1);
    }
}
