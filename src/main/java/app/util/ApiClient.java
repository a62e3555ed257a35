/*
 * Builds preconfigured request objects for three backends: the main API, a storage server and a
 * telephony API, each with a live and a test base URL. The base URL depends on isTestMode and the
 * static baseUrl_override, which must be set before a request is built. The instance fields appId
 * and userId are copied onto each request. The apply methods fill a caller-supplied SignedHttpTask
 * and return that same object, the new methods wrap them around a fresh JsonClient, and the static
 * build methods add endpoint-specific parameters on top.
 */
package app.util;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import app.net.JsonClient;
import app.net.SignedHttpTask;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.SaitoApplication;

public class ApiClient {
	
	/** API Host Names	*/
	static final private String HOST_NAME_WWW		= "service-api.example";
	static final private String HOST_NAME_WWW_JP	= "api.phone-app.example";
	
	/**
	 * The JP names are used only as keys of the hosts table below, while getTelBaseUrl builds its
	 * URLs from the US live and test names.
	 */
	static final private String HOST_NAME_TEL_JP    = "tel.service-api.example";
	static final private String HOST_NAME_TEL_JP_3 = "tel.phone-app.example";
	static final private String HOST_NAME_TEL_US_3 = "tel.phone-app.example";
	
	static final private String HOST_NAME_WWW_US_TEST	= "test.service-api.example";
	static final private String HOST_NAME_TEL_US_TEST   = "testtel.phone-app.example";
	
	/**
	 * Both fields are public and are read when each request is built; a null appId just omits
	 * app_id, and tel signing needs both to be non-null.
	 */
	public String appId;
	public String userId;
	
	public ApiClient() {
	}
	
	/**	API Host IP Addresses map	*/
	public static final HashMap<String, String> hosts;
	static {
		// Fixed host-to-address table, filled once when the class loads.
		hosts = new HashMap<>();
		
		hosts.put(HOST_NAME_WWW,		"203.0.113.10");
		hosts.put(HOST_NAME_WWW_JP,		"203.0.113.10");
		
		hosts.put(HOST_NAME_TEL_JP, "203.0.113.20");
		hosts.put(HOST_NAME_TEL_JP_3, "203.0.113.20");
		
		hosts.put("storage.service-api.example", "203.0.113.30");
	}

	/** API Host name	*/
	public static String debug_hostname = null;

	/**
	 * Plain lookup in hosts; any name not listed there yields null.
	 */
	public static String getHost(String host) {
		return hosts.get(host);
	}
	
	/** Overrides the API base URL in test mode; also selects test or live storage and tel hosts */
	public static String baseUrl_override = null;
	
	/**
	 * Turns a relative storage path into a square thumbnail URL on the non-SSL storage base; a
	 * null url is passed back as null.
	 */
	public static String getThumbUrl(String url, int thumbsize) {
		if(url == null) return url;
		
		// Anything already starting with "http" is treated as absolute and returned untouched,
		// with no thumbnail segment added.
		if(url.startsWith("http")) return url;
		
		// For example, thumbsize 120 and url "/img/a.jpg" give storage base +
		// "/thumb/w/120/h/120/img/a.jpg", so url is expected to begin with a slash.
		String size = String.format("/thumb/w/%d/h/%d", thumbsize, thumbsize);
		return getStorageBaseUrl(false).concat(size).concat(url);
	}

	public static boolean isTestMode() {
		return SaitoApplication.isDebugMode();
	}
	
	/**
	 * The override is consulted only in test mode; outside it, the live host over https is always
	 * used. Every result ends in "/", so callers append bare script names.
	 */
	public final String getApiBaseUrl() {
		if(isTestMode()) {
			return baseUrl_override != null
					? baseUrl_override
					: "http://".concat(HOST_NAME_WWW_US_TEST)
									.concat("/");
		}
		return "https://".concat(HOST_NAME_WWW).concat("/");
	}

	/**
	 * Unlike the API base, these storage bases carry no trailing slash, so the appended uri must
	 * start with "/".
	 */
	public static String getStorageBaseUrl(boolean ssl) {
		if(baseUrl_override != null)
		{
			// An override takes precedence even outside test mode, and the ssl flag is then
			// ignored: an override containing "test" picks the plain-http test storage, and any
			// other override picks live https.
			return baseUrl_override.contains("test")
				? "http://test.storage.service-api.example"
				: "https://storage.service-api.example";
		}
		
		if(isTestMode()) {
			return "http://test.storage.service-api.example";
		}
		else {
			// Only in live mode without an override does the ssl flag choose the scheme.
			return ssl
					? "https://storage.service-api.example"
					: "http://storage.service-api.example";
		}
	}

