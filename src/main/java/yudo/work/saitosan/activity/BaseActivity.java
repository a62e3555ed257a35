/*
 * Base screen class for the app's activities. It holds the application, a main-thread handler, the
 * preferences and one in-flight JsonClient, and ties them to the activity lifecycle. onCreate can
 * build a generic screen from intent extras. onStart checks the login when requiresSession is set
 * and starts listening for foreground events. onResume closes the screen unless the app state is
 * START; otherwise it records the screen as current and registers the push and premium listeners,
 * which onPause unregisters while also cancelling the request. The class also routes deep links,
 * opens profiles and URLs, and shows the shared error, network and withdrawal dialogs.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import ads.g_2;

import app.ad.listener.ImobileAdListener;
import app.ads.config.AdsIds;
import app.dialog.CloudAlertDialog;
import app.log.CommonUtils;
import app.log2.Logger;
import app.model.User;
import app.net.JsonClient;
import app.util.AnalyticsHelper;
import app.util.ErrorDialogs;
import app.util.LocalAppIdStore;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONObject;

import yudo.work.receiver.FcmReceiveAll;
import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class BaseActivity extends FragmentActivity {
    /**
     * Returns the last resumed activity that is still referenced, or null. Because the reference
     * is weak, a collected activity also yields null.
     */
    public static BaseActivity getCurrent() {
        return current == null ? null : current.get();
    }

    public SaitoApplication app;
    public Handler handler;
    public SharedPreferences prefs;
    public FirebaseAnalytics analytics;
    public final String tag = getClass().getSimpleName();
    /**
     * Holds at most one request per activity. Callers such as the unlock screen check it for null
     * before starting a call, and onPause cancels it and sets it to null.
     */
    public JsonClient activeRequest;
    public LocalBroadcastManager broadcastManager;
    public FcmReceiveAll fcmReceiver;
    /**
     * Posted once to the handler at the next onResume that passes the state check, then cleared.
     */
    public Runnable pendingRunnable;
    /**
     * True only between an onResume that passes the state check and the next onPause. The
     * foreground ad callback checks it before acting.
     */
    public boolean isResumed;
    /**
     * Kept weak so that remembering the current screen does not keep a destroyed activity in
     * memory.
     */
    public static WeakReference<BaseActivity> current;

    public boolean inForeground;

    /**
     * Set to true in onCreate. Screens that can run without a login set it to false after calling
     * super.onCreate, before onStart reads it.
     */
    public boolean requiresSession;

    /**
     * Compares the application's premium status with the copy stored in preferences. It warns only
     * on a change from true to false, then stores the new value. For example, stored true and
     * current false shows the dialog and stores false, and the next event with false and false
     * shows nothing.
     */
    public BroadcastReceiver premiumReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"LB_EVENT_PREMIUM_STATUS_CHANGE".equals(action)) return;
            boolean premium = app.isPremium();
            boolean wasPremium = prefs.getBoolean("KEY_IS_PREMIUM_USER", false);
            if (!premium && wasPremium) {
                showMessageDialog(getString(R.string.update_premium_failure_title), getString(R.string.update_premium_failure_message));
            }
            prefs.edit().putBoolean("KEY_IS_PREMIUM_USER", premium).apply();
        }
    };

    // Shows a full screen ad to non-premium users when the app comes back to the foreground.
    public final BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int count = intent.getIntExtra("foreground_count", 0);
            if (!"LB_EVENT_APP_GO_TO_FOREGROUND".equals(action)) return;
            // A count of 0 or 1, which includes a missing extra, shows no ad.
            if (count <= 1) return;
            if (app.isPremium()) return;
            Activity a = BaseActivity.this;
            if (a == null || a.isFinishing()) return;
            // The launch screen never takes part in this ad flow.
            if (a instanceof LaunchActivity) return;
            inForeground = true;
            AdsIds.ImobileId id;
            // Each foreground event picks one of the two interstitial spots with even odds.
            if (new Random().nextBoolean()) {
                id = AdsIds.getImobileId("INTERSTITIAL_PROFILE");
            } else {
                id = AdsIds.getImobileId("INTERSTITIAL_REOPEN");
            }
            final AdsIds.ImobileId spotRef = id;
            g_2.t(a, id.publisherId, id.mediaId, id.spotId);
            g_2.v(id.spotId, new ImobileAdListener());
            g_2.C(id.spotId);
            // When g_2.s returns false, the listener below waits for onAdReadyCompleted. It then
            // puts a plain listener back and calls g_2.w only if this activity is still resumed,
            // not finishing and not destroyed at that moment.
            if (g_2.s(id.spotId)) {
                g_2.w(a, id.spotId);
            } else {
                g_2.v(id.spotId, new ImobileAdListener() {
                    @Override
                    public void onAdReadyCompleted() {
                        super.onAdReadyCompleted();
                        g_2.v(spotRef.spotId, new ImobileAdListener());
                        if (isResumed && !isFinishing() && !isDestroyed()) {
                            g_2.w(BaseActivity.this, spotRef.spotId);
                            Logger.log(tag, BaseActivity.this + " ImobileSdkAd.showAd " + spotRef);
                        }
                    }
                });
            }
            Logger.log(tag, "ImobileSdkAd.showAd SpotFullScreen: " + id);
        }
    };

    /**
     * Opens a plain BaseActivity whose layout and header come entirely from the extras that
     * onCreate reads.
     */
    public static Intent createIntentWithExtras(Activity fromContext, int contentID, String headerTitle, int profEditVisible) {
        return createIntentForClass(fromContext, contentID, headerTitle, profEditVisible, BaseActivity.class);
    }

    /**
     * Returns null for a null context. headerTitle is added only when set, so without it onCreate
     * leaves the header title untouched. A contentID of 0 makes onCreate skip setContentView.
     */
    public static Intent createIntentForClass(Activity fromContext, int contentID, String headerTitle, int profEditVisible, Class<?> clazz) {
        if (fromContext == null) return null;
        Intent intent = new Intent(fromContext, clazz);
        intent.putExtra("contentResID", contentID);
        if (headerTitle != null) {
            intent.putExtra("headerTitle", headerTitle);
        }
        intent.putExtra("profEditVisible", profEditVisible);
        return intent;
    }

    public void openUrlWithUserId(String link) {
        User user = app.getLoginUser();
        // Without a login user the value is empty, for example link?user_id= with nothing after
        // it.
        openUrl(link + String.format("?user_id=%s", user == null ? "" : user.id));
    }

    public void openUrl(String link) {
        // The link is URL-decoded before parsing. A failure to start a viewer, such as no app to
        // handle it, is caught and printed, and nothing else happens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(link)));
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a screen from the t query parameter and returns true only when one was started and
     * logged. A null link, an unknown t, a bonus link without code, or a missing or non-numeric id
     * for the two numeric tabs gives false. For example, t=profile with no id opens the user's own
     * profile editor, and t=profile&id=42 opens the partner profile for 42.
     */
    public boolean handleDeepLink(Uri deepLink) {
        if (deepLink == null) return false;
        Logger.log(tag, "processDeepLink :" + deepLink);
        String tabId = deepLink.getQueryParameter("t");
        if ("broadcast_view".equals(tabId)) {
            try {
                // A missing or non-numeric id is caught here and false is returned, as karaoke_room
                // does in the same case.
                int broadcastId = Integer.valueOf(deepLink.getQueryParameter("id"));
                Intent intent = LiveWatchActivity.createIntentWithShareFlag(this, broadcastId, true);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            logUrlEvent(tabId);
            return true;
        } else if ("karaoke_room".equals(tabId)) {
            try {
                int broadcastId = Integer.valueOf(deepLink.getQueryParameter("id"));
                Intent intent = KaraokeRoomActivity.createShareLinkIntent(this, broadcastId, true);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            logUrlEvent(tabId);
            return true;
        } else if ("message_view".equals(tabId)) {
            String broadcastId = deepLink.getQueryParameter("id");
            Intent intent = MessageListActivity.createIntent(this, broadcastId, false, true);
            startActivity(intent);
            logUrlEvent(tabId);
            return true;
        } else if ("message".equals(tabId)) {
            startActivity(MainActivity.createTabIntent(this, 2));
            logUrlEvent(tabId);
            return true;
        } else if ("profile".equals(tabId)) {
            String userId = deepLink.getQueryParameter("id");
            if (CommonUtils.isEmpty(userId)) {
                startActivity(ProfileEditActivity.createIntent(this));
            } else {
                startActivity(ProfilePartnerActivity.createUserIntent(this, userId));
            }
            logUrlEvent(tabId);
            return true;
        } else if ("broadcast_list".equals(tabId)) {
            startActivity(LiveListActivity.createIntent(this));
            logUrlEvent(tabId);
            return true;
        } else if ("karaoke_list".equals(tabId)) {
            startActivity(KaraokeListActivity.createIntent(this));
            logUrlEvent(tabId);
            return true;
        } else if ("shop_point".equals(tabId)) {
            startActivity(ShopInAppActivity.createIntent(this));
            logUrlEvent(tabId);
            return true;
        } else if ("bonus".equals(tabId)) {
            String code = deepLink.getQueryParameter("code");
            // A bonus link without code falls through to the final false.
            if (code != null) {
                startActivity(GetBonusActivity.createIntent(this, code));
                logUrlEvent(tabId);
                return true;
            }
        }
        return false;
    }

    public boolean handleDeepLink(String deepLink) {
        // A null or empty string returns false without parsing.
        if (CommonUtils.isEmpty(deepLink)) return false;
        return handleDeepLink(Uri.parse(deepLink));
    }

    public void openReport(int userId) {
        startActivity(ReportActivity.createProfileReportIntent(this, String.valueOf(userId)));
    }

    public void restartApp() {
        // Setting RESTART before finishing makes each activity uncovered afterwards finish in its
        // onResume, until LaunchActivity sets the state back to START.
        app.appState = SaitoApplication.AppState.RESTART;
        if (!isFinishing()) finish();
    }

    public void updateHeader(String title, int backBtnVisible, int profBtnVisible) {
        HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        if (headerFragment == null) return;
        headerFragment.setTitle(title);
        headerFragment.setBackButtonVisibility(backBtnVisible);
        // Both click listeners are reset to null, so any custom back or profile handler set
        // earlier is dropped.
        headerFragment.setBackClickListener(null);
        headerFragment.showProfileButton(profBtnVisible);
        headerFragment.setProfileClickListener(null);
    }

    public void setHeaderEditVisible(int visible) {
        HeaderFragment headerFragment = getHeaderFragment();
        if (headerFragment == null) return;
        headerFragment.setNewBadgeVisibility(visible);
    }

    public void setProgressVisibility(final int visibility) {
        // The view is looked up now, but the change is posted to the handler made in onCreate, so
        // it runs on the main thread after the current task. A layout without Progress_Center
        // makes this a no-op.
        final View pb = findViewById(R.id.Progress_Center);
        if (pb == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(visibility);
            }
        });
    }

    public void openProfile(int userId) {
        openProfile(String.valueOf(userId));
    }

    public void openProfile(String userId) {
        if (userId == null) return;
        // Ids are compared as strings, which is why the int overload converts first. The user's
        // own id opens the profile editor, and any other id opens the partner profile.
        if (userId.equals(app.getLoginUserId())) {
            startActivity(ProfileEditActivity.createIntent(this));
        } else {
            startActivity(ProfilePartnerActivity.createUserIntent(this, userId));
        }
    }

    public final void logUrlEvent(String tabId) {
        AnalyticsHelper.logEvent2(this, "URL\u30b9\u30ad\u30fc\u30e0", tabId);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Clears the app id and user in memory, the stored app id and the tel session. It then wipes
     * every entry in this preferences file, including the stored premium flag, so the next start
     * finds no saved login.
     */
    public void clearSessionData() {
        app.setAppId(null);
        app.setLoginUser(null);
        LocalAppIdStore appIdStore = new LocalAppIdStore();
        appIdStore.clearAppId(prefs);
        app.getTelSession().reset();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SaitoApplication) getApplication();
        // Created during onCreate on the main thread, so posts from setProgressVisibility and
        // pendingRunnable run on the UI thread.
        handler = new Handler();
        requiresSession = true;
        isResumed = false;
        activeRequest = null;
        prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        // Every screen starts without keep-screen-on, so a subclass that wants it must set it
        // after this call.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationManager am = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (am != null) {
            // Opening any screen removes all notifications this app has posted.
            am.cancelAll();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int resId = extras.getInt("contentResID", 0);
            // A missing or zero contentResID leaves the layout to the subclass.
            if (resId != 0) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                setContentView(resId);
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
                if (f != null) {
                    if (f instanceof HeaderFragment) {
                        HeaderFragment frag = (HeaderFragment) f;
                        String title = extras.getString("headerTitle");
                        if (title != null) {
                            frag.setTitle(title);
                        }
                        // A missing profEditVisible reads as 0 and is passed straight to
                        // showProfileButton.
                        int profEdit = extras.getInt("profEditVisible");
                        frag.showProfileButton(profEdit);
                    }
                }
            }
        }
        analytics = FirebaseAnalytics.getInstance(this);
        // The receivers are created here but registered only in onResume and onStart.
        fcmReceiver = createFcmReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        g_2.i();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared first, so an ad-ready callback that arrives while the screen is paused does
        // nothing on it.
        isResumed = false;
        g_2.E();
        // Cancels an in-flight call and frees the guard, so a new one can start after resuming.
        if (activeRequest != null) {
            activeRequest.cancel();
            activeRequest = null;
        }
        app.onScreenPaused();
        // LocalBroadcastManager ignores unregistering a receiver it does not hold, which covers an
        // onResume that returned early without registering.
        broadcastManager.unregisterReceiver(fcmReceiver);
        broadcastManager.unregisterReceiver(premiumReceiver);
        clearCurrent();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        app.onScreenResumed();
        // Any state other than START closes the activity; the launch screen resets the state.
        if (app.appState != SaitoApplication.AppState.START) {
            if (this instanceof LaunchActivity) {
                // Only LaunchActivity resets the state, and it still finishes itself on this
                // resume.
                app.appState = SaitoApplication.AppState.START;
            }
            finish();
            return;
        }
        isResumed = true;
        AnalyticsHelper.trackActivityScreen(this);
        g_2.D();
        // Recorded only after the state check, so a screen that is closing never becomes current.
        current = new WeakReference<>(this);
        IntentFilter filter = new IntentFilter("LB_EVENT_RECEIVE_PUSH_NOTIFICATION");
        broadcastManager.registerReceiver(fcmReceiver, filter);
        IntentFilter f = new IntentFilter("LB_EVENT_PREMIUM_STATUS_CHANGE");
        broadcastManager.registerReceiver(premiumReceiver, f);
        if (pendingRunnable != null) {
            // Posted rather than run inline, so it runs after onResume returns, and only once.
            handler.post(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (requiresSession) {
            // Both the id and the user object must be present, and either one missing restarts the
            // app.
            if (app.getLoginUserId() == null || app.getLoginUser() == null) {
                restartApp();
            }
        }
        IntentFilter foregroundFilter = new IntentFilter("LB_EVENT_APP_GO_TO_FOREGROUND");
        // Foreground events are received from onStart to onStop. That window is wider than the one
        // for the push and premium listeners, which runs from onResume to onPause.
        broadcastManager.registerReceiver(foregroundReceiver, foregroundFilter);
    }

    @Override
    public void onStop() {
        broadcastManager.unregisterReceiver(foregroundReceiver);
        super.onStop();
    }

    public final void clearCurrent() {
        // Clears the shared reference only while it still points here, so a newer screen that has
        // already resumed stays current.
        if (getCurrent() == this) {
            current.clear();
        }
    }

    public FirebaseAnalytics getAnalytics() {
        // Fetches the instance again if it is still null, for example when this is called before
        // onCreate has run.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    public FcmReceiveAll createFcmReceiver() {
        return new FcmReceiveAll(this, getSupportFragmentManager(), prefs);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The application sees the result first, and only results it does not consume reach
        // FragmentActivity's own handling.
        boolean consumed = app.handleActivityResult(requestCode, resultCode, data);
        if (!consumed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public CloudAlertDialog showErrorDialog(String reasonCode) {
        // APP_MAINTENANCE opens the maintenance screen and returns null instead of a dialog, so
        // callers must accept null.
        if ("APP_MAINTENANCE".equals(reasonCode)) {
            startActivity(AppMaintenanceActivity.createIntent(this));
            return null;
        }
        ErrorDialogs.ErrorInfo errorInfo = ErrorDialogs.buildErrorInfo(getResources(), reasonCode);
        // Withdrawn accounts get the two-button withdrawal dialog. Maintenance reasons get a
        // message dialog that cannot be cancelled.
        if (errorInfo.isWithdrawn) {
            return showWithdrawalDialog(errorInfo);
        } else {
            CloudAlertDialog dialog = showMessageDialog(errorInfo.title, errorInfo.message);
            if (errorInfo.isMaintenance) dialog.setCancelable(false);
            return dialog;
        }
    }

    public CloudAlertDialog showErrorDialog(JSONObject result) {
        // A null result becomes an empty reason, which goes through the same lookup as any other
        // code.
        String reasonCode = result == null ? "" : result.optString("reason");
        return showErrorDialog(reasonCode);
    }

    public CloudAlertDialog showOkDialog(String message) {
        return showDialog(null, null, message, getString(R.string.ok), null);
    }

    public CloudAlertDialog showMessageDialog(String title, String message) {
        return showDialog(null, title, message, getString(R.string.ok), null);
    }

    public CloudAlertDialog showDialog(CloudAlertDialog dialog, String title, String message, String positive, String negative) {
        // An existing dialog passed in is configured again and shown again, and null creates a new
        // one.
        if (dialog == null) dialog = new CloudAlertDialog();
        dialog = CloudAlertDialog.configure(dialog, title, message, positive, negative);
        dialog.showDialog(getSupportFragmentManager(), null);
        return dialog;
    }

    public CloudAlertDialog showNetworkErrorDialog() {
        CloudAlertDialog dialog = CloudAlertDialog.configure(null,
                getString(R.string.network_error_common_title), getString(R.string.network_error_common_message),
                getString(R.string.ok), null);
        dialog.showDialog(getSupportFragmentManager(), null);
        return dialog;
    }

    public CloudAlertDialog showWithdrawalDialog(ErrorDialogs.ErrorInfo errorInfo) {
        // Listeners are attached to the returned instance after it is shown. Cancelling is
        // blocked, so one of the two buttons has to be chosen.
        CloudAlertDialog dialog = showDialog(null, null, errorInfo.message,
                getString(R.string.withdrawal_contact), getString(R.string.withdrawal_clear_data));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrlWithUserId("http://news.service.example/inquiry/");
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Session data is wiped before the restart, so the next start finds no stored app
                // id or user.
                clearSessionData();
                restartApp();
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    public HeaderFragment getHeaderFragment() {
        return (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
    }

    public void logout() {
        // Only the in-memory app id is cleared here, unlike clearSessionData. LOGOUT is not START,
        // so each activity finishes in its next onResume.
        app.setAppId(null);
        app.appState = SaitoApplication.AppState.LOGOUT;
        if (!isFinishing()) finish();
    }
}
