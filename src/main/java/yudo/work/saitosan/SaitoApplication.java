package yudo.work.saitosan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.model.UserProfile;
import app.net.JsonClient;
import app.state.TelSession;
import app.util.ApiClient;
import app.util.PurchaseManager;

/**
 * The application. It holds what every screen shares for the life of the process: the API client,
 * the app id (called the device token here), the login user, the tel session, billing, the sound
 * pool, the screen metrics and the app state that screens check on resume.
 */
public class SaitoApplication extends Application {

    /**
     * Screens resuming in any state but START finish themselves; the launch screen sets START
     * again.
     */
    public enum AppState {
        START,
        RESTART,
        LOGOUT,
        QUIT
    }

    /**
     * Off by default. The start command and the tests set it together with
     * ApiClient.baseUrl_override, which only applies in this mode.
     */
    public static boolean debugMode = false;

    private static Context appContext;

    public AppState appState = AppState.START;

    /** The profile handed back by the account screen, used by the next enterApp. */
    public UserProfile pendingUser;

    private SharedPreferences prefs;
    private ApiClient apiClient;
    private TelSession telSession;
    private PurchaseManager purchaseManager;
    private SoundPool soundPool;
    /** Sample ids of the raw sounds loaded by playSoundEffect, by raw resource id. */
    private final HashMap<Integer, Integer> effectSamples = new HashMap<>();

    private String appId;
    private UserProfile loginUser;

    /** -1 until the launch screen has measured its content view. */
    private int screenWidth = -1;
    private int screenHeight = -1;
    private float screenDensity;

    /** Screens between onResume and onPause. */
    private int resumedScreens;

    private boolean launched;
    private boolean profileEditing;
    private boolean numberSearchEnabled = true;
    private boolean hasNewCall;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void logDebug(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase (analytics, crashlytics, messaging) starts with the app
        com.google.firebase.FirebaseApp.initializeApp(this);
        appContext = getApplicationContext();
        // The same preferences file the screens use.
        prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        // The app id is set later, by the launch screen once the storage permission is settled.
        apiClient = new ApiClient();
        telSession = new TelSession(apiClient, prefs);
        purchaseManager = new PurchaseManager(this, prefs);
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        screenDensity = getResources().getDisplayMetrics().density;
        registerActivityLifecycleCallbacks(foregroundCounter);
    }

    /** Screens started and not yet stopped: 0 while the app is in the background. */
    private int startedScreens;
    /** How many times the app has come to the front, 1 at launch. */
    private int foregroundCount;