	/**
	 * Follows the same override rule as getStorageBaseUrl and always ends in "/api/v1/", so method
	 * names are appended directly.
	 */
	public final String getTelBaseUrl() {
		if(baseUrl_override != null)
		{
			return baseUrl_override.contains("test")
					? "http://testtel.phone-app.example/api/v1/"
					: "https://tel.phone-app.example/api/v1/";
		}
		return ApiClient.isTestMode()
				? "http://".concat(HOST_NAME_TEL_US_TEST).concat("/api/v1/")
				: "https://".concat(HOST_NAME_TEL_US_3).concat("/api/v1/");
	}
	
	/**
	 * Returns null if either argument is null; otherwise the same connection is mutated and
	 * returned, which lets the new methods cast the result back to JsonClient.
	 */
	public final SignedHttpTask applyApiCall(SignedHttpTask connection, String method) {
		if(connection == null || method == null) return null;
		
		connection.setUrl(getApiBaseUrl().concat("ApiCall.php"));
		connection.putString("m", method);
		connection.putString("dtype", Globals.environmentCode);
		
		// app_id is added only when set, so calls made before an id exists still go out without
		// it.
		if(appId != null) connection.putString("app_id", appId);
		
		return connection;
	}

	public JsonClient newApiCall(Handler handler, String method) {
		return (JsonClient) applyApiCall(new JsonClient(handler), method);
	}

	/**
	 * Swaps in the given id for the duration of one build and restores the previous value
	 * afterwards, so later calls on this client keep their own appId.
	 */
	public JsonClient newApiCallWithAppId(Handler handler, String method, String appId) {
		String old_id = this.appId;
		this.appId = appId;
		JsonClient res = (JsonClient) applyApiCall(new JsonClient(handler), method);

		this.appId = old_id;
		return res;
	}

	/**
	 * Only the URL is set here; unlike applyApiCall, no m, dtype or app_id parameters are added.
	 */
	public JsonClient newMakeAppIdCall(Handler handler) {
		JsonClient connection = new JsonClient(handler);
		connection.setUrl(getApiBaseUrl().concat("MakeAppId.php"));

		return connection;
	}
	
	/**
	 * Storage requests always use the SSL base; a null argument yields null, as in applyApiCall.
	 */
	public final SignedHttpTask applyStorageRequest(SignedHttpTask connection, String uri) {
		if(connection == null || uri == null) return null;
		
		connection.setUrl(getStorageBaseUrl(true).concat(uri));
		
		if(appId != null) connection.putString("app_id", appId);
		
		return connection;
	}
	
	public JsonClient newStorageCall(Handler handler, String stbedName) {
		return (JsonClient) applyStorageRequest(new JsonClient(handler), "/" + stbedName);
	}
	
