// Stand-in for the app's API servers (ApiCall.php, MakeAppId.php and the tel server's api/v1/<method>),
// which cannot be had here. It answers the app's HTTP API on 127.0.0.1 with plain JDK HTTP and
// org.json, keeps what the app sends in memory (per app_id), and computes every answer from the
// request and that memory. Answers: {"result":"ok","data":{...}}; failures:
// {"result":"ng","reason":"<REASON>"}, the field the app's failure handlers read. It is the storage
// server too: the pictures whose paths it hands out (a plain placeholder PNG, made once here) and
// the avatars uploaded to it, also under the storage's thumbnail paths (/thumb/w/N/h/N/<path>).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInBackend {

    /** One API method: reads the call, returns the "data" object (or null for none). */
    public interface Method {
        JSONObject answer(Call call) throws JSONException;
    }

    /** A failure answer: {"result":"ng","reason":reason}. */
    public static class Failure extends RuntimeException {
        public final String reason;

        public Failure(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /** What the app sent in one request, and the root of the answer for fields outside "data". */
    public class Call {
        public String method;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final JSONObject root = new JSONObject();

        public String param(String key) {
            return params.get(key);
        }

        public int intParam(String key, int fallback) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (Exception e) {
                return fallback;
            }
        }

        /** The account of the sending app_id; a missing one is answered with NOT_FOUND. */
        public Account account() {
            Account account = accounts.get(params.get("app_id"));
            if (account == null) throw new Failure("NOT_FOUND");
            return account;
        }
    }

    /** One registered user: the profile JSON as the app reads it, and its id lists. */
    public static class Account {
        public final String appId;
        public final String userId;
        public final JSONObject profile = new JSONObject();
        public final Map<String, List<String>> relations = new HashMap<>();

        Account(String appId, String userId) {
            this.appId = appId;
            this.userId = userId;
        }

        public List<String> relation(String column) {
            return relations.computeIfAbsent(column, k -> new ArrayList<>());
        }
    }

    // Options the start command and tests set.
    /** check_version answers {"result":"ng","reason":"APP_MAINTENANCE"}. */
    public boolean maintenance = false;
    /** An app_version below this gets has_update. */
    public int latestVersion = 0;
    /** An app_version below this gets force_update too. */
    public int requiredVersion = 0;
    /** get_aup content. */
    public String termsText = "Terms of use.";
    /** master_data_get lists, objects {"id":..,"name":..}. */
    public JSONArray tags = new JSONArray();
    public JSONArray prefectures = new JSONArray();

    public final Map<String, Method> methods = new HashMap<>();
    public final Map<String, Account> accounts = new HashMap<>();
    /** User id 1 is the service's own account; registered users get the ids after it. */
    public int lastUserId = 1;
    /** Pictures served by path (without the leading "/"): placeholders and uploaded avatars. */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** How many times each picture path has been served. */
    public final Map<String, Integer> served = new ConcurrentHashMap<>();
    /** The picture of every path handed out for one: a small PNG, one solid grey square. */
    public static final byte[] PLACEHOLDER_PNG = placeholderPng();
    public HttpServer server;
    public String baseUrl;
    /** Run by stop(): servers that methods started beside the HTTP one. */
    public final List<Runnable> onStop = new ArrayList<>();

    public StandInBackend() {
        methods.put("MakeAppId.php", this::makeAppId);
        methods.put("check_version", this::checkVersion);
        methods.put("master_data_get", this::masterDataGet);
        methods.put("get_aup", this::getAup);
        methods.put("register", this::register);
        methods.put("get_user", c -> c.account().profile);
        methods.put("update", this::update);
        methods.put("user_profile_update", this::userProfileUpdate);
        methods.put("user_set_birthday", this::userSetBirthday);
        methods.put("get_relative_users", this::getRelativeUsers);
        methods.put("avatar", this::avatar);
        AccountMethods.register(this);
        MainTabsMethods.register(this);
        TimelineMethods.register(this);
        ProfileMethods.register(this);
        CallMethods.register(this);
        KaraokeMethods.register(this);
        KaraokeSongMethods.register(this);
        KeywordSockets.register(this);
        MessagesMethods.register(this);
        ShopMethods.register(this);
        LiveMethods.register(this);
        CallMethods.registerChipItems(this);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
        onStop.forEach(Runnable::run);
        onStop.clear();
    }

    // Methods

    public JSONObject makeAppId(Call call) throws JSONException {
        // Read at the top level of the answer.
        call.root.put("app_id", UUID.randomUUID().toString().replace("-", ""));
        return null;
    }

    public JSONObject checkVersion(Call call) throws JSONException {
        if (maintenance) throw new Failure("APP_MAINTENANCE");
        int version = call.intParam("app_version", 0);
        JSONObject data = new JSONObject();
        data.put("has_update", version < latestVersion || version < requiredVersion);
        data.put("force_update", version < requiredVersion);
        return data;
    }

    public JSONObject masterDataGet(Call call) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("tags", tags);
        data.put("prefectures", prefectures);
        return data;
    }

    public JSONObject getAup(Call call) throws JSONException {
        return new JSONObject().put("content", termsText);
    }

    /** Signs in the account of app_id, making it on first use. */
    public JSONObject register(Call call) throws JSONException {
        String appId = call.param("app_id");
        if (appId == null || appId.isEmpty()) throw new Failure("NOT_FOUND");
        Account account = accounts.get(appId);
        if (account == null) {
            account = new Account(appId, String.valueOf(++lastUserId));
            String now = now();
            account.profile
                    .put("user_id", account.userId)
                    .put("app_id", appId)
                    .put("name", "")
                    .put("message", "")
                    .put("avatar_id", 0)
                    .put("gender", 0)
                    .put("age", 0)
                    .put("month", 0)
                    .put("day", 0)
                    .put("tag", 0)
                    .put("prefecture", 0)
                    .put("point", 0)
                    .put("point2", 0)
                    .put("chip_score", 0)
                    .put("ticket_total_count", 0)
                    .put("gacha_count", 0)
                    .put("tel_published", 0)
                    .put("public_flg", 1)
                    .put("locked_level", 0)
                    .put("is_register_birthday", false)
                    .put("can_phone", true)
                    .put("can_message", true)
                    .put("can_add_friend", true)
                    .put("auth_email_address", "")
                    .put("device_token", "")
                    .put("regist_date", now)
                    .put("last_update", now);
            accounts.put(appId, account);
        }
        return account.profile;
    }

    public JSONObject update(Call call) throws JSONException {
        Account account = call.account();
        String dtoken = call.param("dtoken");
        if (dtoken != null) {
            // "0" is what the app sends for no token.
            account.profile.put("device_token", "0".equals(dtoken) ? "" : dtoken);
            touch(account);
        }
        return account.profile;
    }

    public JSONObject userProfileUpdate(Call call) throws JSONException {
        Account account = call.account();
        JSONObject p = account.profile;
        // The app sends "0" for an empty name or message.
        if (call.param("name") != null) p.put("name", "0".equals(call.param("name")) ? "" : call.param("name"));
        if (call.param("msg") != null) p.put("message", "0".equals(call.param("msg")) ? "" : call.param("msg"));
        if (call.param("age") != null) p.put("age", call.intParam("age", 0));
        if (call.param("gender") != null) p.put("gender", call.intParam("gender", 0));
        if (call.param("tag") != null) p.put("tag", call.intParam("tag", 0));
        if (call.param("lang") != null) p.put("lang", call.param("lang"));
        if (call.param("tel_published") != null) p.put("tel_published", call.intParam("tel_published", 0));
        touch(account);
        return p;
    }

    /** birthday is "yyyy-MM-dd". */
    public JSONObject userSetBirthday(Call call) throws JSONException {
        Account account = call.account();
        String birthday = call.param("birthday");
        String[] parts = birthday.split("-");
        JSONObject p = account.profile;
        p.put("birthday", birthday);
        p.put("month", Integer.parseInt(parts[1]));
        p.put("day", Integer.parseInt(parts[2]));
        p.put("is_register_birthday", true);
        touch(account);
        return p;
    }

    /** Each name in "column" is answered at the top level as an array of user ids. */
    public JSONObject getRelativeUsers(Call call) throws JSONException {
        Account account = call.account();
        String columns = call.param("column");
        if (columns != null) {
            for (String column : columns.split(",")) {
                call.root.put(column, new JSONArray(account.relation(column)));
            }
        }
        return null;
    }

    /** The storage's avatar upload (a multipart "file"): kept, served at its path, carried by the profile. */
    public JSONObject avatar(Call call) throws JSONException {
        Account account = call.account();
        byte[] file = call.files.get("file");
        if (file == null) throw new Failure("NOT_FOUND");
        String path = "avatar/" + account.userId + "_" + pictures.size() + ".png";
        pictures.put(path, file);
        account.profile.put("avatar_url", "/" + path);
        touch(account);
        call.root.put("path", "/" + path);
        return null;
    }

    /** Serves the placeholder picture at path (no leading "/"); answers its URL. */
    public String picture(String path) {
        pictures.put(path, PLACEHOLDER_PNG);
        return baseUrl + path;
    }

    private static byte[] placeholderPng() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public void touch(Account account) throws JSONException {
        account.profile.put("last_update", now());
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // HTTP

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] picture = pictures.get(path.replaceFirst("^thumb/w/\\d+/h/\\d+/", ""));
        if (picture != null) {
            served.merge(path, 1, Integer::sum);
            readAll(exchange.getRequestBody());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(picture);
            }
            return;
        }
        JSONObject answer;
        try {
            Call call = new Call();
            parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()), call);
            if (path.equals("ApiCall.php")) {
                call.method = call.params.get("m");
            } else if (path.startsWith("api/v1/")) {
                call.method = path.substring("api/v1/".length());
            } else {
                call.method = path;
            }
            answer = answer(call);
        } catch (Exception e) {
            e.printStackTrace();
            answer = ng("SERVER_ERROR");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public JSONObject answer(Call call) throws JSONException {
        Method method = call.method == null ? null : methods.get(call.method);
        if (method == null) {
            System.err.println("StandInBackend: no method " + call.method);
            return ng("UNKNOWN_METHOD");
        }
        try {
            JSONObject data = method.answer(call);
            JSONObject root = call.root;
            root.put("result", "ok");
            if (data != null) root.put("data", data);
            return root;
        } catch (Failure f) {
            // a failure keeps what the method put at the top level (e.g. the seconds to wait)
            return call.root.put("result", "ng").put("reason", f.reason);
        }
    }

    public static JSONObject ng(String reason) {
        try {
            return new JSONObject().put("result", "ng").put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buff.write(b, 0, n);
        return buff.toByteArray();
    }

    /**
     * Parts open with "--" + boundary + CRLF, then headers, a blank line, the value and CRLF; the
     * body ends with "--" + boundary + "--". A repeated name keeps the last value.
     */
    public static void parseMultipart(String contentType, byte[] body, Call call) {
        if (body.length == 0) return;
        String boundary = "+-!+";
        if (contentType != null && contentType.contains("boundary=")) {
            boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim();
        }
        String delim = "--" + boundary;
        // ISO-8859-1 keeps one char per byte, so indexes are byte offsets.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int pos = s.startsWith(delim) ? 0 : s.indexOf("\r\n" + delim);
        while (pos >= 0) {
            int start = s.indexOf(delim, pos) + delim.length();
            if (s.startsWith("--", start)) break;
            start += 2; // CRLF after the delimiter
            int next = s.indexOf("\r\n" + delim, start);
            int end = next < 0 ? s.length() : next;
            int headerEnd = s.indexOf("\r\n\r\n", start);
            if (headerEnd < 0 || headerEnd > end) break;
            String headers = s.substring(start, headerEnd);
            String value = s.substring(headerEnd + 4, end);
            String name = headerValue(headers, "name");
            if (name != null) {
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (headerValue(headers, "filename") != null) {
                    call.files.put(name, bytes);
                } else {
                    call.params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    public static String headerValue(String headers, String key) {
        String mark = " " + key + "=\"";
        int i = headers.indexOf(mark);
        if (i < 0) return null;
        int from = i + mark.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    /** Starts a backend and prints its base URL. Options: --maintenance, --latest-version=N, --required-version=N. */
    /** Options of the start command: --maintenance, --latest-version=N, --required-version=N. */
    public void configure(String... args) {
        for (String arg : args) {
            if (arg.equals("--maintenance")) maintenance = true;
            else if (arg.startsWith("--latest-version=")) latestVersion = Integer.parseInt(arg.substring(17));
            else if (arg.startsWith("--required-version=")) requiredVersion = Integer.parseInt(arg.substring(19));
        }
    }

    public static void main(String[] args) throws IOException {
        StandInBackend backend = new StandInBackend();
        backend.configure(args);
        System.out.println(backend.start());
    }
}
