/*
 * Builds a settings screen of SettingItemView rows, each a title plus a set of buttons, and keeps
 * them in step with SharedPreferences and the server. On start every row is drawn from prefs, then
 * one "user_settings" call refreshes and re-saves the server-side values. Local rows (auto call,
 * simple top popup, screenshot) only write prefs. Server rows update the view at once, send a
 * request, then save on success or flip the view back on failure. All server calls share the
 * single pendingRequest field, so at most one runs at a time, and each callback path clears it.
 * The stored call-button scope decides whether the public-tel and search rows are enabled.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ad.listener.BoolCallback;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.SettingItemView;

public class SettingFragment extends UserActionFragment {

    /**
     * Row views found in onCreateView. Every update and save method writes to them, so none of
     * those may run before onCreateView has returned.
     */
    private SettingItemView pushTelView;
    private SettingItemView pushWatchView;
    private SettingItemView pushFriendView;
    private SettingItemView autoCallView;
    private SettingItemView screenshotView;
    private SettingItemView simpleTopPopupView;
    private SettingItemView buttonMessageView;
    private SettingItemView buttonAddFriendView;
    private SettingItemView buttonTelView;
    private SettingItemView publicTelView;
    private SettingItemView searchUserIdView;

    /**
     * Loads every server-side setting in one call and stores each one through the matching save
     * method. If another request is already pending, it returns at once, so the startup refresh is
     * skipped rather than queued.
     */
    private void fetchUserSettings() {
        if (pendingRequest != null) return;
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "user_settings");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
            }

            @Override
            public void onError() {
                // A transport error takes the same cleanup path as a failure, only without a JSON
                // body.
                this.onFailure(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // The request is cleared first so the save methods and any tap made after this
                // callback are not blocked by the busy check.
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                JSONObject data = json.optJSONObject("data");
                savePushTel(data.optBoolean("tel_push", true));
                savePushWatch(data.optBoolean("watch_push", true));
                savePushFriend(data.optBoolean("friend_push", true));
                // Missing push and search flags default to on, and a missing tel flag defaults to
                // private. These saves run before the call scope below is saved, so their views are
                // drawn again once that scope is stored.
                savePublicTel(data.optBoolean("tel_publish", false));
                saveSearchByUserId(data.optBoolean("user_id_search", true));
                // Server scope 0 is "hide" (button 1), 2 is "friends" (button 2), anything else is "show" (button 0)
                int buttonScope = data.optInt("message_scope", 1);
                if (buttonScope == 0) {
                    buttonScope = 1;
                } else if (buttonScope == 2) {
                    buttonScope = 2;
                } else {
                    buttonScope = 0;
                }
                // The stored value is the button index, not the server value, because
                // onActivityCreated passes stored values straight to updateButtonDisplayView.
                saveButtonScope(buttonMessageView, R.string.setting_button_display_message, buttonScope, "KEY_SETTING_BUTTON_MESSAGE");
                buttonScope = data.optInt("friend_request_scope", 1);
                if (buttonScope == 0) {
                    buttonScope = 1;
                } else if (buttonScope == 2) {
                    buttonScope = 2;
                } else {
                    buttonScope = 0;
                }
                saveButtonScope(buttonAddFriendView, R.string.setting_button_display_add_friend, buttonScope, "KEY_SETTING_BUTTON_FRIEND");
                buttonScope = data.optInt("phone_scope", 1);
                if (buttonScope == 0) {
                    buttonScope = 1;
                } else if (buttonScope == 2) {
                    buttonScope = 2;
                } else {
                    buttonScope = 0;
                }
                // The call scope is stored last, and the two redraws below read it from prefs to
                // decide whether their rows are enabled.
                saveButtonScope(buttonTelView, R.string.setting_button_display_telcall, buttonScope, "KEY_SETTING_BUTTON_CALL");
                // These calls only redraw. The values were already written to prefs above.
                updatePublicTelView(data.optBoolean("tel_publish", false));
                updateSearchUserIdView(data.optBoolean("user_id_search", true));
            }

            @Override
            public void onCancel() {
                // A cancelled fetch leaves every row at the values drawn from prefs.
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * Writes the button index (0 show, 1 hide, 2 friends) under the given key and then redraws the
     * row, so prefs and view always agree after a confirmed change.
     */
    private void saveButtonScope(SettingItemView itemView, int hintResId, int buttonIndex, String keyName) {
        prefs.edit().putInt(keyName, buttonIndex).apply();
        updateButtonDisplayView(itemView, hintResId, buttonIndex);
    }

    /**
     * Also copies the flag onto the logged-in user object, so code that reads that object sees the
     * same value as prefs.
     */
    private void savePublicTel(boolean publicTel) {
        prefs.edit().putBoolean("KEY_SETTING_PUBLIC_TEL", publicTel).apply();
        app.getLoginUser().telPublished = publicTel;
        updatePublicTelView(publicTel);
    }

    private void savePushFriend(boolean pushFriend) {
        prefs.edit().putBoolean("KEY_SETTING_PUSH_FRIEND", pushFriend).apply();
        updatePushFriendView(pushFriend);
    }

    private void savePushTel(boolean pushTel) {
        prefs.edit().putBoolean("KEY_SETTING_PUSH_TEL", pushTel).apply();
        updatePushTelView(pushTel);
    }

    private void savePushWatch(boolean pushWatch) {
        prefs.edit().putBoolean("KEY_SETTING_PUSH_WATCH", pushWatch).apply();
        updatePushWatchView(pushWatch);
    }

    private void saveSearchByUserId(boolean byUserId) {
        prefs.edit().putBoolean("KEY_SETTING_SEARCH_BY_USERID", byUserId).apply();
        updateSearchUserIdView(byUserId);
    }

    /**
     * Gives a row the three scope buttons. The tapped index goes straight to changeButtonScope,
     * and settingId tells update_user_settings which setting to change: 2 for the message row and
     * 3 for the call row.
     */
    private void setupButtonDisplayItem(final SettingItemView itemView, final int hintResId, final String keyName,
                                        final int settingId, final BoolCallback callback) {
        itemView.setButtons(new int[]{
                        R.string.setting_scope_show,
                        R.string.setting_scope_hide,
                        R.string.setting_scope_friend
                },
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        changeButtonScope(itemView, hintResId, keyName, settingId, index, callback);
                    }
                });
    }

    /**
     * Stored only in prefs. No request is made, so this works even while a server request is
     * pending.
     */
    private void saveAutoCall(boolean autoCall) {
        prefs.edit().putBoolean("KEY_SETTING_AUTOCALL", autoCall).apply();
        updateAutoCallView(autoCall);
    }

    /**
     * Button 0 is "on", matching the button order set up in onCreateView.
     */
    private void updateAutoCallView(boolean autoCall) {
        autoCallView.setTitle(String.format(
                getString(R.string.setting_autocall),
                autoCall ? getString(R.string.on) : getString(R.string.off)
        ));
        autoCallView.selectButton(autoCall ? 0 : 1);
    }

    /**
     * Shows the new scope at once, sends it, and then either saves it or restores the previous
     * selection. A tap made while a request is pending is dropped with no callback. For example,
     * tapping "hide" (index 1) on the message row sends setting_id 2 with setting_value 0.
     */
    private void changeButtonScope(final SettingItemView itemView, final int hintResId, final String keyName,
                                   final int settingId, final int value, final BoolCallback callback) {
        if (pendingRequest != null) {
            return;
        }
        // Read before the redraw on the next line, because that redraw changes the selected
        // button.
        final int curValue = itemView.getSelectedButton();
        updateButtonDisplayView(itemView, hintResId, value);
        // Button 0 ("show") is sent as 1, button 1 ("hide") as 0, anything else as 2
        int userValue = value == 0 ? 1 : (value == 1 ? 0 : 2);
        sendUserSettingsUpdate(settingId, userValue, new BoolCallback() {
            @Override
            public void onResult(boolean b) {
                // On success the index is saved to prefs. On failure only the view is restored, so
                // prefs keep the last confirmed value.
                if (b) {
                    saveButtonScope(itemView, hintResId, value, keyName);
                } else {
                    updateButtonDisplayView(itemView, hintResId, curValue);
                }
                // The outer callback runs on both outcomes. The call row uses it to redraw the
                // rows that depend on its scope.
                if (callback != null) {
                    callback.onResult(b);
                }
            }
        });
    }

    /**
     * Turns a button index into the title text and selection. Index 2 uses a separate friends
     * wording instead of the button label. Any value outside 0 to 2 gives an empty label but is
     * still passed to selectButton.
     */
    private void updateButtonDisplayView(SettingItemView itemView, int hintResId, int value) {
        String text;
        switch (value) {
            case 2:
                text = getString(R.string.setting_button_display_scope_friend);
                break;
            case 1:
                text = getString(R.string.setting_scope_hide);
                break;
            case 0:
                text = getString(R.string.setting_scope_show);
                break;
            default:
                text = "";
                break;
        }
        itemView.setTitle(String.format(getString(hintResId), text));
        itemView.selectButton(value);
    }

    /**
     * Sends tel_published as "1" or "0" to user_profile_update after showing the requested state.
     * On failure the row is set to the opposite of the request, which is the state it had before,
     * since the row has only two states.
     */
    private void requestPublicTel(final boolean publicTel) {
        if (pendingRequest != null) return;
        final boolean iniPublicTel = publicTel;
        updatePublicTelView(publicTel);
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "user_profile_update");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

            // Tells the user the number is now public. It is only reached after the server has
            // confirmed a switch to public.
            private void showPublicTelNotice() {
                CloudAlertDialog.configure(new CloudAlertDialog(), getString(R.string.notice_from_saitosan),
                        getString(R.string.tel_public_on),
                        getString(R.string.ok),
                        null).showDialog(getFragmentManager(), null);
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                updatePublicTelView(!iniPublicTel);
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
            }

            @Override
            public void onError() {
                this.onFailure(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // The confirmed value is saved to prefs and to the user object only here, never
                // before the response arrives.
                savePublicTel(publicTel);
                if (publicTel) {
                    // Posted through the handler, so the dialog is shown in a later pass of the
                    // message loop and not inside the callback.
                    handler.post(() -> showPublicTelNotice());
                }
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }
        });
        pendingRequest.putString("tel_published", publicTel ? "1" : "0");
        pendingRequest.execute(false);
    }

    /**
     * The row is enabled only while the stored call-button scope is 0 ("show"). If nothing is
     * stored yet, that also reads as 0. For example, a call scope of 2 (friends) greys this row
     * out.
     */
    private void updatePublicTelView(boolean publicTel) {
        publicTelView.setTitle(String.format(getString(R.string.setting_public_tel),
                publicTel ? getString(R.string.setting_scope_public) : getString(R.string.setting_scope_private)));
        publicTelView.selectButton(publicTel ? 0 : 1);
        final int buttonTelScope = prefs.getInt("KEY_SETTING_BUTTON_CALL", 0);
        publicTelView.setEnableGroup(buttonTelScope == 0);
    }

    /**
     * Picks the on or off endpoint from the target state, shows that state, and saves it once the
     * server confirms.
     */
    private void requestPushFriend(final boolean pushFriend) {
        final String url;
        url = pushFriend ? "friend_push_on" : "friend_push_off";
        if (pendingRequest != null) return;
        final boolean iniPushFriend = pushFriend;
        updatePushFriendView(pushFriend);
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, url);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject json) {
                String reason = null;
                if (json != null) {
                    reason = json.optString("reason");
                }
                // A reply of ALREADY_ON when turning on, or ALREADY_OFF when turning off, means
                // the server already holds the wanted state, so it is handled as success.
                // onSuccess here ignores its argument, so passing null is fine.
                if (iniPushFriend && "ALREADY_ON".equals(reason)) {
                    this.onSuccess(null);
                } else if (!iniPushFriend && "ALREADY_OFF".equals(reason)) {
                    this.onSuccess(null);
                } else {
                    pendingRequest = null;
                    updatePushFriendView(!iniPushFriend);
                    setProgressVisibility(View.GONE);
                    // The reason is null after a transport error, and it is an empty string when
                    // the JSON has no reason field, because optString returns "" for a missing
                    // key.
                    createReasonDialog(reason);
                }
            }

            @Override
            public void onError() {
                this.onFailure(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                savePushFriend(pushFriend);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }
        });
        pendingRequest.execute(false);
    }

    private void updatePushFriendView(boolean pushFriend) {
        pushFriendView.setTitle(String.format(getString(R.string.setting_push_friend),
                pushFriend ? getString(R.string.setting_will_do) : getString(R.string.setting_dont_do)));
        pushFriendView.selectButton(pushFriend ? 0 : 1);
    }

    /**
     * Same flow as requestPushFriend, using the tel_push endpoints and the tel push row.
     */
    private void requestPushTel(final boolean pushTel) {
        final String url;
        url = pushTel ? "tel_push_on" : "tel_push_off";
        if (pendingRequest != null) return;
        final boolean iniPushTel = pushTel;
        updatePushTelView(pushTel);
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, url);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject json) {
                String reason = null;
                if (json != null) {
                    reason = json.optString("reason");
                }
                if (iniPushTel && "ALREADY_ON".equals(reason)) {
                    this.onSuccess(null);
                } else if (!iniPushTel && "ALREADY_OFF".equals(reason)) {
                    this.onSuccess(null);
                } else {
                    pendingRequest = null;
                    updatePushTelView(!iniPushTel);
                    setProgressVisibility(View.GONE);
                    createReasonDialog(reason);
                }
            }

            @Override
            public void onError() {
                this.onFailure(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                savePushTel(pushTel);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }
        });
        pendingRequest.execute(false);
    }

    private void updatePushTelView(boolean pushTel) {
        pushTelView.setTitle(String.format(getString(R.string.setting_push_tel),
                pushTel ? getString(R.string.setting_will_do) : getString(R.string.setting_dont_do)));
        pushTelView.selectButton(pushTel ? 0 : 1);
    }

    /**
     * Same flow again, using the watch_broadcast_push endpoints and the watch push row.
     */
    private void requestPushWatch(final boolean pushWatch) {
        final String url;
        url = pushWatch ? "watch_broadcast_push_on" : "watch_broadcast_push_off";
        if (pendingRequest != null) return;
        final boolean iniPushWatch = pushWatch;
        updatePushWatchView(pushWatch);
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, url);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject json) {
                String reason = null;
                if (json != null) {
                    reason = json.optString("reason");
                }
                if (iniPushWatch && "ALREADY_ON".equals(reason)) {
                    this.onSuccess(null);
                } else if (!iniPushWatch && "ALREADY_OFF".equals(reason)) {
                    this.onSuccess(null);
                } else {
                    pendingRequest = null;
                    updatePushWatchView(!iniPushWatch);
                    setProgressVisibility(View.GONE);
                    createReasonDialog(reason);
                }
            }

            @Override
            public void onError() {
                this.onFailure(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                savePushWatch(pushWatch);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }
        });
        pendingRequest.execute(false);
    }

    private void updatePushWatchView(boolean pushWatch) {
        pushWatchView.setTitle(String.format(getString(R.string.setting_push_watch),
                pushWatch ? getString(R.string.setting_will_do) : getString(R.string.setting_dont_do)));
        pushWatchView.selectButton(pushWatch ? 0 : 1);
    }

    /**
     * Stored only in prefs, with no server call. Button 0 means allowed.
     */
    private void saveScreenshot(boolean screenshot) {
        prefs.edit().putBoolean("KEY_SETTING_SCREENSHOT", screenshot).apply();
        updateScreenshotView(screenshot);
    }

    private void updateScreenshotView(boolean screenshot) {
        screenshotView.setTitle(String.format(getString(R.string.setting_screenshot),
                screenshot ? getString(R.string.setting_allow) : getString(R.string.setting_disallow)));
        screenshotView.selectButton(screenshot ? 0 : 1);
    }

    /**
     * Sends setting id 1 with value 1 or 0. sendUserSettingsUpdate shows and hides the progress
     * indicator. On failure the row flips back to the opposite of the request.
     */
    private void requestSearchByUserId(final boolean param) {
        if (pendingRequest != null) return;
        final boolean iniParam = param;
        updateSearchUserIdView(param);
        sendUserSettingsUpdate(1, param ? 1 : 0, new BoolCallback() {
            @Override
            public void onResult(boolean b) {
                if (b) {
                    saveSearchByUserId(param);
                } else {
                    updateSearchUserIdView(!iniParam);
                }
            }
        });
    }

    /**
     * Shares the public-tel gating: the row is enabled only while the stored call-button scope is
     * 0.
     */
    private void updateSearchUserIdView(boolean param) {
        searchUserIdView.setTitle(String.format(getString(R.string.setting_search_by_userid),
                param ? getString(R.string.setting_scope_public) : getString(R.string.setting_scope_private)));
        searchUserIdView.selectButton(param ? 0 : 1);
        final int buttonTelScope = prefs.getInt("KEY_SETTING_BUTTON_CALL", 0);
        searchUserIdView.setEnableGroup(buttonTelScope == 0);
    }

    /**
     * Stored only in prefs. No request is made.
     */
    private void saveSimpleTopPopup(boolean param) {
        prefs.edit().putBoolean("KEY_SETTING_SIMPLE_TOP_POPUP", param).apply();
        updateSimpleTopPopupView(param);
    }

    private void updateSimpleTopPopupView(boolean param) {
        simpleTopPopupView.setTitle(String.format(getString(R.string.setting_simple_top_popup),
                param ? getString(R.string.setting_will_do) : getString(R.string.setting_dont_do)));
        simpleTopPopupView.selectButton(param ? 0 : 1);
    }

    /**
     * Shared path for update_user_settings, reporting success or failure through the callback. If
     * a request is already pending, it reports false at once, so callers restore their previous
     * view.
     */
    private void sendUserSettingsUpdate(final int settingId, final int value, final BoolCallback callback) {
        if (pendingRequest != null) {
            callback.onResult(false);
            return;
        }
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "update_user_settings");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
                callback.onResult(false);
            }

            @Override
            public void onError() {
                onFailure(null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                // Once the fragment is detached, it returns before touching views. In that case
                // the callback is never called.
                if (!isAdded()) return;
                setProgressVisibility(View.GONE);
                // The caller's callback runs before any values echoed in data are applied below.
                callback.onResult(true);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    // has() is checked so that a key missing from the response does not overwrite
                    // prefs with a default value.
                    if (data.has("tel_publish")) {
                        savePublicTel(data.optBoolean("tel_publish", false));
                    }
                    if (data.has("user_id_search")) {
                        saveSearchByUserId(data.optBoolean("user_id_search", true));
                    }
                }
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }
        });
        pendingRequest.putInt("setting_id", settingId);
        pendingRequest.putInt("setting_value", value);
        pendingRequest.execute(false);
    }

    /**
     * Draws every row from prefs first so the last known values appear at once, then starts the
     * server refresh, which overwrites them when it returns.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updatePushTelView(prefs.getBoolean("KEY_SETTING_PUSH_TEL", false));
        updatePushWatchView(prefs.getBoolean("KEY_SETTING_PUSH_WATCH", false));
        updatePushFriendView(prefs.getBoolean("KEY_SETTING_PUSH_FRIEND", false));
        updateAutoCallView(prefs.getBoolean("KEY_SETTING_AUTOCALL", false));
        updateSimpleTopPopupView(prefs.getBoolean("KEY_SETTING_SIMPLE_TOP_POPUP", false));
        updateScreenshotView(prefs.getBoolean("KEY_SETTING_SCREENSHOT", false));
        int value = prefs.getInt("KEY_SETTING_BUTTON_MESSAGE", 0);
        updateButtonDisplayView(buttonMessageView, R.string.setting_button_display_message, value);
        value = prefs.getInt("KEY_SETTING_BUTTON_FRIEND", 0);
        updateButtonDisplayView(buttonAddFriendView, R.string.setting_button_display_add_friend, value);
        value = prefs.getInt("KEY_SETTING_BUTTON_CALL", 0);
        updateButtonDisplayView(buttonTelView, R.string.setting_button_display_telcall, value);
        updatePublicTelView(prefs.getBoolean("KEY_SETTING_PUBLIC_TEL", false));
        updateSearchUserIdView(prefs.getBoolean("KEY_SETTING_SEARCH_BY_USERID", false));
        fetchUserSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        pushTelView = (SettingItemView) view.findViewById(R.id.View_Setting_Push_Tel);
        pushTelView.setHint(R.string.setting_push_tel_hint);
        pushTelView.setButtons(new int[]{R.string.setting_will_do, R.string.setting_dont_do},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        requestPushTel(index == 0);
                    }
                });
        pushWatchView = (SettingItemView) view.findViewById(R.id.View_Setting_Push_Watch);
        pushWatchView.setHint(R.string.setting_push_watch_hint);
        pushWatchView.setButtons(new int[]{R.string.setting_will_do, R.string.setting_dont_do},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        requestPushWatch(index == 0);
                    }
                });
        pushFriendView = (SettingItemView) view.findViewById(R.id.View_Setting_Push_Friend);
        pushFriendView.setHint(R.string.setting_push_friend_hint);
        pushFriendView.setButtons(new int[]{R.string.setting_will_do, R.string.setting_dont_do},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        requestPushFriend(index == 0);
                    }
                });
        simpleTopPopupView = (SettingItemView) view.findViewById(R.id.View_Setting_SimpleTop_Popup);
        simpleTopPopupView.setHint(R.string.setting_simple_top_popup_hint);
        simpleTopPopupView.setButtons(new int[]{R.string.setting_will_do, R.string.setting_dont_do},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        saveSimpleTopPopup(index == 0);
                    }
                });
        screenshotView = (SettingItemView) view.findViewById(R.id.View_Setting_Screenshot);
        screenshotView.setHint(R.string.setting_screenshot_hint);
        screenshotView.setButtons(new int[]{R.string.setting_will_do, R.string.setting_dont_do},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        saveScreenshot(index == 0);
                    }
                });
        autoCallView = (SettingItemView) view.findViewById(R.id.View_Setting_AutoCall);
        autoCallView.setHint(R.string.setting_autocall_hint);
        autoCallView.setButtons(new int[]{R.string.on, R.string.off},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        saveAutoCall(index == 0);
                    }
                });
        buttonMessageView = (SettingItemView) view.findViewById(R.id.View_Setting_ButtonDisplay_Message);
        buttonMessageView.setHint(R.string.setting_button_display_message_hint);
        // The message row uses the shared three-button setup with setting id 2 and no follow-up
        // callback.
        setupButtonDisplayItem(buttonMessageView, R.string.setting_button_display_message,
                "KEY_SETTING_BUTTON_MESSAGE", 2, null);
        buttonAddFriendView = (SettingItemView) view.findViewById(R.id.View_Setting_ButtonDisplay_AddFriend);
        buttonAddFriendView.setHint(R.string.setting_button_display_add_friend_hint);
        // The add-friend row has only show and hide buttons and sends setting id 4 through
        // changeButtonScope directly.
        buttonAddFriendView.setButtons(new int[]{R.string.setting_scope_show, R.string.setting_scope_hide},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        changeButtonScope(buttonAddFriendView, R.string.setting_button_display_add_friend,
                                "KEY_SETTING_BUTTON_FRIEND", 4, index, null);
                    }
                });
        buttonTelView = (SettingItemView) view.findViewById(R.id.View_Setting_ButtonDisplay_Tel);
        buttonTelView.setHint(R.string.setting_button_display_telcall_hint);
        setupButtonDisplayItem(buttonTelView, R.string.setting_button_display_telcall,
                "KEY_SETTING_BUTTON_CALL", 3, new BoolCallback() {
                    @Override
                    public void onResult(boolean b) {
                        updatePublicTelView(prefs.getBoolean("KEY_SETTING_PUBLIC_TEL", false));
                        updateSearchUserIdView(prefs.getBoolean("KEY_SETTING_SEARCH_BY_USERID", false));
                    }
                });
        publicTelView = (SettingItemView) view.findViewById(R.id.View_Setting_PublicTel);
        publicTelView.setHint(R.string.setting_public_tel_hint);
        // Index 0 asks for public and index 1 for private. Each tap goes through requestPublicTel,
        // which is ignored while another request is pending.
        publicTelView.setButtons(new int[]{R.string.setting_scope_public, R.string.setting_scope_private},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        requestPublicTel(index == 0);
                    }
                });
        searchUserIdView = (SettingItemView) view.findViewById(R.id.View_Setting_Search_UserId);
        searchUserIdView.setHint(R.string.setting_public_tel_hint);
        // Index 0 turns search by user id on. The change goes to the server as setting id 1.
        searchUserIdView.setButtons(new int[]{R.string.setting_scope_public, R.string.setting_scope_private},
                new SettingItemView.ButtonListener() {
                    @Override
                    public void onButtonClick(int index) {
                        requestSearchByUserId(index == 0);
                    }
                });
        return view;
    }
}
