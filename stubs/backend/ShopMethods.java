// Stand-in for the app's servers, ranking, shop, chips, tickets and bonuses part: the HTTP methods
// of those screens, computed from the request, the accounts and ShopStore (master data and what
// each account holds). Failures answer {"result":"ng","reason":...} with the reasons the app maps.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Wires the shop, ranking, chip, ticket and bonus handlers into the shared method map of the
 * StandInBackend given to register, and keeps their state in the ShopStore tied to that backend.
 * Handlers for item_master, buy_item, ticket_use, get_chip_master, get_user and common_data_check
 * wrap whatever was registered under those names when the constructor ran. The item, ticket and
 * chip wrappers pass a request on to that earlier handler when the id is not in the ShopStore, or,
 * for an item list, when no item matches category_id. get_user must therefore be registered before
 * register is called, because its wrapper calls the earlier handler without a null check. Handlers
 * either return a data object or write top-level keys into c.root and return null. Accounts and
 * holdings are found through c.account() and store.of. Chip exchanges check stock and chip counts,
 * then subtract them, all inside one lock on the store.
 */
public class ShopMethods {

    public static void register(StandInBackend b) {
        new ShopMethods(b);
    }

    private final StandInBackend b;
    private final ShopStore store;

    private ShopMethods(StandInBackend b) {
        this.b = b;
        this.store = ShopStore.of(b);
        Map<String, StandInBackend.Method> m = b.methods;
        // Ranking and MVP
        m.put("check_event_ranking", this::checkEventRanking);
        m.put("get_daily_ranking", c -> ranking(c, ShopStore.dayStart()));
        m.put("get_ranking", c -> ranking(c, -1));
        m.put("get_event_ranking", c -> ranking(c, store.eventWebUrl == null ? Long.MAX_VALUE : store.eventStart));
        m.put("get_mvp_ranking", c -> ranking(c, ShopStore.monthStart(0)));
        m.put("get_mvp_result", this::mvpResult);
        // Shop
        m.put("get_shop_info", this::shopInfo);
        m.put("get_shop_list", this::shopList);
        // Items, chips and tickets of other areas' stand-ins, registered before, are passed on to them.
        for (String name : new String[] {"item_master", "shop/item_master"}) {
            StandInBackend.Method others = m.get(name);
            m.put(name, c -> itemMaster(c, others));
        }
        for (String name : new String[] {"buy_item", "shop/buy_item"}) {
            StandInBackend.Method others = m.get(name);
            m.put(name, c -> buyItem(c, others));
        }
        for (String name : new String[] {"ticket_use", "shop/ticket_use"}) {
            StandInBackend.Method others = m.get(name);
            m.put(name, c -> ticketUse(c, others));
        }
        m.put("user_item", this::userItem);
        m.put("check_subscription", this::checkSubscription);
        m.put("subscription", this::refuseReceipt);
        m.put("upload_receipt", this::refuseReceipt);
        // get_user also tells until when the free points are usable
        StandInBackend.Method getUser = m.get("get_user");
        m.put("get_user", c -> {
            JSONObject data = getUser.answer(c);
            data.put("point_use_limit", store.of(c.account()).freePointEnd);
            return data;
        });
        // Chips, exchange, point box
        m.put("get_user_chips", this::userChips);
        StandInBackend.Method otherChips = m.get("get_chip_master");
        m.put("get_chip_master", c -> chipMaster(c, otherChips));
        m.put("chip_exchange_list", this::chipExchangeList);
        m.put("chip_exchange", this::chipExchange);
        m.put("chip_exchange_history", this::chipExchangeHistory);
        m.put("point_box_open", this::pointBoxOpen);
        // Tickets
        m.put("get_user_tickets", this::userTickets);
        m.put("ticket_list", this::ticketList);
        m.put("ticket_detail", this::ticketDetail);
        m.put("ticket_exchange", this::ticketExchange);
        // Bonuses; the login, comeback and point box state go with the common data check
        m.put("get_bonus", this::getBonus);
        StandInBackend.Method commonData = m.get("common_data_check");
        m.put("common_data_check", c -> {
            JSONObject data = commonData == null ? null : commonData.answer(c);
            addBonuses(c);
            return data;
        });
    }

    // Icons

    private String icon(String name) {
        return b.picture("img/" + name + ".png");
    }

    // Ranking and MVP

