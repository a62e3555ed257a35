/*
 * Runs first-launch registration through a chain of server calls, each started from the previous
 * call's success callback. startRegistration stores the entered profile and, if no app id exists
 * yet, requests one, saves it, and calls registerApp after 300 ms. registerApp waits until the
 * screen size is known, then registers the device. On success it saves the returned profile and
 * session, and makeRegistration sends the pending profile update if one is needed. Next the friend
 * and block lists are loaded, and openNextActivity either handles a deep link or opens the main
 * screen. pendingRequest holds the single call in flight, and each callback clears it.
 */
package app.fragment.live;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;
import app.model.UserProfile;
import app.net.JsonClient;
import app.util.ApiClient;
import app.util.CrashReporter;
import app.util.LocalAppIdStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.activity.MainActivity;

/**
 * Registration flow: app_id → register → next activity.
 */
public class RegistrationFragment extends UserActionFragment {

    public UserProfile appInfo;

    public void registerApp(String appId) {
        // A negative screen width makes it retry every 500 ms until the width is zero or more,
        // because the request sends the screen size.
        if (app.getScreenWidth() < 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerApp(appId);
                }
            }, 500L);
            return;
        }

        pendingRequest = ApiClient.buildRegisterRequest(
                app.getApiClient(),
                handler,
                app.getVersionCode(),
                app.getLanguage(),
                Build.MODEL,
                app.getScreenWidth(),
                app.getScreenHeight(),
                app.getScreenDensity(),
                appId);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                pendingRequest = null;
                showNetworkErrorDialog(null);
                CrashReporter.recordException2(new Exception("apiCallRegist onFailed()"));
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                // pendingRequest is already null here, so the guard in makeRegistration lets it
                // continue.
                saveUserProfile(json);
                app.saveSession();
                makeRegistration();
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                createDialogFromJson(json);
                CrashReporter.recordException2(new Exception("apiCallRegist onFailed(JSONObject): pJsonSrc: " + json));
            }
        });
        pendingRequest.execute(false);
    }

    public final void fetchRelativeUsersNow() {
        pendingRequest = app.getApiClient().newApiCall(handler, "get_relative_users");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                pendingRequest = null;
                onFriendsLoadFailed();
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                // Results that arrive after the fragment is detached are dropped without opening
                // any screen.
                if (!isAdded()) {
                    return;
                }
                // The friend array goes to loadFriendIds and the block array to loadBlockedIds.
                // optJSONArray yields null for a missing key.
                JSONArray friend = json.optJSONArray("friend");
                app.getLoginUser().loadFriendIds(friend);
                JSONArray block = json.optJSONArray("block");
                app.getLoginUser().loadBlockedIds(block);
                openNextActivity();
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                createDialogFromJson(json);
            }
        });
        // One call asks for both the friend and block lists.
        pendingRequest.putString("column", "friend,block");
        pendingRequest.execute(false);
    }

    public void startRegistration(UserProfile profile) {
        appInfo = profile;
        // An existing app id skips the creation call and registers right away.
        if (app.hasAppId()) {
            registerApp(app.getAppId());
            return;
        }

        pendingRequest = app.getApiClient().newMakeAppIdCall(handler);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                pendingRequest = null;
                showNetworkErrorDialog(null);
                CrashReporter.recordException2(new Exception("makeAppID onFailed()"));
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                final String appId = json.optString("app_id");
                app.setAppId(appId);
                // The new id counts only if hasAppId accepts it after setAppId. Otherwise
                // onAppIdInvalid runs and reportNextError is turned off.
                if (app.hasAppId()) {
                    saveAppId(appId);
                    // The id is saved to preferences before registration is scheduled 300 ms
                    // later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerApp(appId);
                        }
                    }, 300L);
                } else {
                    onAppIdInvalid();
                    Globals.reportNextError = false;
                    CrashReporter.recordException2(new Exception("makeAppID incorrect: " + json.toString()));
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                createDialogFromJson(json);
                CrashReporter.recordException2(new Exception("makeAppID onFailed(JSONObject): " + json.toString()));
            }
        });
        pendingRequest.execute(false);
    }

    public void clearAppInfo() {
        appInfo = null;
    }

    public void saveAppId(String appId) {
        new LocalAppIdStore().saveAppId(prefs, appId);
    }

    public void onFriendsLoadFailed() {
        // Throws NullPointerException unless a subclass overrides it.
        throw null;
    }

    public void onAppIdInvalid() {
        // Throws NullPointerException unless a subclass overrides it.
        throw null;
    }

    public void openNextActivity() {
        app.markLaunched();
        Intent launchingIntent = getActivity().getIntent();
        // With no launching intent there is no deep link to check, so the main screen opens.
        if (launchingIntent == null) {
            startActivity(MainActivity.createIntent(getActivity()));
            return;
        }

        Logger.debug(tag, "startNextActivity: " + AndroidUtils.describeIntent(launchingIntent));
        // The flag marks an intent whose deep link was already handled, so returning to it opens
        // the main screen instead of replaying the link.
        if (launchingIntent.getBooleanExtra("saito_deeplink_processed", false)) {
            startActivity(MainActivity.createIntent(getActivity()));
        } else if (handleDeepLink(launchingIntent)) {
            // A handled deep link clears the intent data and sets the flag, and starts no activity
            // here.
            launchingIntent.setData(null);
            launchingIntent.putExtra("saito_deeplink_processed", true);
        } else {
            startActivity(MainActivity.createIntent(getActivity()));
        }
    }

    public final void makeRegistration() {
        if (pendingRequest != null) {
            return;
        }
        // The profile update is skipped when no entered profile is pending or it already carries
        // an app id. The flow then goes straight to the friend and block lists.
        if (appInfo == null
                || CommonUtils.isNotEmpty(appInfo.appId)) {
            fetchRelativeUsersNow();
            return;
        }

        setProgressVisibility(View.VISIBLE);
        pendingRequest = ApiClient.buildProfileUpdate(
                app.getApiClient(),
                handler,
                appInfo.name,
                appInfo.age,
                appInfo.gender,
                appInfo.tag,
                appInfo.message,
                app.getLanguage(),
                app.getTelSession().isPublicMe());
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                try {
                    SafeJsonObject data = SafeJsonObject.fromJsonObject(json.getJSONObject("data"));
                    UserProfile updated = new UserProfile(data, app.getLoginUserId());
                    app.setLoginUser(updated);
                    // Clearing the entered profile makes any later makeRegistration call go
                    // straight to the list fetch.
                    appInfo = null;
                    fetchRelativeUsersNow();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * The user id here comes from the data object itself, while makeRegistration uses
     * app.getLoginUserId(). Only the exact string "1" marks the phone number as published.
     */
    public final void saveUserProfile(JSONObject json) {
        SafeJsonObject jsonObjDat = SafeJsonObject.fromJsonObject(json.optJSONObject("data"));
        UserProfile userProfile = new UserProfile(jsonObjDat, jsonObjDat.optString("user_id"));
        app.setLoginUser(userProfile);

        String telPublished = jsonObjDat.optString("tel_published");
        boolean visible = telPublished.equals("1");
        app.getTelSession().setPublicMe(visible);
    }
}
