// Stand-in for the app's call API (tel numbers, the public tel list and user search, the call log,
// tel settings, the URLs of the call socket servers, and the chips sold during calls), part of the
// stand-in backend. Each account gets a tel number that lives TEL_SECONDS and is then replaced;
// calls made through CallSockets are logged for both sides; a call chip bought with points goes to
// the partner's chips and chip score.
package backend;

import backend.StandInBackend.Account;
import backend.StandInBackend.Call;
import backend.StandInBackend.Failure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CallMethods {
    public static final int TEL_SECONDS = 24 * 60 * 60;

    /** A tel number and the time it ends, in epoch seconds. */
    public static class Tel {
        public final String number;
        public final long end;

        Tel(String number, long end) {
            this.number = number;
            this.end = end;
        }
    }

    public final StandInBackend b;
    public final Map<String, Tel> tels = new HashMap<>();
    /** Per user id, newest first: {"user_id": partner, "status", "is_caller", "created_at"}. */
    public final Map<String, List<JSONObject>> logs = new HashMap<>();
    /** The chips sold during calls (item_master category 3), by item id; empty until filled. */
    public final Map<Integer, JSONObject> chipItems = new LinkedHashMap<>();
    private CallSockets sockets;
    private int issued = 0;
    private static final Map<StandInBackend, CallMethods> all = new WeakHashMap<>();

    CallMethods(StandInBackend b) {
        this.b = b;
    }

    public static void register(StandInBackend b) {
        CallMethods m = new CallMethods(b);
        all.put(b, m);
        b.methods.put("tel/get_tel", m::getTel);
        b.methods.put("get_tel_timeline", m::telTimeline);
        b.methods.put("search_tel_timeline", m::telTimeline);
        b.methods.put("user_search_find_by_user_id", c -> m.findUser(c, "user_id", c.param("user_id")));
        b.methods.put("user_search_find_by_saitosan_id", c -> m.findUser(c, "saitosan_id", c.param("saitosan_id")));
        b.methods.put("tel_log_list", m::telLogList);
        b.methods.put("user_setting_tel_settings", m::telSettings);
        b.methods.put("phone_get_matching_server", c -> {
            c.account();
            c.root.put("url", m.sockets().matchingUrl);
            return null;
        });
        b.methods.put("get_webrtc_signaling_server", c -> {
            c.account();
            c.root.put("signaling", m.sockets().signalingUrl);
            // no TURN server stands in: the calls run on this machine
            c.root.put("turns", new JSONArray());
            return null;
        });
        b.methods.put("get_chip_resource", m::chipResource);
        b.methods.put("check_subscription", c -> new JSONObject().put("subscription", c.account().profile.opt("subscription")));
    }

    /**
     * Registered after the shop's, the messages' and the live's methods: item_master and buy_item
     * answer the call chips here and pass any other item on to theirs.
     */
    public static void registerChipItems(StandInBackend b) {
        CallMethods m = of(b);
        StandInBackend.Method itemMaster = b.methods.get("item_master");
        b.methods.put("item_master", c -> m.itemMaster(c, itemMaster));
        StandInBackend.Method buyItem = b.methods.get("buy_item");
        b.methods.put("buy_item", c -> m.buyChip(c, buyItem));
    }

    /** The call state of a backend. */
    public static CallMethods of(StandInBackend b) {
        return all.get(b);
    }

    /** Started on first use, stopped with the backend. */
    public synchronized CallSockets sockets() {
        if (sockets == null) {
            try {
                sockets = new CallSockets(this);
            } catch (IOException e) {
                throw new Failure("UNAVAILABLE");
            }
            b.onStop.add(sockets::stop);
        }
        return sockets;
    }

    public Account accountOf(String userId) {
        for (Account a : b.accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    /** The account whose tel number this is now. */
    public synchronized Account accountOfTel(String number) {
        for (Map.Entry<String, Tel> e : tels.entrySet()) {
            if (e.getValue().number.equals(number) && e.getValue().end > now()) return accountOf(e.getKey());
        }
        return null;
    }

    /** The account's tel number, a new one when it has none or it ended. */
    public synchronized Tel telOf(Account account) {
        Tel tel = tels.get(account.userId);
        if (tel == null || tel.end <= now()) {
            issued++;
            tel = new Tel(String.format("050%04d%04d", Integer.parseInt(account.userId) % 10000, issued % 10000), now() + TEL_SECONDS);
            tels.put(account.userId, tel);
        }
        return tel;
    }

    public synchronized void logCall(Account caller, Account callee, int status) {
        String at = StandInBackend.now();
        try {
            log(caller.userId).add(0, new JSONObject().put("user_id", callee.userId).put("status", status).put("is_caller", true).put("created_at", at));
            log(callee.userId).add(0, new JSONObject().put("user_id", caller.userId).put("status", status).put("is_caller", false).put("created_at", at));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> log(String userId) {
        return logs.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    public JSONObject getTel(Call call) throws JSONException {
        Tel tel = telOf(call.account());
        JSONObject t = new JSONObject()
                .put("tel", tel.number)
                .put("end_res", tel.end - now())
                .put("update_res", 0)
                .put("limited", false);
        call.root.put("tels", new JSONArray().put(t));
        return null;
    }

    /**
     * Users who publish their tel, last updated first, a page of "limit" from "offset". The search
     * keeps those whose gender, age group, prefecture and tag are among the values sent ("2" or
     * "2,3").
     */
    public JSONObject telTimeline(Call call) throws JSONException {
        call.account();
        List<Account> found = new ArrayList<>();
        for (Account a : b.accounts.values()) {
            JSONObject p = a.profile;
            if (p.optInt("tel_published") == 1 && matches(call, "gender", p.optInt("gender"))
                    && matches(call, "age_group", p.optInt("age")) && matches(call, "prefecture", p.optInt("prefecture"))
                    && matches(call, "tag", p.optInt("tag"))) {
                found.add(a);
            }
        }
        found.sort((x, y) -> y.profile.optString("last_update").compareTo(x.profile.optString("last_update")));
        int offset = call.intParam("offset", 0);
        int limit = call.intParam("limit", 20);
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            list.put(phoneUser(found.get(i)));
        }
        JSONObject page = new JSONObject().put("offset", offset).put("limit", limit).put("max", found.size());
        return new JSONObject().put("list", list).put("page", page);
    }

    private static boolean matches(Call call, String key, int value) {
        String values = call.param(key);
        if (values == null) return true;
        for (String v : values.split(",")) {
            if (Integer.parseInt(v) == value) return true;
        }
        return false;
    }

    private JSONObject phoneUser(Account a) throws JSONException {
        JSONObject p = a.profile;
        return new JSONObject()
                .put("user_id", a.userId)
                .put("name", p.optString("name"))
                .put("avatar_id", p.optInt("avatar_id"))
                .put("tel", telOf(a).number);
    }

    /** The user whose profile field key holds value; one who turned the user-id search off is not found by it. */
    public JSONObject findUser(Call call, String key, String value) throws JSONException {
        call.account();
        for (Account a : b.accounts.values()) {
            if (key.equals("user_id") ? a.userId.equals(value) : value.equals(a.profile.optString(key, null))) {
                if (a.profile.optBoolean("is_withdrawal")) throw new Failure("USER_ALREADY_WITHDRAWAL");
                if (key.equals("user_id") && !a.profile.optBoolean("user_id_search", true)) throw new Failure("SEARCH_NOT_APPROVED");
                call.root.put("user", phoneUser(a));
                return null;
            }
        }
        throw new Failure("USER_NOT_FOUND");
    }

    /** The account's calls, newest first, with each partner's name and avatar as they are now. */
    public JSONObject telLogList(Call call) throws JSONException {
        Account me = call.account();
        JSONArray list = new JSONArray();
        synchronized (this) {
            for (JSONObject entry : log(me.userId)) {
                Account partner = accountOf(entry.getString("user_id"));
                list.put(new JSONObject(entry.toString())
                        .put("name", partner.profile.optString("name"))
                        .put("avatar_id", partner.profile.optInt("avatar_id")));
            }
        }
        call.root.put("list", list);
        return null;
    }

    public JSONObject telSettings(Call call) throws JSONException {
        JSONObject p = call.account().profile;
        return new JSONObject()
                .put("tel_publish", p.optInt("tel_published") == 1)
                .put("user_id_search", p.optBoolean("user_id_search", true))
                .put("tel_push", p.optBoolean("tel_push", true));
    }

    /** The pictures of a chip, on the storage server under the chip's id. */
    public JSONObject chipResource(Call call) throws JSONException {
        call.account();
        int chipId = call.intParam("chip_id", 0);
        String dir = "chip/" + chipId + "/";
        return new JSONObject()
                .put("chip_id", chipId)
                .put("title_image", b.picture(dir + "title.png"))
                .put("chip_image", b.picture(dir + "chip.png"))
                .put("received_icon", b.picture(dir + "icon.png"))
                .put("sound", "")
                .put("dialog_type", "0");
    }

    /** A chip for sale during calls, bought with points; its score is its price. */
    public JSONObject chipItem(int itemId, int chipId, String name, int point) throws JSONException {
        JSONObject item = new JSONObject()
                .put("item_id", String.valueOf(itemId))
                .put("category_id", "3")
                .put("type", "point")
                .put("name", name)
                .put("point", point)
                .put("score", point)
                .put("expire", 0)
                .put("icon", b.picture("img/call_chip_" + chipId + ".png"))
                .put("content", new JSONObject().put("chip_id", chipId).put("description", name)
                        .put("confirmation_dialog_text", name).put("token", "chip" + chipId));
        chipItems.put(itemId, item);
        return item;
    }

    /** With item_id: that call chip; with category_id 3: the call chips as a list. */
    public JSONObject itemMaster(Call c, StandInBackend.Method others) throws JSONException {
        if (c.param("item_id") != null && chipItems.containsKey(c.intParam("item_id", 0))) {
            return chipItems.get(c.intParam("item_id", 0));
        }
        if ("3".equals(c.param("category_id"))) {
            c.account();
            c.root.put("data", new JSONArray(chipItems.values()));
            return null;
        }
        if (others == null) throw new Failure("DATA_NOT_FOUND");
        return others.answer(c);
    }

    /** A call chip bought with points for the partner of option.user_id: it adds to the partner's chips and score. */
    public JSONObject buyChip(Call c, StandInBackend.Method others) throws JSONException {
        JSONObject item = chipItems.get(c.intParam("item_id", 0));
        if (item == null) {
            if (others == null) throw new Failure("DATA_NOT_FOUND");
            return others.answer(c);
        }
        Account buyer = c.account();
        JSONObject option = c.param("option") == null ? new JSONObject() : new JSONObject(c.param("option"));
        Account partner = accountOf(option.optString("user_id"));
        if (partner == null) throw new Failure("USER_NOT_FOUND");
        ShopStore store = ShopStore.of(b);
        synchronized (store) {
            if (!store.spendPoints(buyer, item.getInt("point"))) throw new Failure("LACK_POINT");
            int chipId = item.getJSONObject("content").getInt("chip_id");
            store.add(store.of(partner).chips, chipId, 1);
            store.addScore(partner, item.getInt("score"), System.currentTimeMillis());
        }
        c.root.put("point", buyer.profile.optInt("point")).put("point2", buyer.profile.optInt("point2"));
        return new JSONObject().put("user", new JSONObject().put("expire", 0));
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
