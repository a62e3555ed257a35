// Stand-in for the app's live room server, part of the stand-in backend: socket.io on 127.0.0.1
// through netty-socketio, whose URL live_broadcast_start hands out. It keeps the lives and their
// members in memory and answers or relays each event as the app's live screens expect.
//
// A socket connects with app_id (its account) and gets "start". "list" acks {"rooms","room_capacity",
// "special"}: the special rooms' slots, each its live on air with the title, or {"id": room id} when free.
// A host: "room_start_create" acks {"ok","point"}, "room_finish_create" makes the live and acks its
// ticket {"id","hid","comment_capacity","remaining_time","url"}; "room_kick_user",
// "room_remove_comment" and "room_finish" act on its own live. A viewer: "room_start_join" acks
// {"ok","point","remaining_time"}, "room_finish_join" joins and acks what the live holds (host,
// viewers, comments, emotions, chips). "room_comment", "room_emotion" and "room_leave" go to the
// others of the live. Failures ack {"ok":false,"error":{"code","msg"}}. The host's media socket
// connects to the ticket's url (namespace /media) with the live's hid.
package backend;

import backend.StandInBackend.Account;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LiveSockets {
    /** Error code the app answers with its point shortage dialog. */
    public static final int LACK_POINT = 1008;

    /** One live: its host, settings, members and what was said and sent in it. */
    public static class Live {
        public int id;
        public final String hid = UUID.randomUUID().toString().replace("-", "");
        public Account host;
        public SocketIOClient hostClient;
        public String liveType;
        public JSONObject settings;
        public final List<String> tags = new ArrayList<>();
        public long deadline;
        public int capacity;
        /** Points a viewer pays to join (0: free). */
        public int viewPoint;
        public String title = "";
        public final Map<String, SocketIOClient> members = new LinkedHashMap<>();
        public final Map<String, Account> viewers = new LinkedHashMap<>();
        /** Every user who joined, for viewer_total. */
        public final Set<String> joined = new LinkedHashSet<>();
        public final Set<String> kicked = new LinkedHashSet<>();
        public final List<JSONObject> comments = new ArrayList<>();
        public final List<JSONObject> emotions = new ArrayList<>();
        public final List<JSONObject> chips = new ArrayList<>();
        public int lastCommentId;
        public int extensions;

        public String room() {
            return "live:" + id;
        }

        public int remainingSeconds() {
            return (int) Math.max(0, (deadline - System.currentTimeMillis()) / 1000);
        }
    }

    public final LiveMethods methods;
    public final SocketIOServer server;
    public final String url;
    public final Map<Integer, Live> lives = new LinkedHashMap<>();
    public int lastLiveId;

    LiveSockets(LiveMethods methods) throws IOException {
        this.methods = methods;
        server = CallSockets.newServer(this::onConnect);
        server.addDisconnectListener(this::onDisconnect);
        on("list", this::list);
        on("room_start_create", this::startCreate);
        on("room_finish_create", this::finishCreate);
        on("room_start_join", this::startJoin);
        on("room_finish_join", this::finishJoin);
        on("room_comment", this::comment);
        on("room_emotion", this::emotion);
        on("room_leave", (c, d, ack) -> leave(c));
        on("room_kick_user", this::kick);
        on("room_remove_comment", this::removeComment);
        on("room_finish", this::finish);
        SocketIONamespace media = server.addNamespace("/media");
        media.addConnectListener(client -> {
            synchronized (LiveSockets.this) {
                if (byHid(client.getHandshakeData().getSingleUrlParam("hid")) == null) client.disconnect();
            }
        });
        url = CallSockets.url(server);
    }

    public void stop() {
        server.stop();
    }

    interface Handler {
        void on(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException;
    }

    /** Event data arrives as a JSON object or as JSON text ("{}"). */
    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            JSONObject json = data instanceof Map ? new JSONObject((Map<?, ?>) data)
                    : data instanceof String ? new JSONObject((String) data) : new JSONObject();
            synchronized (LiveSockets.this) {
                handler.on(client, json, ack);
            }
        });
    }

    private static void ack(AckRequest ack, JSONObject answer) {
        if (ack.isAckRequested()) ack.sendAckData(answer.toString());
    }

    public static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("msg", msg));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    private Account account(SocketIOClient client) {
        return methods.b.accounts.get((String) client.get("app_id"));
    }

    /** The live the socket hosts or has joined, or null. */
    private Live liveOf(SocketIOClient client) {
        Integer id = client.get("live");
        return id == null ? null : lives.get(id);
    }

    public Live byHid(String hid) {
        for (Live live : lives.values()) {
            if (live.hid.equals(hid)) return live;
        }
        return null;
    }

    /** The live socket an account's app holds, or null. */
    public SocketIOClient clientOf(Account account) {
        for (SocketIOClient client : server.getAllClients()) {
            if (account.appId.equals(client.get("app_id"))) return client;
        }
        return null;
    }

    /** The live an account hosts, or null. */
    public Live hostedBy(Account account) {
        for (Live live : lives.values()) {
            if (live.host == account) return live;
        }
        return null;
    }

    public static JSONObject userJson(Account a) throws JSONException {
        return new JSONObject()
                .put("id", a.userId)
                .put("name", a.profile.optString("name"))
                .put("age", a.profile.optInt("age"))
                .put("gender", a.profile.optInt("gender"))
                .put("message", a.profile.optString("message"))
                .put("avatar_url", a.profile.optString("avatar_url", ""));
    }

    /** Sends an event to the live's sockets, but not to the one given (null: to all). */
    private void toLive(Live live, SocketIOClient but, String event, JSONObject data) {
        if (live.hostClient != null && live.hostClient != but) live.hostClient.sendEvent(event, data.toString());
        for (SocketIOClient member : live.members.values()) {
            if (member != but) member.sendEvent(event, data.toString());
        }
    }

    // Connection

    private synchronized void onConnect(SocketIOClient client) {
        String appId = client.getHandshakeData().getSingleUrlParam("app_id");
        if (methods.b.accounts.get(appId) == null) {
            client.disconnect();
            return;
        }
        client.set("app_id", appId);
        client.sendEvent("start");
    }

    private synchronized void onDisconnect(SocketIOClient client) {
        Live live = liveOf(client);
        if (live == null) return;
        try {
            if (live.hostClient == client) {
                end(live);
            } else {
                leave(client);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // List

    /**
     * status holds one bit per rank the host has: veteran (registered 30 days or more ago),
     * popular (someone watches the host) and hot streamer (3 or more viewers now).
     */
    public int status(Live live) {
        int status = 0;
        String registered = live.host.profile.optString("regist_date");
        try {
            long since = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(registered).getTime();
            if (System.currentTimeMillis() - since >= 30L * 86400 * 1000) status |= 1;
        } catch (java.text.ParseException ignored) {
            // no date: not a veteran
        }
        for (Account a : methods.b.accounts.values()) {
            if (a.relation("watch").contains(live.host.userId)) {
                status |= 2;
                break;
            }
        }
        if (live.members.size() >= 3) status |= 4;
        return status;
    }

    public JSONObject liveJson(Live live) throws JSONException {
        JSONObject settings = live.settings;
        return new JSONObject()
                .put("id", live.id)
                .put("user", userJson(live.host))
                .put("viewer_count", live.members.size())
                .put("viewer_capacity", live.capacity)
                .put("status", status(live))
                .put("live_type", live.liveType)
                .put("public_scope", settings.optString("public_scope", "public"))
                .put("video_quality", settings.optString("video_quality", "normal"))
                .put("tags", new JSONArray(live.tags));
    }

    private void list(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        JSONArray rooms = new JSONArray();
        for (Live live : lives.values()) {
            if (!methods.specialLives.containsValue(live)) rooms.put(liveJson(live));
        }
        JSONArray special = new JSONArray();
        for (int roomId : methods.specialRooms) {
            Live live = methods.specialLive(roomId);
            special.put(live == null ? new JSONObject().put("id", roomId) : liveJson(live).put("title", live.title));
        }
        ack(ack, new JSONObject().put("rooms", rooms).put("room_capacity", methods.liveCapacity).put("special", special));
    }

    // Host

    private void startCreate(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Account me = account(client);
        if (hostedBy(me) != null) {
            ack(ack, error(1001, "You are already on air."));
            return;
        }
        if (lives.size() >= methods.liveCapacity) {
            ack(ack, error(1002, "No room for another live now."));
            return;
        }
        client.set("create", data.toString());
        ack(ack, ok().put("point", methods.createPoint(data.optString("live_type"))));
    }

    private void finishCreate(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Account me = account(client);
        String asked = client.get("create");
        if (asked == null) {
            ack(ack, error(1003, "Start the live again."));
            return;
        }
        JSONObject settings = new JSONObject(asked);
        int point = methods.createPoint(settings.optString("live_type"));
        if (!methods.spend(me, point)) {
            ack(ack, error(LACK_POINT, "Not enough points."));
            return;
        }
        client.del("create");
        Live live = open(me, settings.optString("live_type", "normal"), settings, methods.liveSeconds, methods.viewerCapacity, 0);
        JSONArray tags = settings.optJSONArray("tags");
        // only the tags that broadcast_tag_list offers
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (methods.tags.contains(tags.optString(i))) live.tags.add(tags.optString(i));
        }
        live.hostClient = client;
        client.set("live", live.id);
        ack(ack, ok()
                .put("id", live.id)
                .put("hid", live.hid)
                .put("comment_capacity", methods.commentCapacity)
                .put("remaining_time", live.remainingSeconds())
                .put("url", mediaUrl(live)));
    }

    /** Opens a live of a host (the host's socket is attached when it creates it). */
    public Live open(Account host, String liveType, JSONObject settings, int seconds, int capacity, int viewPoint) {
        Live live = new Live();
        live.id = ++lastLiveId;
        live.host = host;
        live.liveType = liveType;
        live.settings = settings;
        live.deadline = System.currentTimeMillis() + seconds * 1000L;
        live.capacity = capacity;
        live.viewPoint = viewPoint;
        lives.put(live.id, live);
        return live;
    }

    public String mediaUrl(Live live) {
        return url + "/media?hid=" + live.hid;
    }

    private void kick(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Live live = liveOf(client);
        String userId = data.optString("user_id");
        if (live == null || live.hostClient != client || !live.members.containsKey(userId)) {
            ack(ack, error(1004, "The user is not in your live."));
            return;
        }
        SocketIOClient member = live.members.get(userId);
        live.kicked.add(userId);
        member.sendEvent("room_kicked", "{}");
        leave(member);
        ack(ack, ok());
    }

    private void removeComment(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Live live = liveOf(client);
        int id = data.optInt("comment_id");
        JSONObject found = null;
        for (JSONObject c : live == null ? new ArrayList<JSONObject>() : live.comments) {
            if (c.optInt("id") == id) found = c;
        }
        if (found == null || live.hostClient != client) {
            ack(ack, error(1005, "The comment is not in your live."));
            return;
        }
        live.comments.remove(found);
        toLive(live, client, "room_remove_comment", new JSONObject().put("id", id));
        ack(ack, ok());
    }

    private void finish(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Live live = liveOf(client);
        if (live == null || live.hostClient != client) {
            ack(ack, error(1006, "You are not on air."));
            return;
        }
        ack(ack, ok());
        end(live);
    }

    /** Ends a live: everyone in it gets "room_end". */
    public void end(Live live) throws JSONException {
        if (lives.remove(live.id) == null) return;
        toLive(live, null, "room_end", new JSONObject().put("id", live.id));
        if (live.hostClient != null) live.hostClient.del("live");
        for (SocketIOClient member : live.members.values()) member.del("live");
    }

    // Viewer

    private void startJoin(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Account me = account(client);
        Live live = lives.get(data.optInt("room_id"));
        if (live == null) {
            ack(ack, error(2001, "This live has ended."));
        } else if (live.kicked.contains(me.userId)) {
            ack(ack, error(2002, "You cannot join this live."));
        } else if (live.members.size() >= live.capacity && !live.members.containsKey(me.userId)) {
            ack(ack, error(2003, "This live is full."));
        } else {
            client.set("joining", live.id);
            ack(ack, ok().put("point", live.viewPoint).put("remaining_time", live.remainingSeconds()));
        }
    }

    private void finishJoin(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Account me = account(client);
        Integer id = client.get("joining");
        Live live = id == null ? null : lives.get(id);
        if (live == null) {
            ack(ack, error(2001, "This live has ended."));
            return;
        }
        if (data.optBoolean("use_ticket")) {
            // a held ticket pays for a live that costs points
            if (live.viewPoint > 0 && !ShopStore.of(methods.b).takeAnyTicket(me)) {
                ack(ack, error(2005, "You have no ticket."));
                return;
            }
        } else if (!methods.spend(me, live.viewPoint)) {
            ack(ack, error(LACK_POINT, "Not enough points."));
            return;
        }
        client.del("joining");
        JSONArray users = new JSONArray();
        for (Account viewer : live.viewers.values()) users.put(userJson(viewer));
        live.members.put(me.userId, client);
        live.viewers.put(me.userId, me);
        live.joined.add(me.userId);
        client.set("live", live.id);
        ack(ack, ok()
                .put("remaining_time", live.remainingSeconds())
                .put("url", mediaUrl(live))
                .put("broadcast_user", userJson(live.host))
                .put("viewer_count", live.members.size())
                .put("viewer_total", live.joined.size())
                .put("users", users)
                .put("comments", new JSONArray(live.comments))
                .put("emotions", new JSONArray(live.emotions))
                .put("chips", new JSONArray(live.chips))
                .put("live_type", live.liveType)
                .put("features", live.settings.has("features") ? new JSONArray().put(live.settings.optString("features")) : new JSONArray()));
        toLive(live, client, "room_join", userJson(me));
    }

    private void comment(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Live live = liveOf(client);
        String text = data.optString("text").trim();
        if (live == null) {
            ack(ack, error(2001, "This live has ended."));
            return;
        }
        if (text.isEmpty()) {
            ack(ack, error(2004, "Write a comment."));
            return;
        }
        long ts = System.currentTimeMillis() / 1000;
        JSONObject comment = new JSONObject()
                .put("id", ++live.lastCommentId)
                .put("user_id", account(client).userId)
                .put("text", text)
                .put("ts", ts);
        live.comments.add(comment);
        // the live keeps its latest comments
        while (live.comments.size() > methods.commentCapacity) live.comments.remove(0);
        ack(ack, ok().put("id", comment.getInt("id")).put("ts", ts));
        toLive(live, client, "room_comment", comment);
    }

    private void emotion(SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        Live live = liveOf(client);
        if (live == null) return;
        JSONObject emotion = new JSONObject()
                .put("id", data.optInt("id", data.optInt("emotion_id")))
                .put("user_id", account(client).userId)
                .put("ts", System.currentTimeMillis() / 1000);
        live.emotions.add(emotion);
        toLive(live, client, "room_emotion", emotion);
    }

    private void leave(SocketIOClient client) throws JSONException {
        Live live = liveOf(client);
        if (live == null || live.hostClient == client) return;
        Account me = account(client);
        live.members.remove(me.userId);
        live.viewers.remove(me.userId);
        client.del("live");
        toLive(live, client, "room_leave", new JSONObject().put("user_id", me.userId));
    }

    // What purchases do in a live

    /** A chip bought for the live's host: the buyer gets "room_chip_done", the others "room_chip". */
    public synchronized void chip(Account buyer, int liveId, int chipId) throws JSONException {
        Live live = lives.get(liveId);
        if (live == null) return;
        JSONObject chip = new JSONObject()
                .put("user_id", buyer.userId)
                .put("chip_id", chipId)
                .put("target_user_id", live.host.userId)
                .put("ts", System.currentTimeMillis() / 1000);
        live.chips.add(chip);
        SocketIOClient buyerClient = live.members.get(buyer.userId);
        if (buyerClient != null) buyerClient.sendEvent("room_chip_done", chip.toString());
        toLive(live, buyerClient, "room_chip", chip);
    }

    /** A chip bought for a comment: its writer's live gets "comment_chip", the buyer "comment_chip_done". */
    public synchronized void commentChip(Account buyer, int liveId, int chipId, int commentId, String writer) throws JSONException {
        Live live = lives.get(liveId);
        if (live == null) return;
        JSONObject chip = new JSONObject()
                .put("user_id", buyer.userId)
                .put("chip_id", chipId)
                .put("comment_id", commentId)
                .put("target_user_id", writer)
                .put("ts", System.currentTimeMillis() / 1000);
        SocketIOClient buyerClient = live.members.get(buyer.userId);
        if (live.host == buyer) buyerClient = live.hostClient;
        if (buyerClient != null) buyerClient.sendEvent("comment_chip_done", chip.toString());
        toLive(live, buyerClient, "comment_chip", chip);
    }

    /** An extension bought for a live: its time grows and everyone in it gets "room_extend". */
    public synchronized void extend(int liveId, int seconds) throws JSONException {
        Live live = lives.get(liveId);
        if (live == null) return;
        live.deadline += seconds * 1000L;
        live.extensions++;
        toLive(live, null, "room_extend", new JSONObject()
                .put("remaining_time", live.remainingSeconds())
                .put("extend_time", seconds));
    }
}