    /**
     * Each time the app comes to the front, the screens hear "LB_EVENT_APP_GO_TO_FOREGROUND" with
     * the count so far (BaseActivity.foregroundReceiver); posted, so the screen that came up has
     * registered its receiver at the end of its onStart.
     */
    private final ActivityLifecycleCallbacks foregroundCounter = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedScreens++ > 0) return;
            final Intent intent = new Intent("LB_EVENT_APP_GO_TO_FOREGROUND").putExtra("foreground_count", ++foregroundCount);
            new android.os.Handler(getMainLooper()).post(() -> LocalBroadcastManager.getInstance(SaitoApplication.this).sendBroadcast(intent));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedScreens--;
        }

        @Override
        public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public ApiClient getApiClient() {
        return apiClient;
    }

    public UserProfile getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(UserProfile user) {
        loginUser = user;
    }

    /**
     * Null while no user is logged in. (Not getUserId: Context has one, returning an int.)
     */
    public String getLoginUserId() {
        return loginUser == null ? null : loginUser.id;
    }

    /**
     * The app id the server gave this install (kept by LocalAppIdStore), not the push token.
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String token) {
        appId = token;
        apiClient.setAppId(token);
    }

    /**
     * False for null and for an empty id.
     */
    public boolean hasAppId() {
        return appId != null && appId.length() > 0;
    }

    /**
     * Sends a new push token to the server; without an app id there is no account to send it for.
     */
    public void onTokenRefreshed(String token) {
        if (!hasAppId()) {
            return;
        }
        JsonClient request = ApiClient.buildDeviceTokenUpdate(apiClient, null, token);
        request.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject root) {
            }

            @Override
            public void onFailure(JSONObject root) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
            }
        });
        request.execute(false);
    }

    /**
     * Premium while the login user's subscription has not expired, as the server last reported.
     */
    public boolean isPremium() {
        return loginUser != null && loginUser.getSecondsUntilExpire() > 0;
    }

    /**
     * Takes the "subscription" object from a server answer; null clears it. Screens hear of it
     * through LB_EVENT_PREMIUM_STATUS_CHANGE.
     */
    public void setSubscription(JSONObject subscription) {
        if (loginUser == null) {
            return;
        }
        loginUser.loadSubscription(subscription);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LB_EVENT_PREMIUM_STATUS_CHANGE"));
    }

    public TelSession getTelSession() {
        return telSession;
    }

    /**
     * Asks for the current tel; with restorePurchases, also uploads purchases the store still
     * reports as owned.
     */
    public void refreshStatus(boolean restorePurchases) {
        telSession.requestTel();
        if (restorePurchases) {
            purchaseManager.restoreSavedPurchases();
        }
    }

    /**
     * Puts the app id and the login user's id into the API client, after registration.
     */
    public void saveSession() {
        apiClient.setAppId(appId);
        apiClient.setUserId(getLoginUserId());
    }

    public void markLaunched() {
        launched = true;
    }

    public void setProfileEditing(boolean editing) {
        profileEditing = editing;
    }

    public void setNumberSearchEnabled(boolean enabled) {
        numberSearchEnabled = enabled;
    }

    public void setHasNewCall(boolean hasNewCall) {
        this.hasNewCall = hasNewCall;
    }

    public void onScreenResumed() {
        resumedScreens++;
    }

    public void onScreenPaused() {
        resumedScreens--;
    }

    /**
     * True while a screen is resumed, that is while the app is in the foreground.
     */
    public boolean hasResumedScreen() {
        return resumedScreens > 0;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenDensity(float density) {
        screenDensity = density;
    }

    /**
     * The display's density factor, e.g. 2.0 on a 320 dpi screen.
     */
    public float getScreenDensity() {
        return screenDensity;
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    /**
     * Plays a sample already loaded into the pool and returns its stream id.
     */
    public int playSound(int sampleId) {
        return soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
    }

    /**
     * Plays a raw sound resource. The first call for a resource loads it and plays it once loaded,
     * returning 0; later calls play at once and return the stream id.
     */
    public int playSoundEffect(int rawId) {
        Integer sampleId = effectSamples.get(rawId);
        if (sampleId != null) {
            return playSound(sampleId);
        }
        final int loading = soundPool.load(this, rawId, 1);
        effectSamples.put(rawId, loading);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int id, int status) {
                if (effectSamples.containsValue(id) && status == 0) {
                    playSound(id);
                }
            }
        });
        return 0;
    }

    public boolean isBillingAvailable() {
        return purchaseManager.isReady();
    }

    public boolean purchaseInApp(Activity activity, String productId, Globals.ScoreCallback callback) {
        return purchaseManager.launchPurchase(activity, productId, callback);
    }

    /**
     * Buys a subscription product.
     */
    public boolean purchaseItem(Activity activity, String productId, Globals.ScoreCallback callback) {
        return purchaseManager.launchSubscription(activity, productId, callback);
    }

    public void queryProducts(ArrayList<String> productIds, Globals.ScoreCallback callback) {
        purchaseManager.queryInventory(productIds, callback);
    }

    /**
     * Null until queryProducts has found the product.
     */
    public b.c.a.a.g_2 getProductInfo(String productId) {
        return purchaseManager.findSkuDetails(productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseManager.handleActivityResult(requestCode, resultCode, data);
    }
}
