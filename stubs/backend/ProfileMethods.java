// Stand-in for the profile, friend, watch, block and report methods of the app's API servers.
// Everything is computed from the request and the in-memory accounts: an account's relation lists
// ("friend", "friend_request" = requests it sent, "watch", "block") hold user ids, and its profile
// JSON holds "public_scope" and "saitosan_id".
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProfileMethods {
    /** The public_scope keys, each 0 (everyone), 1 (friends) or 2 (nobody). */
    public static final String[] SCOPES = {"friend", "chip", "gender", "age", "birthday", "prefecture", "tag"};
    /** Rows per page of the list methods. */
    public static final int PAGE = 20;

    private static final Map<StandInBackend, ProfileMethods> INSTANCES = new WeakHashMap<>();

    public final StandInBackend backend;
    public int friendLimit = 50;
    public int watchLimit = 50;
    public int blockLimit = 50;
    /** What "report" received, one map of its parameters per report. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    ProfileMethods(StandInBackend backend) {
        this.backend = backend;
    }

    /** The state of these methods in a backend. */
    public static synchronized ProfileMethods of(StandInBackend b) {
        return INSTANCES.get(b);
    }

    public static void register(StandInBackend b) {
        ProfileMethods m = new ProfileMethods(b);
        synchronized (ProfileMethods.class) {
            INSTANCES.put(b, m);
        }
        b.methods.put("user_profile_get_self", m::getSelf);
        b.methods.put("user_profile_get_partner", m::getPartner);
        StandInBackend.Method update = b.methods.get("user_profile_update");
        b.methods.put("user_profile_update", c -> m.updateProfile(c, update));
        b.methods.put("user_profile_check_saitosan_id", m::checkSaitosanId);
        b.methods.put("user_profile_add_saitosan_id", m::addSaitosanId);
        b.methods.put("friend_request", m::friendRequest);
        b.methods.put("friend_request_cancel", m::friendRequestCancel);
        b.methods.put("friend_accept", m::friendAccept);
        b.methods.put("friend_reject", m::friendReject);
        b.methods.put("friend_remove", m::friendRemove);
        b.methods.put("friend_list", c -> m.friendPage(c, m.friends(c.account())));
        b.methods.put("friend_requesting_list", c -> m.friendPage(c, m.users(c.account().relation("friend_request"))));
        b.methods.put("friend_pending_list", c -> m.friendPage(c, m.requestsTo(c.account())));
        b.methods.put("friend_relation", m::friendRelation);
        b.methods.put("watch_add", m::watchAdd);
        b.methods.put("watch_delete", c -> m.remove(c, "watch", "uid"));
        b.methods.put("watch_list", m::watchList);
        b.methods.put("block_user_add", m::blockAdd);
        b.methods.put("block_user_delete", c -> m.remove(c, "block", "uid"));
        b.methods.put("block_user_list", m::blockList);
        b.methods.put("report", m::report);
    }

    // Accounts

    public StandInBackend.Account byUserId(String userId) {
        for (StandInBackend.Account a : backend.accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    /** The account of the user id in the parameter; a missing one is answered with NOT_FOUND. */
    public StandInBackend.Account target(StandInBackend.Call c, String param) {
        StandInBackend.Account a = byUserId(String.valueOf(c.param(param)));
        if (a == null) throw new StandInBackend.Failure("NOT_FOUND");
        return a;
    }

    public List<StandInBackend.Account> users(List<String> ids) {
        List<StandInBackend.Account> out = new ArrayList<>();
        for (String id : ids) {
            StandInBackend.Account a = byUserId(id);
            if (a != null) out.add(a);
        }
        return out;
    }

    public List<StandInBackend.Account> friends(StandInBackend.Account a) {
        return users(a.relation("friend"));
    }

    /** The accounts whose friend request to a is open. */
    public List<StandInBackend.Account> requestsTo(StandInBackend.Account a) {
        List<StandInBackend.Account> out = new ArrayList<>();
        for (StandInBackend.Account o : backend.accounts.values()) {
            if (o.relation("friend_request").contains(a.userId)) out.add(o);
        }
        return out;
    }

    public int watchers(StandInBackend.Account a) {
        int n = 0;
        for (StandInBackend.Account o : backend.accounts.values()) {
            if (o.relation("watch").contains(a.userId)) n++;
        }
        return n;
    }

    public static JSONObject scope(StandInBackend.Account a) throws JSONException {
        JSONObject scope = a.profile.optJSONObject("public_scope");
        if (scope == null) {
            scope = new JSONObject();
            for (String key : SCOPES) scope.put(key, 0);
            a.profile.put("public_scope", scope);
        }
        return scope;
    }

    public static JSONObject counts(int count, int limit) throws JSONException {
        return new JSONObject().put("count", count).put("limit", limit);
    }

    // Profiles

    public JSONObject getSelf(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        scope(a);
        JSONObject data = new JSONObject(a.profile.toString());
        data.put("friend", counts(a.relation("friend").size(), friendLimit)
                .put("pending_count", requestsTo(a).size()));
        data.put("watch_user", counts(a.relation("watch").size(), watchLimit));
        data.put("block_user", counts(a.relation("block").size(), blockLimit));
        return data;
    }

    /** The partner as the viewer may see them: fields their public_scope hides are left out. */
    public JSONObject partnerView(StandInBackend.Account viewer, StandInBackend.Account partner) throws JSONException {
        JSONObject p = partner.profile;
        JSONObject data = new JSONObject();
        for (String key : new String[] {"user_id", "name", "message", "avatar_id", "avatar_url", "regist_date",
                "last_update", "saitosan_id", "can_phone", "can_message", "can_add_friend", "tel_published",
                "public_flg", "is_withdrawal"}) {
            if (p.has(key)) data.put(key, p.get(key));
        }
        boolean friends = viewer.relation("friend").contains(partner.userId);
        JSONObject scope = scope(partner);
        if (visible(scope, "friend", friends)) {
            data.put("friend", counts(partner.relation("friend").size(), friendLimit));
        }
        if (visible(scope, "chip", friends)) data.put("chip_score", p.opt("chip_score"));
        if (visible(scope, "gender", friends)) data.put("gender", p.opt("gender"));
        if (visible(scope, "age", friends)) data.put("age", p.opt("age"));
        if (visible(scope, "birthday", friends)) {
            data.put("month", p.opt("month"));
            data.put("day", p.opt("day"));
        }
        if (visible(scope, "prefecture", friends)) data.put("prefecture", p.opt("prefecture"));
        if (visible(scope, "tag", friends)) data.put("tag", p.opt("tag"));

        int friendStatus = 0;
        if (friends) friendStatus = 1;
        else if (viewer.relation("friend_request").contains(partner.userId)) friendStatus = 2;
        else if (partner.relation("friend_request").contains(viewer.userId)) friendStatus = 3;
        data.put("friend_status", friendStatus);
        data.put("block_status", viewer.relation("block").contains(partner.userId) ? 1 : 0);
        data.put("watch_status", viewer.relation("watch").contains(partner.userId) ? 1 : 0);
        return data;
    }

    public static boolean visible(JSONObject scope, String key, boolean friends) {
        int v = scope.optInt(key, 0);
        return v == 0 || (v == 1 && friends);
    }

    public JSONObject getPartner(StandInBackend.Call c) throws JSONException {
        return partnerView(c.account(), target(c, "partner_user_id"));
    }

    /** Takes the fields the profile editor sends, then hands the call to the base update. */
    public JSONObject updateProfile(StandInBackend.Call c, StandInBackend.Method base) throws JSONException {
        StandInBackend.Account a = c.account();
        JSONObject p = a.profile;
        if (c.param("message") != null) p.put("message", c.param("message"));
        if (c.param("prefecture") != null) p.put("prefecture", c.intParam("prefecture", 0));
        if (c.param("month") != null) p.put("month", c.intParam("month", 0));
        if (c.param("day") != null) p.put("day", c.intParam("day", 0));
        JSONObject scope = scope(a);
        for (String key : SCOPES) {
            String v = c.param("public_scope[" + key + "]");
            if (v != null) scope.put(key, Integer.parseInt(v));
        }
        base.answer(c);
        return getSelf(c);
    }

    public JSONObject checkSaitosanId(StandInBackend.Call c) throws JSONException {
        String id = c.param("saitosan_id");
        for (StandInBackend.Account o : backend.accounts.values()) {
            if (id != null && id.equals(o.profile.optString("saitosan_id"))) {
                throw new StandInBackend.Failure("ALREADY_EXISTS_SAITOSAN_ID");
            }
        }
        return null;
    }

    public JSONObject addSaitosanId(StandInBackend.Call c) throws JSONException {
        checkSaitosanId(c);
        StandInBackend.Account a = c.account();
        a.profile.put("saitosan_id", c.param("saitosan_id"));
        backend.touch(a);
        return a.profile;
    }

    // Friends

    public JSONObject friendRequest(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        StandInBackend.Account to = target(c, "user_id");
        if (to.relation("block").contains(me.userId) || me.relation("block").contains(to.userId)) {
            throw new StandInBackend.Failure("BLOCKED");
        }
        if (me.relation("friend").contains(to.userId)) throw new StandInBackend.Failure("ALREADY_FRIEND");
        if (me.relation("friend_request").contains(to.userId)) {
            throw new StandInBackend.Failure("PENDING_FRIEND_REQUEST");
        }
        if (me.relation("friend").size() >= friendLimit) throw new StandInBackend.Failure("OVER_OWN_FRIEND_LIMIT");
        if (to.relation("friend").size() >= friendLimit) throw new StandInBackend.Failure("OVER_FRIEND_LIMIT");
        me.relation("friend_request").add(to.userId);
        return null;
    }

    public JSONObject friendRequestCancel(StandInBackend.Call c) throws JSONException {
        c.account().relation("friend_request").remove(String.valueOf(c.param("to_user_id")));
        return null;
    }

    public JSONObject friendAccept(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        StandInBackend.Account from = target(c, "user_id");
        if (!from.relation("friend_request").contains(me.userId)) {
            throw new StandInBackend.Failure("FRIEND_REQUEST_NOT_FOUND");
        }
        if (me.relation("friend").size() >= friendLimit) throw new StandInBackend.Failure("OVER_OWN_FRIEND_LIMIT");
        if (from.relation("friend").size() >= friendLimit) throw new StandInBackend.Failure("OVER_FRIEND_LIMIT");
        from.relation("friend_request").remove(me.userId);
        me.relation("friend_request").remove(from.userId);
        me.relation("friend").add(from.userId);
        from.relation("friend").add(me.userId);
        return null;
    }

    public JSONObject friendReject(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        StandInBackend.Account from = target(c, "user_id");
        if (!from.relation("friend_request").remove(me.userId)) {
            throw new StandInBackend.Failure("FRIEND_REQUEST_NOT_FOUND");
        }
        return null;
    }

    public JSONObject friendRemove(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        StandInBackend.Account other = target(c, "user_id");
        if (!me.relation("friend").remove(other.userId)) throw new StandInBackend.Failure("ALREADY_NOT_FRIEND");
        other.relation("friend").remove(me.userId);
        return null;
    }

    /** A page of the own friend lists, with the own friend count and limit. */
    public JSONObject friendPage(StandInBackend.Call c, List<StandInBackend.Account> users) throws JSONException {
        JSONObject data = page(c, users, true);
        data.put("friend", counts(c.account().relation("friend").size(), friendLimit));
        return data;
    }

    /** Another user's friends. */
    public JSONObject friendRelation(StandInBackend.Call c) throws JSONException {
        c.account();
        StandInBackend.Account user = target(c, "user_id");
        JSONObject data = page(c, friends(user), false);
        data.put("friend", counts(user.relation("friend").size(), friendLimit));
        return data;
    }

    // Watch and block

    public JSONObject watchAdd(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        StandInBackend.Account other = target(c, "uid");
        if (other == me) throw new StandInBackend.Failure("CANT_WATCH_SELF");
        if (me.relation("watch").contains(other.userId)) throw new StandInBackend.Failure("ALREADY_WATCH");
        if (me.relation("watch").size() >= watchLimit) throw new StandInBackend.Failure("OVER_WATCH_LIMIT");
        me.relation("watch").add(other.userId);
        return null;
    }

    public JSONObject watchList(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        JSONObject data = page(c, users(me.relation("watch")), false);
        data.put("watch_user", counts(me.relation("watch").size(), watchLimit));
        data.put("watcher", watchers(me));
        return data;
    }

    /** Blocking ends the friendship and the open requests both ways, and the blocker's watch. */
    public JSONObject blockAdd(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        StandInBackend.Account other = target(c, "uid");
        if (other == me) throw new StandInBackend.Failure("CANT_BLOCK_SELF");
        if (me.relation("block").contains(other.userId)) throw new StandInBackend.Failure("ALREADY_BLOCK");
        if (me.relation("block").size() >= blockLimit) throw new StandInBackend.Failure("OVER_BLOCK_LIMIT");
        me.relation("block").add(other.userId);
        me.relation("friend").remove(other.userId);
        other.relation("friend").remove(me.userId);
        me.relation("friend_request").remove(other.userId);
        other.relation("friend_request").remove(me.userId);
        me.relation("watch").remove(other.userId);
        return null;
    }

    public JSONObject blockList(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account me = c.account();
        JSONObject data = page(c, users(me.relation("block")), false);
        data.put("block_user", counts(me.relation("block").size(), blockLimit));
        return data;
    }

    public JSONObject remove(StandInBackend.Call c, String column, String param) throws JSONException {
        c.account().relation(column).remove(String.valueOf(c.param(param)));
        return null;
    }

    public JSONObject report(StandInBackend.Call c) throws JSONException {
        c.account();
        reports.add(new java.util.HashMap<>(c.params));
        return null;
    }

    // Lists

    /** One page from "offset": {"list":[...],"pagination":{"offset","limit","has_next"}}. */
    public JSONObject page(StandInBackend.Call c, List<StandInBackend.Account> users, boolean online)
            throws JSONException {
        int offset = Math.max(0, c.intParam("offset", 0));
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(users.size(), offset + PAGE); i++) {
            list.put(row(users.get(i), online));
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        data.put("pagination", new JSONObject().put("offset", offset).put("limit", PAGE)
                .put("has_next", offset + PAGE < users.size()));
        return data;
    }

    /** A user row: the id under "id" and "user_id", name and avatar, and for friend lists the last login. */
    public JSONObject row(StandInBackend.Account a, boolean online) throws JSONException {
        JSONObject p = a.profile;
        JSONObject row = new JSONObject();
        row.put("id", a.userId);
        row.put("user_id", a.userId);
        row.put("name", p.optString("name"));
        row.put("avatar_id", p.optInt("avatar_id"));
        if (p.has("avatar_url")) row.put("avatar_url", p.get("avatar_url"));
        if (p.has("is_withdrawal")) row.put("is_withdrawal", p.get("is_withdrawal"));
        if (online) {
            row.put("last_login", seconds(p.optString("last_update")));
            row.put("can_tel", p.optBoolean("can_phone", true));
        }
        return row;
    }

    public static long seconds(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
