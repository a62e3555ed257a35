// Stand-in for the account, settings and help methods of the app's API (ApiCall.php), which cannot
// be had here: e-mail log-in by transfer code, e-mail registration and change, logout and
// withdrawal, the account lock and its unlock, user settings, the information and link lists and
// the contact form. Answers come from the request and the in-memory accounts; the mail a user would
// receive (a code) is kept here, by address.
package backend;

import backend.StandInBackend.Account;
import backend.StandInBackend.Call;
import backend.StandInBackend.Failure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class AccountMethods {

    /** The lock states the app reads (LockState): 0 unlocked, 1 locked, 2 unlock requested, 3 can unlock. */
    public static final int UNLOCKED = 0, LOCKED = 1, REQUESTED = 2, CAN_UNLOCK = 3;

    private static final Map<StandInBackend, AccountMethods> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    /** The state kept for one backend. */
    public static AccountMethods of(StandInBackend backend) {
        return ALL.get(backend);
    }

    public final StandInBackend backend;
    /** The last transfer code mailed to each address by get_transfer_code. */
    public final Map<String, String> transferCodes = new HashMap<>();
    /** The last activation code mailed to each address by send_email_info. */
    public final Map<String, String> activationCodes = new HashMap<>();
    /** The address each app id asked to register or change to. */
    public final Map<String, String> pendingAddresses = new HashMap<>();
    /** get_information_list entries, {"title","text","time"} with time in epoch seconds, newest first. */
    public final JSONArray information = new JSONArray();
    /** get_weblink_list entries, {"title","url","image","width","height"}. */
    public final JSONArray weblinks = new JSONArray();
    /** get_contact_category entries, {"category_id","detail"}. */
    public final JSONArray contactCategories = new JSONArray();
    /** What get_contact received: the sender's app id, category_id, detail and mail_address. */
    public final List<JSONObject> contacts = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();

    AccountMethods(StandInBackend backend) {
        this.backend = backend;
    }

    public static void register(StandInBackend b) {
        AccountMethods m = new AccountMethods(b);
        ALL.put(b, m);
        b.methods.put("get_transfer_code", m::getTransferCode);
        b.methods.put("login_by_transfer_code", m::loginByTransferCode);
        b.methods.put("send_email_info", m::sendEmailInfo);
        b.methods.put("account_activation", m::accountActivation);
        b.methods.put("logout", m::logout);
        b.methods.put("withdrawal", m::withdrawal);
        b.methods.put("check_lock_status", m::checkLockStatus);
        b.methods.put("unlock", m::unlock);
        b.methods.put("request_resumption", m::requestResumption);
        b.methods.put("user_settings", m::userSettings);
        b.methods.put("update_user_settings", m::updateUserSettings);
        b.methods.put("tel_push_on", c -> m.push(c, "tel_push", true));
        b.methods.put("tel_push_off", c -> m.push(c, "tel_push", false));
        b.methods.put("watch_broadcast_push_on", c -> m.push(c, "watch_push", true));
        b.methods.put("watch_broadcast_push_off", c -> m.push(c, "watch_push", false));
        b.methods.put("friend_push_on", c -> m.push(c, "friend_push", true));
        b.methods.put("friend_push_off", c -> m.push(c, "friend_push", false));
        b.methods.put("get_information_list", c -> m.list(c, m.information));
        b.methods.put("get_weblink_list", c -> m.list(c, m.weblinks));
        b.methods.put("get_contact_category", c -> m.list(c, m.contactCategories));
        b.methods.put("get_contact", m::getContact);
    }

    // E-mail

    /** The account whose confirmed address is mail, ignoring case, or null. */
    public Account byEmail(String mail) {
        if (mail == null || mail.isEmpty()) return null;
        for (Account a : backend.accounts.values()) {
            if (mail.equalsIgnoreCase(a.profile.optString("auth_email_address"))) return a;
        }
        return null;
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static String key(String mail) {
        return mail == null ? "" : mail.trim().toLowerCase();
    }

    /** Mails a transfer code to an address that an account has confirmed. */
    public JSONObject getTransferCode(Call call) {
        String mail = call.param("mail_address");
        if (byEmail(mail) == null) throw new Failure("MAIL_NOFOUND");
        transferCodes.put(key(mail), newCode());
        return null;
    }

    /** Answers the profile (with its app_id) of the account whose mailed code is given. */
    public JSONObject loginByTransferCode(Call call) {
        String mail = call.param("mail_address");
        String code = transferCodes.get(key(mail));
        if (code == null || !code.equals(call.param("token"))) throw new Failure("TOKEN_EXPIRATION");
        Account account = byEmail(mail);
        if (account == null) throw new Failure("MAIL_NOFOUND");
        transferCodes.remove(key(mail));
        return account.profile;
    }

    /** Mails an activation code for the address the sender wants to confirm. */
    public JSONObject sendEmailInfo(Call call) {
        Account account = call.account();
        String mail = call.param("email_address");
        Account owner = byEmail(mail);
        if (owner != null && owner != account) throw new Failure("MAIL_ALREADY_USED");
        pendingAddresses.put(account.appId, key(mail));
        activationCodes.put(key(mail), newCode());
        return null;
    }

    /** Confirms the address asked for with its mailed code: it becomes the account's address. */
    public JSONObject accountActivation(Call call) throws JSONException {
        Account account = call.account();
        String mail = call.param("mail_addr");
        if (!key(mail).equals(pendingAddresses.get(account.appId))) throw new Failure("DIFFERENT_MAILADDRESS");
        String code = activationCodes.get(key(mail));
        if (code == null || !code.equals(call.param("token"))) throw new Failure("TOKEN_EXPIRATION");
        activationCodes.remove(key(mail));
        pendingAddresses.remove(account.appId);
        account.profile.put("auth_email_address", mail.trim());
        backend.touch(account);
        return account.profile;
    }

    // Leaving

    /** The device leaves the account; the account stays, to be logged into again by e-mail. */
    public JSONObject logout(Call call) throws JSONException {
        Account account = call.account();
        account.profile.put("device_token", "");
        backend.touch(account);
        return null;
    }

    /** The account is deleted. */
    public JSONObject withdrawal(Call call) {
        Account account = call.account();
        backend.accounts.remove(account.appId);
        return null;
    }

    // Lock

    /** Locks an account at level 1 to 5 (what the operators do after reports). */
    public void lock(Account account, int level, String reason) throws JSONException {
        account.profile.put("locked_level", level)
                .put("locked_status", LOCKED)
                .put("locked_reason", reason)
                .put("locked_until", 0L)
                .put("public_flg", 0);
    }

    /** A requested unlock whose waiting time is over can be unlocked. */
    private static void refreshLock(JSONObject p) throws JSONException {
        if (p.optInt("locked_status") == REQUESTED && System.currentTimeMillis() >= p.optLong("locked_until")) {
            p.put("locked_status", CAN_UNLOCK);
        }
    }

    private static JSONObject lockData(JSONObject p) throws JSONException {
        long remaining = Math.max(0, p.optLong("locked_until") - System.currentTimeMillis());
        return new JSONObject()
                .put("level", p.optInt("locked_level"))
                .put("status", p.optInt("locked_level") == 0 ? UNLOCKED : p.optInt("locked_status"))
                .put("reason", p.optString("locked_reason"))
                .put("remaining_time", (remaining + 999) / 1000);
    }

    public JSONObject checkLockStatus(Call call) throws JSONException {
        JSONObject p = call.account().profile;
        refreshLock(p);
        return lockData(p);
    }

    /** Level 1 unlocks at once; levels 2 and 3 once their requested waiting time is over. */
    public JSONObject unlock(Call call) throws JSONException {
        Account account = call.account();
        JSONObject p = account.profile;
        refreshLock(p);
        if (p.optInt("locked_level") == 0) throw new Failure("Already unlocked user");
        if (p.optInt("locked_level") != 1 && p.optInt("locked_status") != CAN_UNLOCK) throw new Failure("PERMISSION_DENIED");
        p.put("locked_level", 0).put("locked_status", UNLOCKED).put("locked_reason", "").put("locked_until", 0L).put("public_flg", 1);
        backend.touch(account);
        return null;
    }

    /** Hours a resumption request waits at lock levels 2 and 3. */
    public static long waitHours(int level) {
        return level == 2 ? 24 : 72;
    }

    /** Levels 2 and 3 may ask to be unlocked; the request starts their waiting time. */
    public JSONObject requestResumption(Call call) throws JSONException {
        JSONObject p = call.account().profile;
        int level = p.optInt("locked_level");
        if (level != 2 && level != 3) throw new Failure("PERMISSION_DENIED");
        if (p.optInt("locked_status") == LOCKED) {
            p.put("locked_status", REQUESTED).put("locked_until", System.currentTimeMillis() + waitHours(level) * 3600_000L);
        }
        refreshLock(p);
        return lockData(p);
    }

    // Settings

    public JSONObject userSettings(Call call) throws JSONException {
        JSONObject p = call.account().profile;
        return new JSONObject()
                .put("tel_push", p.optBoolean("tel_push", true))
                .put("watch_push", p.optBoolean("watch_push", true))
                .put("friend_push", p.optBoolean("friend_push", true))
                .put("tel_publish", p.optInt("tel_published") == 1)
                .put("user_id_search", p.optBoolean("user_id_search", true))
                .put("message_scope", p.optInt("message_scope", 1))
                .put("friend_request_scope", p.optInt("friend_request_scope", 1))
                .put("phone_scope", p.optInt("phone_scope", 1));
    }

    /** A push setting already in the asked state is refused with ALREADY_ON or ALREADY_OFF. */
    public JSONObject push(Call call, String name, boolean on) throws JSONException {
        Account account = call.account();
        if (account.profile.optBoolean(name, true) == on) throw new Failure(on ? "ALREADY_ON" : "ALREADY_OFF");
        account.profile.put(name, on);
        backend.touch(account);
        return null;
    }

    /** setting_id 1: user id search (1/0); 2, 3, 4: message, phone and friend request scope (1 all, 0 none, 2 friends). */
    public JSONObject updateUserSettings(Call call) throws JSONException {
        Account account = call.account();
        JSONObject p = account.profile;
        int value = call.intParam("setting_value", -1);
        switch (call.intParam("setting_id", 0)) {
            case 1:
                if (p.optBoolean("user_id_search", true) == (value == 1)) throw new Failure(value == 1 ? "ALREADY_ON" : "ALREADY_OFF");
                p.put("user_id_search", value == 1);
                break;
            case 2: p.put("message_scope", value); break;
            case 3: p.put("phone_scope", value); break;
            case 4: p.put("friend_request_scope", value); break;
            default: throw new Failure("DATA_NOT_FOUND");
        }
        backend.touch(account);
        return new JSONObject()
                .put("tel_publish", p.optInt("tel_published") == 1)
                .put("user_id_search", p.optBoolean("user_id_search", true));
    }

    // Help

    /** Answers a list at "data", outside the data object. */
    public JSONObject list(Call call, JSONArray list) throws JSONException {
        call.root.put("data", list);
        return null;
    }

    public JSONObject getContact(Call call) throws JSONException {
        JSONObject contact = new JSONObject()
                .put("app_id", call.param("app_id"))
                .put("category_id", call.intParam("category_id", 0))
                .put("detail", call.param("detail"));
        if (call.param("mail_address") != null) contact.put("mail_address", call.param("mail_address"));
        contacts.add(contact);
        return null;
    }
}