    public JSONObject checkEventRanking(StandInBackend.Call c) throws JSONException {
        return new JSONObject()
                .put("event_avaiable", store.eventWebUrl != null)
                .put("event_web_url", store.eventWebUrl == null ? "" : store.eventWebUrl);
    }

    /** Scores since `from` (ms; -1: the whole chip score), highest first; users without any are left out. */
    private List<Object[]> ranked(long from) {
        List<Object[]> rows = new ArrayList<>();
        for (StandInBackend.Account a : b.accounts.values()) {
            int score = from < 0 ? a.profile.optInt("chip_score")
                    : store.scoreBetween(a, from, Long.MAX_VALUE);
            if (score > 0) rows.add(new Object[] {a, score});
        }
        rows.sort((x, y) -> {
            int d = Integer.compare((Integer) y[1], (Integer) x[1]);
            return d != 0 ? d : Integer.compare(Integer.parseInt(((StandInBackend.Account) x[0]).userId),
                    Integer.parseInt(((StandInBackend.Account) y[0]).userId));
        });
        return rows;
    }

    private JSONObject ranking(StandInBackend.Call c, long from) throws JSONException {
        StandInBackend.Account me = c.account();
        List<Object[]> rows = ranked(from);
        int offset = Math.max(0, c.intParam("offset", 0));
        JSONArray list = new JSONArray();
        int myRank = 0;
        for (int i = 0; i < rows.size(); i++) {
            StandInBackend.Account a = (StandInBackend.Account) rows.get(i)[0];
            if (a == me) myRank = i + 1;
            if (i >= offset && i < offset + store.rankingPageSize) {
                list.put(ShopStore.userJson(a).put("score", rows.get(i)[1]));
            }
        }
        int border = Math.min(store.rankingBorder, rows.size());
        return new JSONObject()
                .put("list", list)
                .put("page", new JSONObject().put("max", rows.size()))
                .put("my_rank", myRank)
                .put("high_rank_border", border)
                .put("text", "Top " + border);
    }

    /** Last month's three best by the scores got in that month. */
    public JSONObject mvpResult(StandInBackend.Call c) throws JSONException {
        c.account();
        long from = ShopStore.monthStart(1);
        long to = ShopStore.monthStart(0);
        List<Object[]> rows = new ArrayList<>();
        for (StandInBackend.Account a : b.accounts.values()) {
            int score = store.scoreBetween(a, from, to);
            if (score > 0) rows.add(new Object[] {a, score});
        }
        rows.sort((x, y) -> Integer.compare((Integer) y[1], (Integer) x[1]));
        JSONArray ranks = new JSONArray();
        for (int i = 0; i < rows.size() && i < 3; i++) {
            ranks.put(new JSONObject()
                    .put("rank", i + 1)
                    .put("score", rows.get(i)[1])
                    .put("user", ShopStore.userJson((StandInBackend.Account) rows.get(i)[0])));
        }
        return new JSONObject()
                .put("title", "MVP " + new SimpleDateFormat("yyyy/MM").format(new Date(from)))
                .put("benefit", "The month's three best get the MVP mark.")
                .put("faq_url", b.baseUrl + "faq/mvp")
                .put("ranks", ranks);
    }

    // Shop

    public JSONObject shopInfo(StandInBackend.Call c) throws JSONException {
        c.account();
        c.root.put("top_banner", store.shopBanner);
        c.root.put("campaign_2x", store.campaign2x);
        return null;
    }

    private void putPoints(StandInBackend.Call c, StandInBackend.Account a) throws JSONException {
        c.root.put("point", a.profile.optInt("point"));
        c.root.put("point2", a.profile.optInt("point2"));
    }

    public JSONObject shopList(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        JSONArray list = new JSONArray();
        for (ShopStore.Product p : store.products.values()) {
            list.put(new JSONObject()
                    .put("product_id", p.productId)
                    .put("title", p.title)
                    .put("description", "Points to buy items with.")
                    .put("price", p.price)
                    .put("icon", icon(p.productId))
                    .put("limited", false));
        }
        putPoints(c, a);
        // the point-2x panel: shown while a point-2x ticket is held or in force
        ShopStore.Ticket t = store.ticketForItem(ShopStore.POINT_2X_ITEM);
        int left = store.remaining(h, ShopStore.POINT_2X_ITEM);
        if (t != null && (left > 0 || store.count(h.tickets, t.id) > 0)) {
            c.root.put("magnification_up", new JSONObject()
                    .put("item_id", ShopStore.POINT_2X_ITEM)
                    .put("ticket_id", t.id)
                    .put("expire", left)
                    .put("ticket_icon", icon("ticket_" + t.id)));
        }
        c.root.put("data", list);
        return null;
    }

