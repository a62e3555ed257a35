// Stand-in for the karaoke room server (socket.io), which the app's servers run: the lobby's room
// list and its room events (lobby_enter, lobby_leave, room_start_create, room_finish_create,
// room_update, room_finish; room_appear, room_change, room_disappear), in memory, on 127.0.0.1;
// in a room: joining (room_start_join, room_finish_join), leaving, comments, chips and kicking out
// (room_join, room_leave, room_comment, room_chip, room_chip_done, room_kicked).
// Its URL is handed out by the HTTP method live_karaoke_start (KaraokeMethods).
package backend;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KaraokeSockets {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String LOBBY = "lobby";

    /** Seconds a new room stays open. */
    public int roomSeconds = 3600;
    /** Rooms by id, in creation order, as the lobby lists them. */
    public final Map<Integer, JSONObject> rooms = new LinkedHashMap<>();
    public int lastRoomId = 0;

    private final StandInBackend backend;
    /** The room request (room_start_create) of each client, until room_finish_create. */
    private final Map<UUID, JSONObject> creating = new ConcurrentHashMap<>();
    private SocketIOServer server;
    public String url;

    public KaraokeSockets(StandInBackend backend) {
        this.backend = backend;
    }

    /** Starts the server on a free port of 127.0.0.1 and returns its URL. */
    public synchronized String start() throws Exception {
        if (server != null) return url;
        // the session is ready: the client hands its socket over on "start"
        server = CallSockets.newServer(client -> client.sendEvent("start"));
        addSongListeners();
        server.addEventListener("lobby_enter", Object.class, (client, data, ack) -> lobbyEnter(client, ack));
        server.addEventListener("lobby_leave", Object.class, (client, data, ack) -> {
            client.leaveRoom(LOBBY);
            ack(ack, new JSONObject().put("ok", true));
        });
        server.addEventListener("room_start_create", Object.class, (client, data, ack) -> startCreate(client, json(data), ack));
        server.addEventListener("room_finish_create", Object.class, (client, data, ack) -> finishCreate(client, ack));
        server.addEventListener("room_update", Object.class, (client, data, ack) -> update(client, json(data), ack));
        server.addEventListener("room_finish", Object.class, (client, data, ack) -> finish(client, json(data), ack));
        addRoomListeners();
        url = CallSockets.url(server);
        return url;
    }

    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The account whose app_id the client connected with, or null. */
    private StandInBackend.Account account(SocketIOClient client) {
        String appId = client.getHandshakeData().getSingleUrlParam("app_id");
        return appId == null ? null : backend.accounts.get(appId);
    }

    private void lobbyEnter(SocketIOClient client, AckRequest ack) throws Exception {
        client.joinRoom(LOBBY);
        JSONArray list = new JSONArray();
        synchronized (rooms) {
            for (JSONObject room : rooms.values()) list.put(room);
        }
        ack(ack, new JSONObject().put("ok", true).put("rooms", list));
    }

    private void startCreate(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        StandInBackend.Account account = account(client);
        if (account == null || params.optString("name").isEmpty()) {
            ack(ack, error(1, "The room cannot be made."));
            return;
        }
        creating.put(client.getSessionId(), params);
        // making a room costs nothing here
        ack(ack, new JSONObject().put("ok", true).put("point", 0));
    }

    private void finishCreate(SocketIOClient client, AckRequest ack) throws Exception {
        JSONObject params = creating.remove(client.getSessionId());
        StandInBackend.Account account = account(client);
        if (params == null || account == null) {
            ack(ack, error(1, "No room is being made."));
            return;
        }
        JSONObject room = open(account, params);
        ack(ack, new JSONObject().put("ok", true).put("room_id", room.optInt("id")).put("remaining_time", roomSeconds));
        lobbyEvent("room_appear", room);
        enter(client, account, room);
    }

    /** Stores a new room of the owner, made with the room_start_create fields. */
    public JSONObject open(StandInBackend.Account owner, JSONObject params) throws JSONException {
        JSONObject room = new JSONObject();
        synchronized (rooms) {
            room.put("id", ++lastRoomId)
                    .put("room_type", params.optString("room_type"))
                    .put("name", params.optString("name"))
                    .put("lock_type", params.optInt("lock_type"))
                    .put("public_scope", params.optString("public_scope"))
                    .put("notify", params.optInt("notify"))
                    .put("user_id", Integer.parseInt(owner.userId))
                    .put("member_count", 0)
                    .put("representatives", new JSONArray())
                    .put("active_users", new JSONArray());
            rooms.put(lastRoomId, room);
            inside.put(lastRoomId, new Inside());
        }
        return room;
    }

    /** Renames a room; only its owner may. */
    private void update(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        JSONObject room = ownRoom(client, params.optInt("room_id"));
        if (room == null || params.optString("name").isEmpty()) {
            ack(ack, error(2, "This room cannot be changed."));
            return;
        }
        room.put("name", params.optString("name"));
        ack(ack, new JSONObject().put("ok", true));
        lobbyEvent("room_change", room);
    }

    /** Closes a room; only its owner may. */
    private void finish(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        JSONObject room = ownRoom(client, params.optInt("room_id"));
        if (room == null) {
            ack(ack, error(2, "This room cannot be closed."));
            return;
        }
        synchronized (rooms) {
            rooms.remove(room.optInt("id"));
        }
        ack(ack, new JSONObject().put("ok", true));
        lobbyEvent("room_disappear", room);
        server.getRoomOperations(roomKey(room.optInt("id"))).sendEvent("room_finished", plain(new JSONObject()));
    }

    private JSONObject ownRoom(SocketIOClient client, int roomId) {
        StandInBackend.Account account = account(client);
        JSONObject room;
        synchronized (rooms) {
            room = rooms.get(roomId);
        }
        if (room == null || account == null || !String.valueOf(room.optInt("user_id")).equals(account.userId)) return null;
        return room;
    }

    // Songs: a room's song queue (room_select_song, room_finish_song), its first entry sings
    // (room_host_start to the singer, room_view_start/room_view_end to the others), the singer's
    // media socket (namespace /media, with the performance's hid), whose last thumbnail the backend
    // serves at the performance's thumb_url.

    /** Each room's song queue, by room id: {user_id, title, artist, hid, sid}, the singer first. */
    public final Map<Integer, List<JSONObject>> songQueues = new ConcurrentHashMap<>();
    /** Bytes of media ("m") each performance's hid has sent; its last thumbnail ("t") is served at thumbPath. */
    public final Map<String, Integer> mediaBytes = new ConcurrentHashMap<>();

    private void addSongListeners() {
        server.addEventListener("room_select_song", Object.class, (client, data, ack) -> selectSong(client, json(data), ack));
        server.addEventListener("room_finish_song", Object.class, (client, data, ack) -> finishSong(client, ack));
        server.addDisconnectListener(client -> {
            try {
                dropSong(client);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        SocketIONamespace media = server.addNamespace("/media");
        media.addConnectListener(client -> {
            if (singerOf(client.getHandshakeData().getSingleUrlParam("hid")) == null) client.disconnect();
        });
        media.addEventListener("m", byte[].class, (client, data, ack) ->
                mediaBytes.merge(client.getHandshakeData().getSingleUrlParam("hid"), data.length, Integer::sum));
        media.addEventListener("t", byte[].class, (client, data, ack) ->
                backend.pictures.put(thumbPath(client.getHandshakeData().getSingleUrlParam("hid")), data));
    }

    /** The backend's path of a performance's thumbnail: the placeholder picture until the singer sends one. */
    private static String thumbPath(String hid) {
        return "karaoke/thumb/" + hid + ".png";
    }

    /** The room whose channel the client is in, else the one its user owns (joining its channel); or null. */
    private Integer songRoom(SocketIOClient client) {
        for (String channel : client.getAllRooms()) {
            if (channel.matches("room\\d+")) return Integer.valueOf(channel.substring(4));
        }
        StandInBackend.Account account = account(client);
        if (account == null) return null;
        synchronized (rooms) {
            for (JSONObject room : rooms.values()) {
                if (!String.valueOf(room.optInt("user_id")).equals(account.userId)) continue;
                client.joinRoom("room" + room.optInt("id"));
                return room.optInt("id");
            }
        }
        return null;
    }

    /** Queues the user's song; the first in the queue sings at once. */
    private void selectSong(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        Integer roomId = songRoom(client);
        if (roomId == null || params.optString("title").isEmpty()) {
            ack(ack, error(6, "No song can be chosen here."));
            return;
        }
        String userId = account(client).userId;
        List<JSONObject> queue = songQueues.computeIfAbsent(roomId, k -> new ArrayList<>());
        int index;
        synchronized (queue) {
            for (JSONObject entry : queue) {
                if (entry.getString("user_id").equals(userId)) {
                    ack(ack, error(7, "Your song is already waiting."));
                    return;
                }
            }
            queue.add(new JSONObject().put("user_id", userId).put("title", params.optString("title"))
                    .put("artist", params.optString("artist")).put("sid", client.getSessionId().toString())
                    .put("hid", UUID.randomUUID().toString().replace("-", "")));
            index = queue.size() - 1;
        }
        ack(ack, new JSONObject().put("ok", true).put("index", index));
        toRoom(roomId, client, "room_select_song", new JSONObject().put("user_id", userId).put("index", index)
                .put("title", params.optString("title")));
        if (index == 0) startSinging(roomId);
    }

    /** Takes the user's song off the queue; when it was being sung, the next one starts. */
    private void finishSong(SocketIOClient client, AckRequest ack) throws Exception {
        if (!dropSong(client)) {
            ack(ack, error(8, "You have no song in this room."));
            return;
        }
        ack(ack, new JSONObject().put("ok", true));
    }

    private boolean dropSong(SocketIOClient client) throws Exception {
        String sid = client.getSessionId().toString();
        for (Map.Entry<Integer, List<JSONObject>> e : songQueues.entrySet()) {
            List<JSONObject> queue = e.getValue();
            int at = -1;
            JSONObject entry = null;
            synchronized (queue) {
                for (int i = 0; i < queue.size() && entry == null; i++) {
                    if (queue.get(i).getString("sid").equals(sid)) entry = queue.remove(at = i);
                }
            }
            if (entry == null) continue;
            int roomId = e.getKey();
            toRoom(roomId, client, "room_finish_song", new JSONObject().put("user_id", entry.getString("user_id")));
            if (at == 0) {
                synchronized (rooms) {
                    if (rooms.containsKey(roomId)) rooms.get(roomId).remove("performance");
                }
                toRoom(roomId, client, "room_view_end", new JSONObject().put("user_id", entry.getString("user_id")));
                startSinging(roomId);
            }
            return true;
        }
        return false;
    }

    /** The first of the room's queue sings: its client gets the media socket, the others watch. */
    public void startSinging(int roomId) throws Exception {
        JSONObject singer;
        List<JSONObject> queue = songQueues.get(roomId);
        synchronized (queue) {
            if (queue.isEmpty()) return;
            singer = queue.get(0);
        }
        SocketIOClient client = server.getClient(UUID.fromString(singer.getString("sid")));
        JSONObject performance = new JSONObject().put("user_id", singer.getString("user_id"))
                .put("url", url + "/media?hid=" + singer.getString("hid"))
                .put("thumb_url", backend.picture(thumbPath(singer.getString("hid"))))
                .put("title", singer.getString("title")).put("artist", singer.getString("artist"));
        synchronized (rooms) {
            if (rooms.containsKey(roomId)) rooms.get(roomId).put("performance", performance);
        }
        if (client != null) {
            client.sendEvent("room_host_start", plain(new JSONObject().put("url", url + "/media").put("hid", singer.getString("hid"))));
        }
        toRoom(roomId, client, "room_view_start", performance);
    }

    /** The queue entry whose performance has this hid, or null. */
    private JSONObject singerOf(String hid) {
        for (List<JSONObject> queue : songQueues.values()) {
            synchronized (queue) {
                if (!queue.isEmpty() && queue.get(0).optString("hid").equals(hid)) return queue.get(0);
            }
        }
        return null;
    }

    // In a room

    /** What goes on in a room: its members (user JSON by user id, all who joined), comments and chips. */
    public static class Inside {
        public final long opened = System.currentTimeMillis();
        public final Map<String, JSONObject> users = new LinkedHashMap<>();
        public final Map<UUID, String> present = new ConcurrentHashMap<>();
        public final JSONArray comments = new JSONArray();
        public final JSONArray chips = new JSONArray();
        public int total;
    }

    /** Each room's inside, by room id. */
    public final Map<Integer, Inside> inside = new ConcurrentHashMap<>();
    /** The room each client asked to join (room_start_join), until room_finish_join. */
    private final Map<UUID, Integer> joining = new ConcurrentHashMap<>();
    /** The room each client is in. */
    private final Map<UUID, Integer> inRoom = new ConcurrentHashMap<>();
    private int lastCommentId = 0;

    private void addRoomListeners() {
        server.addEventListener("room_start_join", Object.class, (client, data, ack) -> startJoin(client, json(data), ack));
        server.addEventListener("room_finish_join", Object.class, (client, data, ack) -> finishJoin(client, ack));
        server.addEventListener("room_leave", Object.class, (client, data, ack) -> {
            leave(client);
            ack(ack, new JSONObject().put("ok", true));
        });
        server.addEventListener("room_comment", Object.class, (client, data, ack) -> comment(client, json(data), ack));
        server.addEventListener("room_kick_user", Object.class, (client, data, ack) -> kick(client, json(data), ack));
        server.addDisconnectListener(this::leave);
    }

    private static String roomKey(int roomId) {
        return "room" + roomId;
    }

    private int remaining(int roomId) {
        Inside in = inside.get(roomId);
        return Math.max(0, roomSeconds - (int) ((System.currentTimeMillis() - in.opened) / 1000));
    }

    /** A listed room may be joined: a friends' room (lock_type 2) by the owner's friends, a private one (1) from its link. */
    private void startJoin(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        StandInBackend.Account account = account(client);
        JSONObject room;
        synchronized (rooms) {
            room = rooms.get(params.optInt("id"));
        }
        if (account == null || room == null) {
            ack(ack, error(3, "This room has closed."));
            return;
        }
        StandInBackend.Account owner = account;
        for (StandInBackend.Account a : backend.accounts.values()) {
            if (a.userId.equals(String.valueOf(room.optInt("user_id")))) owner = a;
        }
        boolean own = owner == account;
        if (!own && room.optInt("lock_type") == 2 && !owner.relation("friend").contains(account.userId)
                || !own && room.optInt("lock_type") == 1 && !"link".equals(params.optString("source"))) {
            ack(ack, error(4, "This room is not open to you."));
            return;
        }
        joining.put(client.getSessionId(), room.optInt("id"));
        // joining costs nothing here
        ack(ack, new JSONObject().put("ok", true).put("point", 0).put("remaining_time", remaining(room.optInt("id"))));
    }

    /** Enters the room asked for and answers what goes on in it. */
    private void finishJoin(SocketIOClient client, AckRequest ack) throws Exception {
        Integer roomId = joining.remove(client.getSessionId());
        JSONObject room;
        synchronized (rooms) {
            room = roomId == null ? null : rooms.get(roomId);
        }
        StandInBackend.Account account = account(client);
        if (room == null || account == null) {
            ack(ack, error(3, "This room has closed."));
            return;
        }
        enter(client, account, room);
        Inside in = inside.get(roomId);
        JSONObject answer = new JSONObject().put("ok", true);
        for (String key : new String[] {"name", "room_type", "lock_type", "user_id", "member_count", "active_users", "performance"}) {
            answer.put(key, room.opt(key));
        }
        synchronized (in) {
            answer.put("member_total", in.total)
                    .put("users", new JSONArray(in.users.values()))
                    .put("comments", new JSONArray(in.comments.toString()))
                    .put("chips", new JSONArray(in.chips.toString()));
        }
        ack(ack, answer.put("remaining_time", remaining(roomId)));
    }

    /** The client's user is in the room; the others there and the lobby hear of it. */
    private void enter(SocketIOClient client, StandInBackend.Account account, JSONObject room) throws Exception {
        int roomId = room.optInt("id");
        Inside in = inside.get(roomId);
        JSONObject user = LiveSockets.userJson(account);
        synchronized (in) {
            in.users.put(account.userId, user);
            in.present.put(client.getSessionId(), account.userId);
            in.total++;
            listMembers(room, in);
        }
        inRoom.put(client.getSessionId(), roomId);
        toRoom(roomId, client, "room_join", new JSONObject().put("user", user));
        client.joinRoom(roomKey(roomId));
        lobbyEvent("room_change", room);
    }

    /** What the lobby lists of the users in the room: their count, their ids and up to four of them. */
    private static void listMembers(JSONObject room, Inside in) throws JSONException {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>(in.present.values());
        JSONArray representatives = new JSONArray();
        for (String id : ids) {
            if (representatives.length() < 4) representatives.put(in.users.get(id));
        }
        room.put("member_count", in.present.size()).put("active_users", new JSONArray(ids))
                .put("representatives", representatives);
    }

    /** The client leaves its room (on room_leave or disconnecting). */
    private void leave(SocketIOClient client) {
        Integer roomId = inRoom.remove(client.getSessionId());
        joining.remove(client.getSessionId());
        creating.remove(client.getSessionId());
        if (roomId == null) return;
        client.leaveRoom(roomKey(roomId));
        Inside in = inside.get(roomId);
        JSONObject room;
        synchronized (rooms) {
            room = rooms.get(roomId);
        }
        try {
            String userId;
            synchronized (in) {
                userId = in.present.remove(client.getSessionId());
                if (room != null) listMembers(room, in);
            }
            toRoom(roomId, null, "room_leave", new JSONObject().put("user_id", userId));
            if (room != null) lobbyEvent("room_change", room);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A comment in the client's room: kept, and sent to the others there. */
    private void comment(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        Integer roomId = inRoom.get(client.getSessionId());
        String text = params.optString("text").trim();
        if (roomId == null || text.isEmpty()) {
            ack(ack, error(5, "The comment cannot be sent."));
            return;
        }
        Inside in = inside.get(roomId);
        JSONObject comment;
        synchronized (in) {
            comment = new JSONObject().put("id", ++lastCommentId).put("user_id", in.present.get(client.getSessionId()))
                    .put("text", text).put("ts", System.currentTimeMillis());
            in.comments.put(comment);
        }
        ack(ack, new JSONObject().put("ok", true).put("comment_id", comment.getInt("id")).put("ts", comment.getLong("ts")));
        toRoom(roomId, client, "room_comment", comment);
    }

    /** The owner sends a member out of the room. */
    private void kick(SocketIOClient client, JSONObject params, AckRequest ack) throws Exception {
        Integer roomId = inRoom.get(client.getSessionId());
        String userId = params.optString("user_id");
        if (roomId == null || ownRoom(client, roomId) == null) {
            ack(ack, error(2, "Only the room's owner can do this."));
            return;
        }
        Inside in = inside.get(roomId);
        for (Map.Entry<UUID, String> e : in.present.entrySet()) {
            if (!e.getValue().equals(userId)) continue;
            SocketIOClient member = server.getClient(e.getKey());
            member.sendEvent("room_kicked", plain(new JSONObject()));
            leave(member);
        }
        ack(ack, new JSONObject().put("ok", true));
    }

    /** A chip bought for the target user in the room: kept; the buyer hears room_chip_done, the others room_chip. */
    public void chip(StandInBackend.Account buyer, int roomId, int chipId, String targetUserId) throws Exception {
        Inside in = inside.get(roomId);
        JSONObject chip = new JSONObject().put("user_id", buyer.userId).put("chip_id", chipId)
                .put("target_user_id", targetUserId).put("ts", System.currentTimeMillis());
        synchronized (in) {
            in.chips.put(chip);
        }
        for (Map.Entry<UUID, String> e : in.present.entrySet()) {
            SocketIOClient member = server.getClient(e.getKey());
            if (member != null) member.sendEvent(e.getValue().equals(buyer.userId) ? "room_chip_done" : "room_chip", plain(chip));
        }
    }

    /** Sends an event to the clients in the room, but not to the one given (null: to all). */
    private void toRoom(int roomId, SocketIOClient but, String event, JSONObject data) throws Exception {
        for (SocketIOClient c : server.getRoomOperations(roomKey(roomId)).getClients()) {
            if (c != but) c.sendEvent(event, plain(data));
        }
    }

    /** Sends a room event to the clients in the lobby. */
    public void lobbyEvent(String event, JSONObject room) throws Exception {
        server.getRoomOperations(LOBBY).sendEvent(event, plain(room));
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("msg", msg));
    }

    private static void ack(AckRequest ack, JSONObject answer) throws Exception {
        if (ack.isAckRequested()) ack.sendAckData(plain(answer));
    }

    /** The event's data as JSON: the app sends objects and the text "{}". */
    private static JSONObject json(Object data) throws Exception {
        if (data instanceof String) return new JSONObject((String) data);
        return new JSONObject(MAPPER.writeValueAsString(data));
    }

    /** A JSON object in the form the server's encoder writes. */
    private static Object plain(JSONObject o) throws Exception {
        return MAPPER.readValue(o.toString(), Map.class);
    }
}
