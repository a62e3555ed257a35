// Stand-in for the app's keyword-matching and talk-room socket.io servers (the URLs that
// keyword_matching_server and get_talk_server_ip hand out), which cannot be had here. Two small
// netty-socketio servers on free ports of 127.0.0.1, started on the first URL request:
// - keyword match: users waiting on the same keyword are paired ("user_found"), "accept" is passed
//   on ("user_accept"), both accepting makes "user_match" with one token, "reject" or leaving
//   reaches the partner as "user_reject";
// - keyword room, on the keyword-matching server's URL (its clients send no my_autocall): the users
//   of one keyword are listed to each other ("list", "enter", "leave"); "select_user" or
//   "select_random" makes a "match" for both;
// - keyword_matching_server recommends the keywords entered for matching, newest first, and
//   gives the room's seconds before a random match ("time") once roomTime is set;
// - talk room (FenneVan, started through CallSockets.newServer; its URL only for public users): everyone is listed to each other
//   ("user_enter", "user_leave"), an "invite"/"uninvite" reaches the invited user
//   ("user_invite"/"user_uninvite"), "match" makes a "user_match" for both with the token of a new
//   pair on the call signalling server.
package backend;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class KeywordSockets {

    private static final Map<StandInBackend, KeywordSockets> all = new WeakHashMap<>();

    /** One connected user. */
    static class Peer {
        SocketIOClient client;
        String userId;
        JSONObject profile;
        String keyword;
        Peer partner;
        boolean on;
    }

    final StandInBackend backend;
    SocketIOServer match, talk;
    public String matchUrl, talkUrl;
    /** The keyword room's seconds before a random match; the app's own default while null. */
    public Integer roomTime;
    /** The keyword last entered for matching, without the no-video mode; the default keyword. */
    String lastKeyword = "";
    /** The keywords entered for matching, newest first: the recommended keywords. */
    final List<String> keywords = new ArrayList<>();
    final List<Peer> matchPeers = new ArrayList<>();
    final List<Peer> roomPeers = new ArrayList<>();
    final List<Peer> talkPeers = new ArrayList<>();

    KeywordSockets(StandInBackend backend) {
        this.backend = backend;
    }

    public static void register(StandInBackend b) {
        KeywordSockets s = new KeywordSockets(b);
        synchronized (all) {
            all.put(b, s);
        }
        b.methods.put("keyword_matching_server", c -> {
            c.account();
            s.start();
            synchronized (s) {
                return new JSONObject().put("url", s.matchUrl).put("default", s.lastKeyword)
                        .put("recommended_keyword", new JSONArray(s.keywords)).putOpt("time", s.roomTime);
            }
        });
        b.methods.put("get_talk_server_ip", c -> {
            if (c.account().profile.optInt("public_flg", 1) != 1) throw new StandInBackend.Failure("NOT_PUBLIC_USER");
            s.start();
            return new JSONObject().put("url", s.talkUrl);
        });
    }

    /** The servers of a backend (null before its first URL request). */
    public static KeywordSockets of(StandInBackend b) {
        synchronized (all) {
            KeywordSockets s = all.get(b);
            if (s != null) s.start();
            return s;
        }
    }

    /** Stops the servers of a backend. */
    public static void stop(StandInBackend b) {
        KeywordSockets s;
        synchronized (all) {
            s = all.remove(b);
        }
        if (s == null) return;
        for (SocketIOServer server : new SocketIOServer[]{s.match, s.talk}) {
            if (server != null) server.stop();
        }
    }

    synchronized void start() {
        if (match != null) return;
        try {
            match = CallSockets.newServer(c -> {
                if (c.getHandshakeData().getSingleUrlParam("my_autocall") == null) onRoomEnter(c);
                else onMatchEnter(c);
            });
            talk = CallSockets.newServer(this::onTalkEnter);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        matchUrl = CallSockets.url(match);
        talkUrl = CallSockets.url(talk);

        match.addEventListener("accept", Object.class, (client, data, ack) -> onAccept(client, json(data)));
        match.addEventListener("reject", Object.class, (client, data, ack) -> onReject(client));
        match.addDisconnectListener(client -> onReject(client));

        match.addEventListener("select_user", Object.class, (client, data, ack) -> onSelect(client, json(data).optString("user_id")));
        match.addEventListener("select_random", Object.class, (client, data, ack) -> onSelect(client, null));
        match.addDisconnectListener(client -> onLeave(roomPeers, client, "leave"));

        talk.addEventListener("invite", Object.class, (client, data, ack) -> onInvite(client, json(data).optString("user_id"), "user_invite"));
        talk.addEventListener("uninvite", Object.class, (client, data, ack) -> onInvite(client, json(data).optString("user_id"), "user_uninvite"));
        talk.addEventListener("match", Object.class, (client, data, ack) -> onTalkMatch(client, json(data).optString("user_id")));
        talk.addDisconnectListener(client -> onLeave(talkPeers, client, "user_leave"));
    }

    /** The entering user, or null (answered with "failure") for an unknown app_id. */
    private Peer enter(SocketIOClient client, List<Peer> peers) {
        StandInBackend.Account account = backend.accounts.get(client.getHandshakeData().getSingleUrlParam("app_id"));
        if (account == null) {
            client.sendEvent("failure", map(obj("reason", "NOT_FOUND")));
            return null;
        }
        Peer p = new Peer();
        p.client = client;
        p.userId = account.userId;
        p.profile = account.profile;
        p.keyword = client.getHandshakeData().getSingleUrlParam("keyword");
        peers.add(p);
        return p;
    }

    private static Peer find(List<Peer> peers, SocketIOClient client) {
        for (Peer p : peers) {
            if (p.client.getSessionId().equals(client.getSessionId())) return p;
        }
        return null;
    }

    private static Peer findUser(List<Peer> peers, String userId) {
        for (Peer p : peers) {
            if (p.userId.equals(userId)) return p;
        }
        return null;
    }

    // Keyword match

    private synchronized void onMatchEnter(SocketIOClient client) {
        Peer me = enter(client, matchPeers);
        if (me == null) return;
        lastKeyword = me.keyword.replace("_mode_novideo", "");
        keywords.remove(lastKeyword);
        keywords.add(0, lastKeyword);
        for (Peer p : matchPeers) {
            if (p != me && p.partner == null && p.keyword.equals(me.keyword) && !p.userId.equals(me.userId)) {
                p.partner = me;
                me.partner = p;
                p.client.sendEvent("user_found", map(obj("user_id", me.userId)));
                me.client.sendEvent("user_found", map(obj("user_id", p.userId)));
                return;
            }
        }
    }

    private synchronized void onAccept(SocketIOClient client, JSONObject data) {
        Peer me = find(matchPeers, client);
        if (me == null || me.partner == null) return;
        Peer partner = me.partner;
        me.on = data.optBoolean("on");
        partner.client.sendEvent("user_accept", map(obj("user_id", me.userId, "on", me.on)));
        if (me.on && partner.on) {
            String token = UUID.randomUUID().toString();
            me.client.sendEvent("user_match", map(obj("user_id", partner.userId, "token", token)));
            partner.client.sendEvent("user_match", map(obj("user_id", me.userId, "token", token)));
            matchPeers.remove(me);
            matchPeers.remove(partner);
        }
    }

    private synchronized void onReject(SocketIOClient client) {
        Peer me = find(matchPeers, client);
        if (me == null) return;
        matchPeers.remove(me);
        if (me.partner != null) {
            matchPeers.remove(me.partner);
            me.partner.client.sendEvent("user_reject", map(obj("user_id", me.userId)));
        }
    }

    // Keyword room

    private synchronized void onRoomEnter(SocketIOClient client) {
        Peer me = enter(client, roomPeers);
        if (me == null) return;
        JSONArray users = new JSONArray();
        for (Peer p : roomPeers) {
            if (p == me || !p.keyword.equals(me.keyword)) continue;
            users.put(p.profile);
            p.client.sendEvent("enter", map(me.profile));
        }
        me.client.sendEvent("list", map(obj("users", users)));
    }

    private synchronized void onSelect(SocketIOClient client, String userId) {
        Peer me = find(roomPeers, client);
        if (me == null) return;
        Peer other = null;
        for (Peer p : roomPeers) {
            if (p != me && p.keyword.equals(me.keyword) && (userId == null || p.userId.equals(userId))) {
                other = p;
                break;
            }
        }
        if (other == null) return;
        String token = UUID.randomUUID().toString();
        me.client.sendEvent("match", map(obj("user_id", other.userId, "token", token)));
        other.client.sendEvent("match", map(obj("user_id", me.userId, "token", token)));
        roomPeers.remove(me);
        roomPeers.remove(other);
        for (Peer p : roomPeers) {
            if (p.keyword.equals(me.keyword)) {
                p.client.sendEvent("leave", map(obj("user_id", me.userId)));
                p.client.sendEvent("leave", map(obj("user_id", other.userId)));
            }
        }
    }

    // Talk room

    private synchronized void onTalkEnter(SocketIOClient client) {
        Peer me = enter(client, talkPeers);
        if (me == null) return;
        for (Peer p : talkPeers) {
            if (p == me) continue;
            me.client.sendEvent("user_enter", map(p.profile));
            p.client.sendEvent("user_enter", map(me.profile));
        }
    }

    private synchronized void onInvite(SocketIOClient client, String userId, String event) {
        Peer me = find(talkPeers, client);
        Peer other = findUser(talkPeers, userId);
        if (me == null || other == null) return;
        other.client.sendEvent(event, map(obj("user_id", me.userId)));
    }

    private synchronized void onTalkMatch(SocketIOClient client, String userId) {
        Peer me = find(talkPeers, client);
        Peer other = findUser(talkPeers, userId);
        if (me == null || other == null) return;
        String token = CallMethods.of(backend).sockets().newPair();
        me.client.sendEvent("user_match", map(obj("user_id", other.userId, "token", token)));
        other.client.sendEvent("user_match", map(obj("user_id", me.userId, "token", token)));
    }

    private synchronized void onLeave(List<Peer> peers, SocketIOClient client, String event) {
        Peer me = find(peers, client);
        if (me == null) return;
        peers.remove(me);
        for (Peer p : peers) {
            if (peers == talkPeers || p.keyword.equals(me.keyword)) {
                p.client.sendEvent(event, map(obj("user_id", me.userId)));
            }
        }
    }

    // JSON between org.json and the server's maps

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    /** What a client emitted: a JSON object, or a string holding one. */
    private static JSONObject json(Object data) {
        try {
            if (data instanceof String) return new JSONObject((String) data);
            if (data instanceof Map) return new JSONObject((Map<?, ?>) data);
        } catch (JSONException e) {
            // not an object
        }
        return new JSONObject();
    }

    private static Map<String, Object> map(JSONObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            m.put(k, plain(o.opt(k)));
        }
        return m;
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) return map((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.opt(i)));
            return l;
        }
        if (v == JSONObject.NULL) return null;
        return v;
    }
}