    private JSONObject itemJson(ShopStore.Item item, ShopStore.Holdings h) throws JSONException {
        JSONObject o = new JSONObject()
                .put("item_id", String.valueOf(item.id))
                .put("category_id", item.category)
                .put("type", item.type)
                .put("name", item.name)
                .put("point", item.point)
                .put("expire", item.expire)
                .put("icon", icon("item_" + item.id))
                .put("user", new JSONObject().put("expire", store.remaining(h, item.id)))
                .put("content", new JSONObject()
                        .put("description", item.description)
                        .put("confirmation_dialog_text", item.description)
                        .put("list_icon", icon("item_" + item.id)));
        ShopStore.Ticket t = store.ticketForItem(item.id);
        o.put("ticket_available", t != null && store.count(h.tickets, t.id) > 0);
        if (!item.chipCost.isEmpty()) o.put("exchange", exchangeJson(item, h));
        return o;
    }

    private JSONArray exchangeJson(ShopStore.Item item, ShopStore.Holdings h) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, Integer> e : item.chipCost.entrySet()) {
            a.put(new JSONObject()
                    .put("chip_id", e.getKey())
                    .put("count", e.getValue())
                    .put("user_hold", store.count(h.chips, e.getKey()))
                    .put("url", icon("chip_" + e.getKey())));
        }
        return a;
    }

    /** With item_id: that item under "data"; else the items of category_id as a list. */
    public JSONObject itemMaster(StandInBackend.Call c, StandInBackend.Method others) throws JSONException {
        ShopStore.Holdings h = store.of(c.account());
        if (c.param("item_id") != null) {
            ShopStore.Item item = store.items.get(c.intParam("item_id", 0));
            if (item != null) return itemJson(item, h);
            if (others != null) return others.answer(c);
            throw new StandInBackend.Failure("DATA_NOT_FOUND");
        }
        JSONArray list = new JSONArray();
        for (ShopStore.Item item : store.items.values()) {
            if (item.category.equals(c.param("category_id"))) list.put(itemJson(item, h));
        }
        if (list.length() == 0 && others != null) return others.answer(c);
        c.root.put("data", list);
        return null;
    }

    public JSONObject buyItem(StandInBackend.Call c, StandInBackend.Method others) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        ShopStore.Item item = store.items.get(c.intParam("item_id", 0));
        if (item == null && others != null) return others.answer(c);
        if (item == null) throw new StandInBackend.Failure("DATA_NOT_FOUND");
        if (store.remaining(h, item.id) > 0 || (store.pointBoxes.contains(item.id) && h.boxActive)) {
            throw new StandInBackend.Failure("ALREADY_ENABLED");
        }
        JSONObject data = new JSONObject();
        if (item.type.equals("chip")) {
            for (Map.Entry<Integer, Integer> e : item.chipCost.entrySet()) {
                if (store.count(h.chips, e.getKey()) < e.getValue()) throw new StandInBackend.Failure("LACK_CHIP");
            }
            for (Map.Entry<Integer, Integer> e : item.chipCost.entrySet()) {
                store.add(h.chips, e.getKey(), -e.getValue());
            }
        } else if (item.type.equals("inapp")) {
            throw new StandInBackend.Failure("DATA_NOT_FOUND");
        } else if (!store.spendPoints(a, item.point)) {
            throw new StandInBackend.Failure("LACK_POINT");
        }
        store.enable(h, item);
        if (!item.chipCost.isEmpty()) data.put("exchange", exchangeJson(item, h));
        data.put("user", new JSONObject().put("expire", store.remaining(h, item.id)));
        putPoints(c, a);
        return data;
    }

    /** Uses one ticket that stands for the item: the item is put in force. */
    public JSONObject ticketUse(StandInBackend.Call c, StandInBackend.Method others) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        ShopStore.Item item = store.items.get(c.intParam("item_id", 0));
        if (item == null && others != null) return others.answer(c);
        ShopStore.Ticket t = item == null ? null : store.ticketForItem(item.id);
        if (t == null || store.count(h.tickets, t.id) <= 0) throw new StandInBackend.Failure("NOT_HAVE_TICKET");
        if (store.remaining(h, item.id) > 0) throw new StandInBackend.Failure("ALREADY_ENABLED");
        store.addTicket(a, t.id, -1);
        store.enable(h, item);
        putPoints(c, a);
        return new JSONObject().put("user", new JSONObject().put("expire", store.remaining(h, item.id)));
    }

    /** The items in force, with the seconds left. */
    public JSONObject userItem(StandInBackend.Call c) throws JSONException {
        ShopStore.Holdings h = store.of(c.account());
        JSONArray list = new JSONArray();
        for (int id : h.activeItems.keySet()) {
            int left = store.remaining(h, id);
            if (left > 0) list.put(new JSONObject().put("item_id", id).put("expire", left));
        }
        c.root.put("data", list);
        return null;
    }

    /** The subscription in force, kept in the profile as {"expire":"yyyy-MM-dd HH:mm:ss"}; null when none is. */
    private JSONObject subscriptionJson(StandInBackend.Account a) {
        JSONObject sub = a.profile.optJSONObject("subscription");
        try {
            if (sub == null || new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sub.optString("expire")).getTime()
                    <= System.currentTimeMillis()) return null;
        } catch (java.text.ParseException e) {
            return null;
        }
        return sub;
    }

    public JSONObject checkSubscription(StandInBackend.Call c) throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject sub = subscriptionJson(c.account());
        if (sub != null) data.put("subscription", sub);
        return data;
    }

    /** A store receipt (subscription or point pack) cannot be checked with the store here: refused. */
    public JSONObject refuseReceipt(StandInBackend.Call c) throws JSONException {
        c.account();
        throw new StandInBackend.Failure("invalid");
    }

    // Chips, exchange, point box

    private JSONObject chipJson(ShopStore.Chip chip, int count) throws JSONException {
        return new JSONObject()
                .put("chip_id", String.valueOf(chip.id))
                .put("name", chip.name)
                .put("description", chip.description)
                .put("point", chip.point)
                .put("score", chip.score)
                .put("count", count)
                .put("icon", icon("chip_" + chip.id));
    }

    /** The chips a user (user_id) holds. */
    public JSONObject userChips(StandInBackend.Call c) throws JSONException {
        c.account();
        StandInBackend.Account user = store.accountOfUser(c.param("user_id"));
        if (user == null) throw new StandInBackend.Failure("USER_NOT_FOUND");
        ShopStore.Holdings h = store.of(user);
        JSONArray list = new JSONArray();
        for (ShopStore.Chip chip : store.chips.values()) {
            int n = store.count(h.chips, chip.id);
            if (n > 0) list.put(chipJson(chip, n));
        }
        c.root.put("data", list);
        return null;
    }

    public JSONObject chipMaster(StandInBackend.Call c, StandInBackend.Method others) throws JSONException {
        ShopStore.Chip chip = store.chips.get(c.intParam("chip_id", 0));
        if (chip == null && others != null) return others.answer(c);
        if (chip == null) throw new StandInBackend.Failure("DATA_NOT_FOUND");
        c.root.put("data", new JSONArray().put(chipJson(chip, 0)));
        return null;
    }

    private JSONObject goodsJson(ShopStore.Goods g) throws JSONException {
        JSONArray cost = new JSONArray();
        for (Map.Entry<Integer, Integer> e : g.chipCost.entrySet()) {
            cost.put(new JSONObject().put("chip_id", String.valueOf(e.getKey())).put("cost", e.getValue()));
        }
        return new JSONObject()
                .put("exchange_id", g.id)
                .put("name", g.name)
                .put("company", g.company)
                .put("description", g.description)
                .put("sold_out", g.stock <= 0)
                .put("icon", icon("goods_" + g.id))
                .put("chip", cost);
    }

    public JSONObject chipExchangeList(StandInBackend.Call c) throws JSONException {
        ShopStore.Holdings h = store.of(c.account());
        JSONArray list = new JSONArray();
        for (ShopStore.Goods g : store.goods.values()) list.put(goodsJson(g));
        JSONArray chips = new JSONArray();
        for (ShopStore.Chip chip : store.chips.values()) chips.put(chipJson(chip, store.count(h.chips, chip.id)));
        return new JSONObject()
                .put("list", list)
                .put("chip", chips)
                .put("notice", "Exchanged goods are listed in the history.");
    }

    private JSONObject exchangeJson(ShopStore.Exchange e) throws JSONException {
        return goodsJson(e.goods)
                .put("exchange_history_id", e.historyId)
                .put("coupon_code", e.coupon)
                .put("inquiry_code", e.inquiry)
                .put("register_time", e.time / 1000);
    }

    /** Pays goods (exchange_id) with chips of one kind (chip_id). */
    public JSONObject chipExchange(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        ShopStore.Goods g = store.goods.get(c.param("exchange_id"));
        if (g == null) throw new StandInBackend.Failure("DATA_NOT_FOUND");
        int chipId = c.intParam("chip_id", 0);
        Integer cost = g.chipCost.get(chipId);
        if (cost == null) throw new StandInBackend.Failure("DATA_NOT_FOUND");
        synchronized (store) {
            if (g.stock <= 0) throw new StandInBackend.Failure("SOLD_OUT");
            if (store.count(h.chips, chipId) < cost) throw new StandInBackend.Failure("LACK_CHIP");
            store.add(h.chips, chipId, -cost);
            g.stock--;
            ShopStore.Exchange e = new ShopStore.Exchange();
            e.historyId = String.valueOf(++store.lastExchangeId);
            e.goods = g;
            e.coupon = String.format("C%06d", store.lastExchangeId * 7919 % 1000000);
            e.inquiry = "Q" + a.userId + "-" + store.lastExchangeId;
            e.time = System.currentTimeMillis();
            h.exchanges.add(0, e);
            return exchangeJson(e);
        }
    }

    public JSONObject chipExchangeHistory(StandInBackend.Call c) throws JSONException {
        ShopStore.Holdings h = store.of(c.account());
        JSONArray list = new JSONArray();
        for (ShopStore.Exchange e : h.exchanges) list.put(exchangeJson(e));
        return new JSONObject().put("list", list);
    }

    /** Opens the bought point box once its wait is over: its points are given. */
    public JSONObject pointBoxOpen(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        if (!h.boxActive || h.boxNextOpen > System.currentTimeMillis()) {
            throw new StandInBackend.Failure("DATA_NOT_FOUND");
        }
        ShopStore.Item box = store.items.get(store.pointBoxes.get(h.boxLevel));
        a.profile.put("point", a.profile.optInt("point") + box.boxPoint);
        h.boxOpened++;
        int opened = h.boxOpened;
        if (opened >= box.boxOpenTimes) {
            h.boxActive = false;
            h.boxLevel = (h.boxLevel + 1) % store.pointBoxes.size();
        } else {
            h.boxNextOpen = System.currentTimeMillis() + box.boxWaitSeconds * 1000L;
        }
        return new JSONObject()
                .put("balance", new JSONObject()
                        .put("point", a.profile.optInt("point"))
                        .put("point2", a.profile.optInt("point2")))
                .put("got", new JSONObject()
                        .put("point", box.boxPoint)
                        .put("opened_times", opened)
                        .put("total_open_times", box.boxOpenTimes));
    }

    // Tickets

    public JSONObject userTickets(StandInBackend.Call c) throws JSONException {
        ShopStore.Holdings h = store.of(c.account());
        JSONArray list = new JSONArray();
        for (ShopStore.Ticket t : store.tickets.values()) {
            int n = store.count(h.tickets, t.id);
            if (n <= 0) continue;
            list.put(new JSONObject()
                    .put("name", t.name)
                    .put("description", t.description)
                    .put("count", n)
                    .put("icon", icon("ticket_" + t.id))
                    .put("is_exchangeable", !t.exchanges.isEmpty()));
        }
        c.root.put("data", list);
        return null;
    }

    public JSONObject ticketList(StandInBackend.Call c) throws JSONException {
        c.account();
        JSONArray list = new JSONArray();
        for (ShopStore.Ticket t : store.tickets.values()) {
            list.put(new JSONObject().put("id", t.id).put("name", t.name));
        }
        c.root.put("list", list);
        return null;
    }

    public JSONObject ticketDetail(StandInBackend.Call c) throws JSONException {
        ShopStore.Holdings h = store.of(c.account());
        ShopStore.Ticket t = store.tickets.get(c.intParam("ticket_id", 0));
        if (t == null) throw new StandInBackend.Failure("DATA_NOT_FOUND");
        JSONArray exchanges = new JSONArray();
        for (Map.Entry<Integer, int[]> e : t.exchanges.entrySet()) {
            ShopStore.Chip chip = store.chips.get(e.getValue()[0]);
            exchanges.put(new JSONObject()
                    .put("exchange_id", e.getKey())
                    .put("name", chip.name)
                    .put("icon", icon("chip_" + chip.id))
                    .put("cost", e.getValue()[1])
                    .put("exchangeable", store.count(h.chips, chip.id) >= e.getValue()[1]));
        }
        return new JSONObject()
                .put("id", t.id)
                .put("name", t.name)
                .put("description", t.description)
                .put("icon", icon("ticket_" + t.id))
                .put("having_amount", store.count(h.tickets, t.id))
                .put("exchanges", exchanges);
    }

    /** Pays an exchange's chips for one ticket. */
    public JSONObject ticketExchange(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        int exchangeId = c.intParam("exchange_id", 0);
        for (ShopStore.Ticket t : store.tickets.values()) {
            int[] cost = t.exchanges.get(exchangeId);
            if (cost == null) continue;
            if (store.count(h.chips, cost[0]) < cost[1]) throw new StandInBackend.Failure("LACK_CHIP");
            store.add(h.chips, cost[0], -cost[1]);
            store.addTicket(a, t.id, 1);
            return new JSONObject().put("ticket_id", t.id).put("having_amount", store.count(h.tickets, t.id));
        }
        throw new StandInBackend.Failure("DATA_NOT_FOUND");
    }

    // Bonuses

    /** A campaign's bonus code: its points, once per account. */
    public JSONObject getBonus(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        String code = c.param("code");
        Integer points = code == null ? null : store.bonusCodes.get(code);
        if (points == null) throw new StandInBackend.Failure("INVALID_BONUS_CODE");
        if (h.usedBonusCodes.contains(code)) throw new StandInBackend.Failure("BONUS_ALREADY_RECEIVED");
        h.usedBonusCodes.add(code);
        store.giveFreePoints(a, points);
        c.root.put("bonus", new JSONObject()
                .put("text", points + " points")
                .put("icon", icon("item_" + ShopStore.POINT_2X_ITEM)));
        return null;
    }

    /**
     * The common data check's bonus part, at the top level: the login bonus once a day while it
     * runs, the comeback bonus after comebackDays away, the point box and the subscription.
     */
    private void addBonuses(StandInBackend.Call c) throws JSONException {
        StandInBackend.Account a = c.account();
        ShopStore.Holdings h = store.of(a);
        long now = System.currentTimeMillis();
        if (h.lastSeen > 0 && now - h.lastSeen >= store.comebackDays * 86400000L) {
            store.add(h.chips, store.comebackChipId, store.comebackChipCount);
            c.root.put("relogin_bonus", new JSONObject().put("received_chip_count", store.comebackChipCount));
        }
        int today = ShopStore.today(now);
        if (store.loginBonus && h.loginBonusDay != today) {
            boolean inARow = h.lastSeen > 0 && ShopStore.today(now - 86400000L) == h.loginBonusDay;
            h.loginDays = inARow ? h.loginDays + 1 : 1;
            h.loginBonusDay = today;
            int index = (h.loginDays - 1) % store.loginBonusMap.length;
            int kind = store.loginBonusMap[index];
            String text;
            if (kind == 0) {
                store.giveFreePoints(a, store.loginBonusPoint);
                text = store.loginBonusPoint + " points";
            } else if (kind == 1) {
                text = "Friend limit +1";
            } else {
                text = "Tel number +1 day";
            }
            JSONArray map = new JSONArray();
            for (int k : store.loginBonusMap) map.put(k);
            c.root.put("login_bonus", new JSONObject()
                    .put("bonus_map", map)
                    .put("today_bonus", new JSONObject()
                            .put("index", index)
                            .put("info", new JSONArray().put(new JSONObject().put("icon_id", kind).put("text", text)))));
        }
        h.lastSeen = now;
        JSONObject box = new JSONObject().put("item_id", store.pointBoxes.get(h.boxLevel));
        if (h.boxActive) {
            box.put("active", new JSONObject()
                    .put("remaining_time", Math.max(0, (h.boxNextOpen - now + 999) / 1000)));
        }
        c.root.put("point_box", box);
        JSONObject sub = subscriptionJson(a);
        if (sub != null) c.root.put("subscription", sub);
    }
}
