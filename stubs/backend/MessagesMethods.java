// Stand-in backend methods of private messages (threads, messages, chips sent with them), the
// partner's profile the chat reads, the chip master the chat's chip picker reads, and the stamp
// card: answers computed from the request and the in-memory store below.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class MessagesMethods {

    /** The messages state of each backend. */
    private static final Map<StandInBackend, MessagesMethods> states = new WeakHashMap<>();

    public static MessagesMethods of(StandInBackend b) {
        return states.get(b);
    }

    /** A conversation between two users. */
    public static class Thread {
        public int id;
        public String userA;
        public String userB;
        public String createdAt;
        public String updatedAt;
        public final Set<String> favoriteBy = new HashSet<>();
        /** Users who have not opened this thread: they see that messages are there, not their text. */
        public final Set<String> closedFor = new HashSet<>();
        /** Per user, the last message id they deleted the thread at: they see only later ones. */
        public final Map<String, Integer> deletedUpTo = new HashMap<>();

        public String partnerOf(String userId) {
            return userId.equals(userA) ? userB : userA;
        }
    }

    public static class Message {
        public int id;
        public Thread thread;
        public String from;
        public String text;
        public String createdAt;
        public boolean read;
        /** chip_id to count, empty without chips. */
        public final Map<String, Integer> chips = new HashMap<>();
        public boolean chipsReceived;
    }

    public final StandInBackend backend;
    public final List<Thread> threads = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    /** item_master items, objects as the app reads them: item_id, category_id, name, point, type, content{chip_id,...}. */
    public JSONArray items = new JSONArray();
    /** Stamps that make one present, and the points that present gives. */
    public int stampsPerPresent = 10;
    public int stampPresentPoints = 100;
    public int pageSize = 20;

    public MessagesMethods(StandInBackend backend) {
        this.backend = backend;
    }

    public static void register(StandInBackend b) {
        MessagesMethods m = new MessagesMethods(b);
        states.put(b, m);
        b.methods.put("message_thread_list", c -> m.threadList(c, "all"));
        b.methods.put("message_thread_friend", c -> m.threadList(c, "friend"));
        b.methods.put("message_thread_favorite", c -> m.threadList(c, "favorite"));
        b.methods.put("message_thread_delete", m::threadDelete);
        b.methods.put("message_favorite_add", c -> m.favorite(c, true));
        b.methods.put("message_favorite_remove", c -> m.favorite(c, false));
        b.methods.put("message_list", m::messageList);
        b.methods.put("message_push", m::messagePush);
        b.methods.put("message_chip_receive", m::chipReceive);
        b.methods.put("get_stamps", m::getStamps);
        b.methods.put("exchange_stamps", m::exchangeStamps);
        // Read by other screens too; kept if another area has put a fuller one.
        b.methods.putIfAbsent("user_profile_get_partner", m::partnerProfile);
        b.methods.putIfAbsent("item_master", m::itemMaster);
        b.methods.putIfAbsent("get_chip_master", m::chipMaster);
    }

    // Store

    public StandInBackend.Account accountOfUser(String userId) {
        for (StandInBackend.Account a : backend.accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        throw new StandInBackend.Failure("NOT_FOUND");
    }

    public Thread findThread(String user1, String user2) {
        for (Thread t : threads) {
            if ((t.userA.equals(user1) && t.userB.equals(user2)) || (t.userA.equals(user2) && t.userB.equals(user1))) return t;
        }
        return null;
    }

    public Thread threadOf(StandInBackend.Account me, int threadId) {
        for (Thread t : threads) {
            if (t.id == threadId && (t.userA.equals(me.userId) || t.userB.equals(me.userId))) return t;
        }
        throw new StandInBackend.Failure("NOT_FOUND");
    }

    /** The messages of a thread that the user still sees, oldest first. */
    public List<Message> visible(Thread t, String userId) {
        int from = t.deletedUpTo.getOrDefault(userId, 0);
        List<Message> out = new ArrayList<>();
        for (Message msg : messages) {
            if (msg.thread == t && msg.id > from) out.add(msg);
        }
        return out;
    }

    public JSONObject threadJson(Thread t, String me) throws JSONException {
        String partner = t.partnerOf(me);
        int unread = 0;
        int partnerUnread = 0;
        if (t.id != 0) {
            for (Message msg : visible(t, me)) {
                if (!msg.read && msg.from.equals(partner)) unread++;
            }
            for (Message msg : visible(t, partner)) {
                if (!msg.read && msg.from.equals(me)) partnerUnread++;
            }
        }
        return new JSONObject()
                .put("id", t.id)
                .put("unread_count", unread)
                .put("can_read", !t.closedFor.contains(me))
                .put("partner_can_read", !t.closedFor.contains(partner))
                .put("partner_unread_count", partnerUnread)
                .put("is_favorite", t.favoriteBy.contains(me))
                .put("created_at", t.createdAt)
                .put("updated_at", t.updatedAt)
                .put("user", userJson(accountOfUser(partner)));
    }

    /** What the app shows of another user: id, name and avatar (not their app id). */
    public static JSONObject userJson(StandInBackend.Account account) throws JSONException {
        JSONObject p = account.profile;
        JSONObject user = new JSONObject()
                .put("user_id", account.userId)
                .put("name", p.optString("name"))
                .put("avatar_id", p.optInt("avatar_id"));
        if (p.has("avatar_url")) user.put("avatar_url", p.optString("avatar_url"));
        return user;
    }

    public JSONObject messageJson(Message msg) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", msg.id)
                .put("user_id", msg.from)
                .put("text", msg.text)
                .put("created_at", msg.createdAt);
        if (!msg.chips.isEmpty()) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> e : msg.chips.entrySet()) {
                list.put(new JSONObject().put("chip_id", e.getKey()).put("count", e.getValue()));
            }
            json.put("chip_data", new JSONObject().put("is_received", msg.chipsReceived).put("list", list));
        }
        return json;
    }

    public JSONObject chipItem(String chipId) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject content = item.optJSONObject("content");
            if (content != null && chipId.equals(content.optString("chip_id"))) return item;
        }
        return null;
    }

    // Methods

    /** Threads of the caller with a message left for them, newest first, a page from "offset". */
    public JSONObject threadList(StandInBackend.Call call, String kind) throws JSONException {
        StandInBackend.Account me = call.account();
        List<String> friends = me.relation("friend");
        List<Thread> shown = new ArrayList<>();
        for (Thread t : threads) {
            if (!t.userA.equals(me.userId) && !t.userB.equals(me.userId)) continue;
            if (visible(t, me.userId).isEmpty()) continue;
            if (kind.equals("friend") && !friends.contains(t.partnerOf(me.userId))) continue;
            if (kind.equals("favorite") && !t.favoriteBy.contains(me.userId)) continue;
            shown.add(t);
        }
        shown.sort((a, b) -> b.updatedAt.compareTo(a.updatedAt) != 0 ? b.updatedAt.compareTo(a.updatedAt) : b.id - a.id);
        int offset = Math.max(0, call.intParam("offset", 0));
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(shown.size(), offset + pageSize); i++) {
            list.put(threadJson(shown.get(i), me.userId));
        }
        JSONObject pagination = new JSONObject()
                .put("offset", offset)
                .put("limit", pageSize)
                .put("has_next", offset + pageSize < shown.size());
        return new JSONObject().put("list", list).put("pagination", pagination);
    }

    /** The caller no longer sees the thread's messages so far; a later message shows it again. */
    public JSONObject threadDelete(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        Thread t = threadOf(me, call.intParam("thread_id", 0));
        int last = 0;
        for (Message msg : messages) {
            if (msg.thread == t) last = msg.id;
        }
        t.deletedUpTo.put(me.userId, last);
        return null;
    }

    public JSONObject favorite(StandInBackend.Call call, boolean add) throws JSONException {
        StandInBackend.Account me = call.account();
        Thread t = threadOf(me, call.intParam("thread_id", 0));
        if (add) t.favoriteBy.add(me.userId);
        else t.favoriteBy.remove(me.userId);
        return null;
    }

    /**
     * The messages with "user_id" between min_offset_id and max_offset_id (both open when not
     * sent), the newest page of them, oldest first. Reading marks the partner's messages read.
     */
    public JSONObject messageList(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        String partner = accountOfUser(call.param("user_id")).userId;
        Thread t = findThread(me.userId, partner);
        if (t == null) {
            // No message yet: a thread that is not stored.
            t = new Thread();
            t.userA = me.userId;
            t.userB = partner;
            t.createdAt = StandInBackend.now();
            t.updatedAt = t.createdAt;
        }
        int min = call.intParam("min_offset_id", 0);
        int max = call.intParam("max_offset_id", 0);
        List<Message> range = new ArrayList<>();
        for (Message msg : visible(t, me.userId)) {
            if (msg.id > min && (max <= 0 || msg.id < max)) range.add(msg);
        }
        int from = Math.max(0, range.size() - pageSize);
        JSONArray list = new JSONArray();
        for (int i = from; i < range.size(); i++) {
            list.put(messageJson(range.get(i)));
        }
        JSONObject thread = threadJson(t, me.userId);
        if (!t.closedFor.contains(me.userId)) {
            for (Message msg : range) {
                if (msg.from.equals(partner)) msg.read = true;
            }
        }
        JSONObject pagination = new JSONObject()
                .put("limit", pageSize)
                .put("min_offset_id", min)
                .put("max_offset_id", max)
                .put("has_next", from > 0 || (!range.isEmpty() && visible(t, me.userId).indexOf(range.get(0)) > 0));
        return new JSONObject().put("thread", thread).put("list", list).put("pagination", pagination);
    }

    /**
     * Sends "text" to "user_id", with chip_data {"chip_id":count,...} paid from the sender's points
     * (point2 first). A partner who blocked the sender cannot be sent to.
     */
    public JSONObject messagePush(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        StandInBackend.Account partner = accountOfUser(call.param("user_id"));
        if (partner.relation("block").contains(me.userId)) throw new StandInBackend.Failure("NOT_AVAILABLE");
        String text = call.param("text");

        Message msg = new Message();
        int cost = 0;
        String chipData = call.param("chip_data");
        if (chipData != null) {
            JSONObject chips = new JSONObject(chipData);
            for (java.util.Iterator<String> ids = chips.keys(); ids.hasNext(); ) {
                String chipId = ids.next();
                JSONObject item = chipItem(chipId);
                if (item == null) throw new StandInBackend.Failure("NOT_FOUND");
                int count = chips.getInt(chipId);
                msg.chips.put(chipId, count);
                cost += item.optInt("point") * count;
            }
        }
        JSONObject p = me.profile;
        int point2 = p.optInt("point2");
        int point = p.optInt("point");
        if (cost > point + point2) throw new StandInBackend.Failure("LACK_POINT");
        int fromPoint2 = Math.min(cost, point2);
        p.put("point2", point2 - fromPoint2);
        p.put("point", point - (cost - fromPoint2));

        Thread t = findThread(me.userId, partner.userId);
        String now = StandInBackend.now();
        if (t == null) {
            t = new Thread();
            t.id = threads.size() + 1;
            t.userA = me.userId;
            t.userB = partner.userId;
            t.createdAt = now;
            threads.add(t);
        }
        t.updatedAt = now;
        msg.id = messages.size() + 1;
        msg.thread = t;
        msg.from = me.userId;
        msg.text = text;
        msg.createdAt = now;
        messages.add(msg);
        return new JSONObject().put("message", messageJson(msg));
    }

    /** The receiver takes the chips of "message_id" once; answered at the top level as chip_data. */
    public JSONObject chipReceive(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        int id = call.intParam("message_id", 0);
        Message msg = null;
        for (Message m : messages) {
            if (m.id == id && m.thread.partnerOf(m.from).equals(me.userId) && !m.chips.isEmpty()) msg = m;
        }
        if (msg == null) throw new StandInBackend.Failure("NOT_FOUND");
        if (msg.chipsReceived) throw new StandInBackend.Failure("ALREADY_GET");
        msg.chipsReceived = true;
        JSONArray list = new JSONArray();
        int total = 0;
        for (Map.Entry<String, Integer> e : msg.chips.entrySet()) {
            list.put(new JSONObject().put("chip_id", e.getKey()).put("count", e.getValue()));
            total += e.getValue();
        }
        me.profile.put("chip_score", me.profile.optInt("chip_score") + total);
        call.root.put("chip_data", list);
        return null;
    }

    /** The caller's stamps are the profile's gacha_count. */
    public JSONObject getStamps(StandInBackend.Call call) throws JSONException {
        return new JSONObject().put("count", call.account().profile.optInt("gacha_count"));
    }

    /** A full card of stamps becomes one present of points. */
    public JSONObject exchangeStamps(StandInBackend.Call call) throws JSONException {
        JSONObject p = call.account().profile;
        int stamps = p.optInt("gacha_count");
        if (stamps < stampsPerPresent) throw new StandInBackend.Failure("LACK_STAMP");
        p.put("gacha_count", stamps - stampsPerPresent);
        p.put("point2", p.optInt("point2") + stampPresentPoints);
        return new JSONObject()
                .put("icon_url", "")
                .put("text", stampPresentPoints + " points");
    }

    public JSONObject partnerProfile(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        StandInBackend.Account partner = accountOfUser(call.param("partner_user_id"));
        JSONObject profile = new JSONObject(partner.profile.toString());
        profile.remove("app_id");
        profile.remove("device_token");
        return profile
                .put("friend_status", me.relation("friend").contains(partner.userId) ? 1 : 0)
                .put("block_status", me.relation("block").contains(partner.userId) ? 1 : 0);
    }

    /** The item of "item_id", or the items of "category_id". */
    public JSONObject itemMaster(StandInBackend.Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (call.param("item_id") != null && item.optString("item_id").equals(call.param("item_id"))) return item;
            if (item.optString("category_id").equals(call.param("category_id"))) list.put(item);
        }
        call.root.put("data", list);
        return null;
    }

    /** One chip, as a list of one: chip_id, name, point, icon. */
    public JSONObject chipMaster(StandInBackend.Call call) throws JSONException {
        JSONObject item = chipItem(String.valueOf(call.intParam("chip_id", 0)));
        if (item == null) throw new StandInBackend.Failure("NOT_FOUND");
        JSONObject content = item.getJSONObject("content");
        JSONObject chip = new JSONObject()
                .put("chip_id", content.optString("chip_id"))
                .put("name", item.optString("name"))
                .put("point", item.optInt("point"));
        if (content.has("chip_image")) chip.put("icon", content.optString("chip_image"));
        call.root.put("data", new JSONArray().put(chip));
        return null;
    }
}
