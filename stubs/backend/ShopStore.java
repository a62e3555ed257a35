// Stand-in for the app's servers, ranking, shop, chips, tickets and bonuses part: the shop's master
// data (chips, items, in-app point packs, tickets and their exchanges, chip exchange goods, the
// login bonus cycle) and what each account holds of them, in memory. ShopMethods answers from it.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ShopStore {

    private static final Map<StandInBackend, ShopStore> stores = new WeakHashMap<>();

    /** The store of a backend (made by ShopMethods.register). */
    public static synchronized ShopStore of(StandInBackend backend) {
        return stores.computeIfAbsent(backend, b -> new ShopStore(b));
    }

    public final StandInBackend backend;

    ShopStore(StandInBackend backend) {
        this.backend = backend;
    }

    // Master data

    /** A kind of chip: users hold them, send them and exchange them. */
    public static class Chip {
        public final int id;
        public final String name;
        public final String description;
        public final int point;
        public final int score;

        public Chip(int id, String name, String description, int point, int score) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.point = point;
            this.score = score;
        }
    }

    /** A shop item: bought with points ("point"), exchanged for chips ("chip") or through the store ("inapp"). */
    public static class Item {
        public final int id;
        public final String category;
        public final String type;
        public final String name;
        public final String description;
        public final int point;
        /** How long the item stays in force once bought, in seconds (0: it does not expire). */
        public final int expire;
        /** chip id to chip count, for "chip" items. */
        public final Map<Integer, Integer> chipCost = new LinkedHashMap<>();
        /** For point boxes: points in the box, how many times it opens, and the wait before each opening. */
        public int boxPoint;
        public int boxOpenTimes;
        public int boxWaitSeconds;

        public Item(int id, String category, String type, String name, String description, int point, int expire) {
            this.id = id;
            this.category = category;
            this.type = type;
            this.name = name;
            this.description = description;
            this.point = point;
            this.expire = expire;
        }
    }

    /** An in-app point pack of the store. */
    public static class Product {
        public final String productId;
        public final String title;
        public final String price;
        public final int point;

        public Product(String productId, String title, String price, int point) {
            this.productId = productId;
            this.title = title;
            this.price = price;
            this.point = point;
        }
    }

    /** A ticket: used for the item it stands for; got in exchange for chips. */
    public static class Ticket {
        public final int id;
        public final String name;
        public final String description;
        public final int itemId;
        /** Exchanges that give one ticket: exchange id to {chip id, chip count}. */
        public final Map<Integer, int[]> exchanges = new LinkedHashMap<>();

        public Ticket(int id, String name, String description, int itemId) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.itemId = itemId;
        }
    }

    /** Goods that chips are exchanged for, while the stock lasts. */
    public static class Goods {
        public final String id;
        public final String name;
        public final String company;
        public final String description;
        public int stock;
        /** chip id to chip count, any one of which pays for the goods. */
        public final Map<Integer, Integer> chipCost = new LinkedHashMap<>();

        public Goods(String id, String name, String company, String description, int stock) {
            this.id = id;
            this.name = name;
            this.company = company;
            this.description = description;
            this.stock = stock;
        }
    }

    public final Map<Integer, Chip> chips = new LinkedHashMap<>();
    public final Map<Integer, Item> items = new LinkedHashMap<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    public final Map<String, Goods> goods = new LinkedHashMap<>();
    /** The upgrade shop's category. */
    public static final String UPGRADE_CATEGORY = "8";
    /** The item whose points are doubled by a point-2x ticket. */
    public static final int POINT_2X_ITEM = 501;
    /** Point boxes, level by level: the box offered after the last one is the first again. */
    public final List<Integer> pointBoxes = new ArrayList<>();
    /** Whether the daily login bonus campaign runs; off unless set. */
    public boolean loginBonus = false;
    /** The login bonus cycle: the reward kind of each day (0 free points, 1 friend limit up, 2 tel number days). */
    public final int[] loginBonusMap = {0, 0, 1, 0, 0, 2, 0, 0, 1, 2};
    public final int loginBonusPoint = 10;
    /** Days away after which the next visit gets the comeback bonus, and its chips. */
    public int comebackDays = 14;
    public int comebackChipId = 1;
    public int comebackChipCount = 3;
    /** How long free (bonus) points stay usable, in days. */
    public int freePointDays = 30;
    /** Bonus codes of campaigns: code to points. */
    public final Map<String, Integer> bonusCodes = new HashMap<>();
    /** The running event's page; null while no event runs. */
    public String eventWebUrl;
    public long eventStart;
    /** Ranking rows per page, and the row under which the high-rank border is drawn. */
    public int rankingPageSize = 20;
    public int rankingBorder = 10;
    /** The shop's top banner page; empty for none. A point campaign doubles in-app points. */
    public String shopBanner = "";
    public boolean campaign2x = false;

    {
        chips.put(1, new Chip(1, "Rose", "A red rose.", 10, 10));
        chips.put(2, new Chip(2, "Cake", "A slice of cake.", 30, 30));
        chips.put(3, new Chip(3, "Crown", "A golden crown.", 100, 100));

        items.put(71, new Item(71, UPGRADE_CATEGORY, "point", "Friend limit +10", "Ten more friends.", 100, 0));
        items.put(72, new Item(72, UPGRADE_CATEGORY, "point", "Watch limit +10", "Watch ten more users.", 100, 0));
        items.put(73, new Item(73, UPGRADE_CATEGORY, "point", "Block limit +10", "Block ten more users.", 100, 0));
        Item byChip = new Item(74, UPGRADE_CATEGORY, "chip", "Fan limit +10", "Ten more fans, for chips.", 0, 0);
        byChip.chipCost.put(1, 5);
        byChip.chipCost.put(2, 1);
        items.put(74, byChip);
        items.put(POINT_2X_ITEM, new Item(POINT_2X_ITEM, "5", "point", "Point 2x", "Points bought count twice.", 300, 3600));
        int level = 1;
        for (int id = 301; id <= 303; id++, level++) {
            Item box = new Item(id, "9", "point", "Point box " + level, "Opens three times, once an hour.", 50 * level, 3 * 3600);
            box.boxPoint = 20 * level;
            box.boxOpenTimes = 3;
            box.boxWaitSeconds = 3600;
            items.put(id, box);
            pointBoxes.add(id);
        }

        products.put("saito_point_100", new Product("saito_point_100", "100 points", "120 yen", 100));
        products.put("saito_point_500", new Product("saito_point_500", "500 points", "480 yen", 500));

        Ticket point2x = new Ticket(1, "Point 2x ticket", "Doubles the points you buy for an hour.", POINT_2X_ITEM);
        point2x.exchanges.put(11, new int[] {1, 5});
        point2x.exchanges.put(12, new int[] {2, 2});
        tickets.put(1, point2x);
        Ticket friend = new Ticket(2, "Friend limit ticket", "Ten more friends.", 71);
        friend.exchanges.put(21, new int[] {3, 1});
        tickets.put(2, friend);

        Goods card = new Goods("1", "Gift card", "Saito shop", "A gift card of 500 yen.", 5);
        card.chipCost.put(1, 10);
        card.chipCost.put(3, 1);
        goods.put(card.id, card);
    }

    // What each account holds

    /** One exchange of chips for goods. */
    public static class Exchange {
        public String historyId;
        public Goods goods;
        public String coupon;
        public String inquiry;
        public long time;
    }

    public static class Holdings {
        public final Map<Integer, Integer> chips = new LinkedHashMap<>();
        public final Map<Integer, Integer> tickets = new LinkedHashMap<>();
        /** Item id to the time (ms) it ends; items without an end are not kept. */
        public final Map<Integer, Long> activeItems = new LinkedHashMap<>();
        public final Map<Integer, Integer> boughtCount = new HashMap<>();
        public final List<Exchange> exchanges = new ArrayList<>();
        public final List<String> usedBonusCodes = new ArrayList<>();
        /** When the free points end (s); 0 for none. */
        public long freePointEnd;
        /** Login bonus: the day last given (yyyyDDD) and how many days in a row so far. */
        public int loginBonusDay = -1;
        public int loginDays;
        /** The last visit (common data check), ms; 0 before the first. */
        public long lastSeen;
        /** Point box: which level is offered, whether bought, times opened, next opening (ms). */
        public int boxLevel;
        public boolean boxActive;
        public int boxOpened;
        public long boxNextOpen;
        /** Scores got, with when (ms). */
        public final List<long[]> scores = new ArrayList<>();
    }

    private final Map<String, Holdings> holdings = new HashMap<>();
    public int lastExchangeId = 0;

    public synchronized Holdings of(StandInBackend.Account account) {
        return holdings.computeIfAbsent(account.userId, k -> new Holdings());
    }

    public StandInBackend.Account accountOfUser(String userId) {
        for (StandInBackend.Account a : backend.accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    public int count(Map<Integer, Integer> map, int id) {
        Integer n = map.get(id);
        return n == null ? 0 : n;
    }

    public void add(Map<Integer, Integer> map, int id, int n) {
        map.put(id, count(map, id) + n);
    }

    /** Adds n tickets of a kind to what the account holds; its profile's ticket_total_count counts them all. */
    public synchronized void addTicket(StandInBackend.Account account, int ticketId, int n) throws JSONException {
        Holdings h = of(account);
        add(h.tickets, ticketId, n);
        int total = 0;
        for (int count : h.tickets.values()) total += count;
        account.profile.put("ticket_total_count", total);
    }

    /** Takes one held ticket of any kind; false when none is held. */
    public synchronized boolean takeAnyTicket(StandInBackend.Account account) throws JSONException {
        for (Map.Entry<Integer, Integer> e : of(account).tickets.entrySet()) {
            if (e.getValue() > 0) {
                addTicket(account, e.getKey(), -1);
                return true;
            }
        }
        return false;
    }

    /** Adds a score got now or at a given time: it counts for the rankings and the account's chip score. */
    public synchronized void addScore(StandInBackend.Account account, int score, long timeMillis) throws JSONException {
        of(account).scores.add(new long[] {score, timeMillis});
        account.profile.put("chip_score", account.profile.optInt("chip_score") + score);
    }

    /** Sum of an account's scores got in [from, to) (ms). */
    public synchronized int scoreBetween(StandInBackend.Account account, long from, long to) {
        int sum = 0;
        for (long[] s : of(account).scores) {
            if (s[1] >= from && s[1] < to) sum += s[0];
        }
        return sum;
    }

    /** Spends points: free points (point2) first, then bought points. False when they are short. */
    public boolean spendPoints(StandInBackend.Account account, int cost) throws JSONException {
        JSONObject p = account.profile;
        int point = p.optInt("point");
        int free = p.optInt("point2");
        if (point + free < cost) return false;
        int fromFree = Math.min(free, cost);
        p.put("point2", free - fromFree);
        p.put("point", point - (cost - fromFree));
        return true;
    }

    /** Gives free points, which stay usable for freePointDays from now. */
    public void giveFreePoints(StandInBackend.Account account, int n) throws JSONException {
        account.profile.put("point2", account.profile.optInt("point2") + n);
        of(account).freePointEnd = System.currentTimeMillis() / 1000 + freePointDays * 86400L;
    }

    /** Seconds left of an item bought with an end; 0 when not in force. */
    public int remaining(Holdings h, int itemId) {
        Long end = h.activeItems.get(itemId);
        if (end == null) return 0;
        long left = (end - System.currentTimeMillis() + 999) / 1000;
        return left > 0 ? (int) left : 0;
    }

    /** Puts an item in force for its time, or counts it once more when it has none. */
    public void enable(Holdings h, Item item) {
        h.boughtCount.put(item.id, h.boughtCount.getOrDefault(item.id, 0) + 1);
        if (item.expire > 0) {
            h.activeItems.put(item.id, System.currentTimeMillis() + item.expire * 1000L);
        }
        if (pointBoxes.contains(item.id)) {
            h.boxActive = true;
            h.boxOpened = 0;
            h.boxNextOpen = System.currentTimeMillis() + item.boxWaitSeconds * 1000L;
        }
    }

    public Ticket ticketForItem(int itemId) {
        for (Ticket t : tickets.values()) {
            if (t.itemId == itemId) return t;
        }
        return null;
    }

    public static int today(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    /** Start (ms) of the month that is `back` months before the current one. */
    public static long monthStart(int back) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, -back);
        return c.getTimeInMillis();
    }

    public static long dayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The fields of a user that lists show. */
    public static JSONObject userJson(StandInBackend.Account a) throws JSONException {
        JSONObject p = a.profile;
        JSONObject u = new JSONObject()
                .put("id", a.userId)
                .put("user_id", a.userId)
                .put("name", p.optString("name"))
                .put("avatar_id", p.optInt("avatar_id"));
        if (p.has("avatar_url")) u.put("avatar_url", p.optString("avatar_url"));
        return u;
    }

    public static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        return a;
    }
}
