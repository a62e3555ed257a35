// Stand-in for the app's API methods behind the main tabs and the menu's about pages
// (common_data_check, top_banner, get_information_latest_time, get_pp, get_asct), which the app's
// servers answer. Answers come from the account's profile and the small in-memory state below.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MainTabsMethods {

    /** News, newest first: {"time": seconds, "title": text}. */
    public final JSONArray informations = new JSONArray();
    /** Page the home tab's banner shows; null for no banner. */
    public String topBannerUrl = null;
    /** Point box of each app_id: {"item_id": level, "active": {"remaining_time": seconds}}; none is level 0. */
    public final Map<String, JSONObject> pointBoxes = new HashMap<>();
    /** get_pp and get_asct content. */
    public String privacyText = "Privacy policy.";
    public String tokushoText = "Specified commercial transactions.";

    private static final Map<StandInBackend, MainTabsMethods> ofBackend = new WeakHashMap<>();

    /** The state registered with a backend. */
    public static MainTabsMethods of(StandInBackend b) {
        return ofBackend.get(b);
    }

    public static void register(StandInBackend b) {
        MainTabsMethods m = new MainTabsMethods();
        ofBackend.put(b, m);
        b.methods.put("common_data_check", m::commonDataCheck);
        b.methods.put("top_banner", m::topBanner);
        b.methods.put("get_information_latest_time", m::informationLatestTime);
        b.methods.put("get_pp", c -> new JSONObject().put("content", m.privacyText));
        b.methods.put("get_asct", c -> new JSONObject().put("content", m.tokushoText));
    }

    /** Read at the top level of the answer. No bonus is due and nothing is subscribed. */
    public JSONObject commonDataCheck(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account account = call.account();
        JSONObject p = account.profile;
        JSONObject box = pointBoxes.get(account.appId);
        call.root.put("point_box", box != null ? box : new JSONObject().put("item_id", 0));
        call.root.put("stamp_exchange_pending", p.optBoolean("stamp_exchange_pending", false));
        call.root.put("locked_user", p.optInt("public_flg", 1) != 1);
        call.root.put("locked_level", p.optInt("locked_level", 0));
        call.root.put("locked_status", p.optInt("locked_status", 0));
        JSONObject latest = informations.optJSONObject(0);
        if (latest != null) {
            call.root.put("time", latest.optLong("time"));
            call.root.put("latest_info_abstract", latest.optString("title"));
        }
        return null;
    }

    /** An empty html_url hides the banner. */
    public JSONObject topBanner(StandInBackend.Call call) throws JSONException {
        call.account();
        return new JSONObject().put("html_url", topBannerUrl == null ? "" : topBannerUrl);
    }

    public JSONObject informationLatestTime(StandInBackend.Call call) throws JSONException {
        JSONObject latest = informations.optJSONObject(0);
        return new JSONObject().put("time", latest == null ? 0 : latest.optLong("time"));
    }
}