	/**
	 * Targets the tel API with method as the path under /api/v1/ and, when both ids are known,
	 * adds them plus a SHA-256 signature under "sig".
	 */
	public final SignedHttpTask applyTelSignature(SignedHttpTask connection, String method) {
		if(connection == null || method == null) return null;

		connection.setUrl(getTelBaseUrl().concat(method));

		// Without both ids, the request is returned with only its URL set and carries no ids or
		// signature.
		if(appId == null || userId == null) return connection;

		connection.putString("app_id", appId);
		connection.putString("user_id", userId);
		
		// SHA-256 hex digest of "appId:userId:salt"
		String base = appId + ":" + userId + ":<SIGNATURE_SALT>";
		MessageDigest md = null;
		// If the digest cannot be computed, the exception is printed and the request is still
		// returned with its ids but without sig.
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(base.getBytes("UTF-8"));
			byte[] digest = md.digest();
			StringBuilder hexstring = new StringBuilder();
			// Each byte becomes two lowercase hex digits, giving 64 characters. The mask undoes
			// sign extension: byte 0xA3 (-93) >> 4 is -6, and -6 & 0x0F is 0xA, giving "a"
			// followed by "3".
			for(byte element : digest)
			{
				hexstring.append(Integer.toHexString((element >> 4) & 0x0F));
				hexstring.append(Integer.toHexString(element & 0x0F));
			}
			connection.putString("sig", hexstring.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return connection;
	}
	
	public JsonClient newTelSignedCall(Handler handler, String method) {
		return (JsonClient) applyTelSignature(new JsonClient(handler), method);
	}


	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Unlike getThumbUrl, uri is always appended to the storage base with no check for an absolute
	 * URL.
	 */
	public JsonClient newThumbnailCall(Handler handler, String uri, int fullSize, int thumbSize) {
		JsonClient connection = new JsonClient(handler);
		
		String thumbnailParam = "";
		// The thumbnail segment is added only when it would shrink the image: fullSize 1024 with
		// thumbSize 200 adds "/thumb/w/200/h/200", while thumbSize 0 or 1024 requests the full
		// image.
		if(0 < thumbSize && thumbSize < fullSize) {
			thumbnailParam = String.format("/thumb/w/%d/h/%d", thumbSize, thumbSize);
		}
		
		connection.setUrl(getStorageBaseUrl(false).concat(thumbnailParam).concat(uri));
		
		return connection;
	}

	/**
	 * Static builders like this one return null when no client is given, so callers must check the
	 * result before sending.
	 */
	public static JsonClient buildTelPublishedUpdate(ApiClient apiClient, Handler handler, boolean telPublished) {
		if (apiClient == null) {
			return null;
		}

		JsonClient profileUpdate = apiClient.newApiCall(handler, "user_profile_update");
		profileUpdate.putString("tel_published", telPublished ? "1" : "0");
		return profileUpdate;
	}

	public static JsonClient buildDeviceTokenUpdate(ApiClient apiClient, Handler handler, String dtoken) {
		if (apiClient == null) {
			return null;
		}
		// A null or empty token is sent as "0" rather than omitted.
		String dtokenValue = (dtoken != null && dtoken.length() > 0) ? dtoken : "0";

		JsonClient updateClient = apiClient.newApiCall(handler, "update");
		updateClient.putString("dtoken", dtokenValue);
		return updateClient;
	}

	public static JsonClient buildProfileUpdate(
			ApiClient apiClient,
			Handler handler,
			String name,
			int age,
			int goodSex,
			int tag,
			String profileMessage,
			String lang,
			boolean telPublished
	) {
		if (apiClient == null) {
			return null;
		}

		// Empty or null name and message are sent as "0", the same placeholder used for the device
		// token.
		String nameValue = (name != null && name.length() > 0) ? name : "0";
		String messageValue = (profileMessage != null && profileMessage.length() > 0) ? profileMessage : "0";

		JsonClient profileUpdate = apiClient.newApiCall(handler, "user_profile_update");
		profileUpdate.putString("name", nameValue);
		profileUpdate.putString("msg", messageValue);
		profileUpdate.putInt("age", age);
		profileUpdate.putInt("gender", goodSex);

		// A negative tag leaves the field out of the request entirely.
		if (tag >= 0) {
			profileUpdate.putInt("tag", tag);
		}

		profileUpdate.putString("lang", lang);
		profileUpdate.putString("tel_published", telPublished ? "1" : "0");
		return profileUpdate;
	}

	public static JsonClient buildRegisterRequest(
			ApiClient apiClient,
			Handler handler,
			int registerVer,
			String registerLang,
			String buildDevice,
			int screenWidth,
			int screenHeight,
			float screenScale,
			String appId
	) {
		if (apiClient == null) {
			return null;
		}

		String device = (buildDevice == null) ? "unknown" : buildDevice;
		// A null appId falls back to the client's own id, and newApiCallWithAppId restores the
		// field afterwards either way.
		String requestAppId = (appId == null) ? apiClient.appId : appId;

		JsonClient registerClient = apiClient.newApiCallWithAppId(handler, "register", requestAppId);
		registerClient.putInt("ver", registerVer);
		registerClient.putString("lang", registerLang);
		registerClient.putString("dtype", Globals.environmentCode);
		registerClient.putString("device", device);
		registerClient.putInt("screen_width", screenWidth);
		registerClient.putInt("screen_height", screenHeight);
		registerClient.putFloat("screen_scale", screenScale);
		return registerClient;
	}
}
