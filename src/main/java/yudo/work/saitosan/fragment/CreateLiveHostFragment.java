/*
 * Lets a signed-in user set up and start a live broadcast. The settings cover push and join-notice
 * toggles and genre tags, plus video quality and public scope for premium rooms; they are held in
 * liveSetting and selectedTags and persisted to prefs. Room creation runs as a chain: a start
 * button sets liveSetting.liveType, a confirm dialog calls createLiveRoom, and that emits
 * room_start_create over the socket. handleCreateRoomResponse then either asks for points through
 * PointUseDialog or goes straight to emitFinishRoom, whose room_finish_create reply becomes a
 * RoomTicket that launches LiveHostActivity. Requests share the inherited pendingRequest field and
 * the progress indicator, and onResume reconnects the socket through fetchUserSettings and
 * refreshes premium state through check_subscription.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.live.SessionMaker;
import app.live.SocketManager;
import app.net.JsonClient.JsonCallback;
import app.dialog.CloudAlertDialog;
import app.dialog.GenreSelectDialog;
import app.dialog.LiveStartConfirmDialog;
import app.dialog.MessageDialog3;
import app.dialog.PointUseDialog;
import app.fragment.live.UserActionFragment;
import app.ad.listener.Callback;
import app.ad.listener.CompleteListener;
import app.model.LiveSettings;
import app.model.PriorityLevel;
import app.model.RoomTicket;
import app.model.RoomType2;
import app.model.UserProfile;
import app.model.Visibility;
import app.util.ApiRequests;
import app.util.IconCache;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Iterator;

import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.LiveHostActivity;
import yudo.work.saitosan.activity.ShopInAppActivity;
import yudo.work.saitosan.activity.TextDetailActivity;
import yudo.work.saitosan.adapter.TextListAdapter;
import yudo.work.saitosan.view.BroadcastTagsView;

public class CreateLiveHostFragment extends UserActionFragment implements PointUseDialog.PointUseListener {
    /**
     * Set when the user picks a value in one of the three push dialogs; only updatePushSettingUi
     * reads it, to choose between the "changed" and "history" status text.
     */
    public boolean settingChanged;
    /**
     * Labels for the push dialogs and buttons, built in onCreateView. Index 0 means the option is
     * on and index 1 means it is off, which matches toPushOptionIndex and the which == 0 tests in
     * the selection handlers.
     */
    public String[] pushOptions;
    /**
     * Room settings loaded from prefs in onCreateView, edited by the dialogs and start buttons,
     * and written back by saveLiveSettings just before a room is requested.
     */
    public LiveSettings liveSetting;
    public LinearLayout contentLayout;
    public FrameLayout pushSettingLayout;
    public LinearLayout pushItemsLayout;
    public TextView pushStatusText;
    public Button pushWatchButton;
    public Button pushFriendButton;
    public Button roomInfoButton;
    public TextView genreStatusText;
    public BroadcastTagsView tagsView;
    public View premiumLockImage;
    public Button startPremiumButton;
    public Button videoQualityButton;
    public Button publicScopeButton;
    /**
     * Maximum number of tags, taken from the broadcast_tag_list reply and handed to
     * GenreSelectDialog; it stays at the int default of zero until that reply arrives.
     */
    public int tagLimit;
    /**
     * Tags the server offers, filled by loadBroadcastTags; while this list is empty,
     * saveSelectedTags keeps every selected tag instead of filtering.
     */
    public ArrayList<String> allTags;
    /**
     * Tags picked for the room, restored from prefs by loadSelectedTags and replaced wholesale by
     * the list the genre dialog returns.
     */
    public ArrayList<String> selectedTags;
    /**
     * Guards fetchUserSettings, so a second call made while a session start is in flight returns
     * at once and never invokes its callback.
     */
    public boolean loadingSettings;

    /**
     * The whole settings object is stored as one JSON string, and loadLiveSettings reads the same
     * key back on the next onCreateView.
     */
    public final void saveLiveSettings() {
        prefs.edit().putString("KEY_LIVE_SETTING", liveSetting.toJsonString()).apply();
    }

    /**
     * Joins the selected tags with commas, dropping any that a loaded tag list no longer contains.
     * Example: selected [a, b, x] with allTags [a, b] builds "a,b,", the trailing comma is trimmed
     * and "a,b" is stored. If no tag survives, the key is removed rather than stored empty.
     */
    public final void saveSelectedTags() {
        StringBuilder builder = new StringBuilder();
        if ((this.selectedTags != null) && (this.selectedTags.size() > 0)) {
            Iterator iterator = this.selectedTags.iterator();
            while (iterator.hasNext()) {
                String tag = ((String) iterator.next());
                // without a known tag list every selected tag is kept
                if ((this.allTags == null) || (this.allTags.size() <= 0)) {
                    builder.append(tag);
                    builder.append(",");
                    continue;
                } else if (this.allTags.contains(tag)) {
                    builder.append(tag);
                    builder.append(",");
                    continue;
                } else {
                    continue;
                }
            }

            // Every appended tag is followed by a comma, so this removes the last one.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        String joined = builder.toString();
        if (CommonUtils.isNotEmpty(joined)) {
            prefs.edit().putString("KEY_SELECTED_TAGS", joined).apply();
        } else {
            prefs.edit().remove("KEY_SELECTED_TAGS").apply();
        }
    }

    /**
     * Runs only with a live, non-finishing activity, because the dialog text is read from raw
     * resources through it. The negative button opens the detailed description in
     * TextDetailActivity and the positive button starts the subscription purchase.
     */
    public final void showPremiumInfoDialog() {
        final Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            MessageDialog3 dialog = new MessageDialog3();
            dialog.withCancelable(true);
            dialog.withTitle(this.getString(R.string.prof_premium_info_title));
            dialog.withMessage(AndroidUtils.readRawResource(activity, R.raw.saito_premium_description));
            dialog.withNegativeButton(this.getString(R.string.prof_premium_info_detail));
            dialog.withPositiveButton(this.getString(R.string.prof_premium_info_buy));
            dialog.withNegativeCallback(new Callback() {
                                        @Override
                                        public void call() {
                                            // The callback can fire after the activity has begun
                                            // finishing, and starting a new screen is skipped in
                                            // that case.
                                            if (activity.isFinishing()) {
                                                return;
                                            }

                                            Intent intent = TextDetailActivity.createIntent(activity,
                                                    CreateLiveHostFragment.this.getString(R.string.prof_premium_info_title),
                                                    CreateLiveHostFragment.this.getString(R.string.prof_premium_info_title),
                                                    null,
                                                    AndroidUtils.readRawResource(activity, R.raw.saito_premium_detail));
                                            CreateLiveHostFragment.this.startActivity(intent);
                                        }
                                    }
            );
            dialog.withPositiveCallback(new Callback() {
                                        @Override
                                        public void call() {
                                            CreateLiveHostFragment.this.purchasePremium();
                                        }
                                    }
            );
            dialog.show(this.getFragmentManager());
        }
    }

    /**
     * Turns a failed socket reply into a dialog. An error object with code 1008 shows the
     * buy-points prompt and returns. Otherwise the server's msg is shown, falling back to the
     * common error text when there is no error object or msg is empty.
     */
    public final void handleErrorResponse(JSONObject response) {
        String message = null;
        Object error = response.optJSONObject("error");
        if (error != null) {
            if (((JSONObject) error).optInt("code") == 1008) {
                this.showLackPointDialog();
                return;
            }

            message = ((JSONObject) error).optString("msg");
        }

        if (CommonUtils.isEmpty(message)) {
            message = this.getString(R.string.error_common_message);
        }

        this.showOkDialog(message);
    }

    /**
     * Yes opens the point shop; no only dismisses the dialog.
     */
    public final void showLackPointDialog() {
        CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), this.getString(R.string.ac_host_create_paying_lack_point_title),
                this.getString(R.string.not_enought_point_buy_now), this.getString(R.string.yes), this.getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateLiveHostFragment.this.openPointShop();
            }
        }
        );
        dialog.showDialog(this.getFragmentManager(), null);
    }

    public final void openPointShop() {
        this.startActivity(ShopInAppActivity.createIntent(this.getActivity()));
    }

    /**
     * Fetches the user's current balance before asking to spend, so the dialog compares the room
     * cost with fresh free plus paid points. Example: point 100 with 30 free and 50 paid opens
     * PointUseDialog(100, 80). The dialog reports back through onUsePoint or onCancel on this
     * fragment.
     */
    public final void purchaseWithPoints(final int point) {
        this.setProgressVisibility(View.VISIBLE);
        this.pendingRequest = ApiRequests.requestUser(this.app, this.handler, new ApiRequests.UserCallback() {
            @Override
            public void onFailed() {
                CreateLiveHostFragment.this.pendingRequest = null;
                // The reply can arrive after the fragment is detached; the request slot is still
                // cleared, but no UI is touched.
                if (!CreateLiveHostFragment.this.isAdded()) {
                    return;
                }

                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                CreateLiveHostFragment.this.showNetworkErrorDialog(null);
            }

            @Override
            public void onUserLoaded(int freePoint, int paidPoint) {
                CreateLiveHostFragment.this.pendingRequest = null;
                if (!CreateLiveHostFragment.this.isAdded()) {
                    return;
                }

                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                // Free and paid points count together as the owned total.
                PointUseDialog dialog = PointUseDialog.newInstance(point, freePoint + paidPoint);
                dialog.setListener(CreateLiveHostFragment.this);
                dialog.showDialog(CreateLiveHostFragment.this.getFragmentManager(), PointUseDialog.class.toString());
            }

            @Override
            public void onCancel() {
                CreateLiveHostFragment.this.pendingRequest = null;
            }
        }
        );
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onUsePoint(String itemId, int requiredPoint, int ownedPoint) {
        // enough points: finish creating the room, otherwise send the user to the shop
        if (requiredPoint <= ownedPoint) {
            this.emitFinishRoom();
        } else {
            this.openPointShop();
        }
    }

    @Override
    public void onWatchAds(String itemId) {
        Logger.debug("CreateLiveHostFragment", "onWatchVideoClick --  not implement");
    }

    /**
     * A fresh LiveSettings is filled from the stored JSON, which is null when nothing has been
     * saved yet.
     */
    public final LiveSettings loadLiveSettings() {
        String json = prefs.getString("KEY_LIVE_SETTING", null);
        LiveSettings settings = new LiveSettings();
        settings.loadSettings(json);
        return settings;
    }

    /**
     * Restores the comma-joined list written by saveSelectedTags and skips empty pieces, so "a,,b"
     * yields [a, b]. With no stored value the list stays empty and the tag view is not redrawn
     * here. The method relies on the views bound in onCreateView, because it ends in
     * updateTagsView.
     */
    public final void loadSelectedTags() {
        this.selectedTags = new ArrayList<>();
        String joined = prefs.getString("KEY_SELECTED_TAGS", null);
        if (CommonUtils.isEmpty(joined)) {
            return;
        }

        String[] parts = joined.split(",");
        int count = parts.length;
        int index;
        for (index = 0; index < count; ++index) {
            String tag = parts[index];
            if (CommonUtils.isNotEmpty(tag)) {
                this.selectedTags.add(tag);
            }
        }

        this.updateTagsView();
    }

    /**
     * Asks the server for the current subscription, stores it on app and redraws the premium
     * controls, so UI that depends on isPremium matches the server. It runs from onResume, so the
     * check repeats each time the screen comes back.
     */
    public final void checkSubscription() {
        this.setProgressVisibility(View.VISIBLE);
        this.pendingRequest = this.app.getApiClient().newApiCall(this.handler, "check_subscription");
        this.pendingRequest.setCallback(new JsonCallback(this) {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                CreateLiveHostFragment.this.pendingRequest = null;
                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                CreateLiveHostFragment.this.showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject response) {
                CreateLiveHostFragment.this.pendingRequest = null;
                if (CreateLiveHostFragment.this.isAdded()) {
                    CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                    CreateLiveHostFragment.this.createDialogFromJson(response);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                CreateLiveHostFragment.this.pendingRequest = null;
                if (!CreateLiveHostFragment.this.isAdded()) {
                    return;
                }

                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                JSONObject data = response.optJSONObject("data");
                // A success reply must carry a data object; its subscription entry is passed to
                // app as it stands.
                CreateLiveHostFragment.this.app.setSubscription(data.optJSONObject("subscription"));
                CreateLiveHostFragment.this.updatePremiumUi();
            }
        }
        );
        this.pendingRequest.execute(false);
    }

    /**
     * Drops the current socket instance and starts a new live session through SessionMaker. The
     * optional callback hears the outcome only if the fragment is still attached; createLiveRoom
     * uses it to connect and then retry itself.
     */
    public final void fetchUserSettings(final SessionMaker.SessionCallback callback) {
        if (this.loadingSettings) {
            return;
        }

        SocketManager.releaseInstance();
        this.loadingSettings = true;
        this.setProgressVisibility(View.VISIBLE);
        new SessionMaker(this.app.getApiClient(), this.handler).startLive(this.app.getAppId(), new SessionMaker.SessionCallback() {
            @Override
            public void onFailure() {
                CreateLiveHostFragment.this.loadingSettings = false;
                if (!CreateLiveHostFragment.this.isAdded()) {
                    return;
                }

                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onSuccess() {
                CreateLiveHostFragment.this.loadingSettings = false;
                if (!CreateLiveHostFragment.this.isAdded()) {
                    return;
                }

                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
        );
    }

    /**
     * Non-premium users see the lock image and the premium start button in the selected state. The
     * quality and scope labels are redrawn here as well, from liveSetting.
     */
    public final void updatePremiumUi() {
        if (this.app.isPremium()) {
            this.premiumLockImage.setVisibility(View.GONE);
            this.startPremiumButton.setSelected(false);
        } else {
            this.premiumLockImage.setVisibility(View.VISIBLE);
            this.startPremiumButton.setSelected(true);
        }

        this.updateVideoQualityText();
        this.updatePublicScopeText();
    }

    /**
     * Each plain start button only records the room type in liveSetting and asks for confirmation;
     * nothing is sent until the dialog confirms.
     */
    public final void startChatRoomLive() {
        this.liveSetting.liveType = RoomType2.ChatRoom;
        this.showLiveTypeDialog();
    }

    public final void startNormalLive() {
        this.liveSetting.liveType = RoomType2.Normal;
        this.showLiveTypeDialog();
    }

    /**
     * Premium rooms need an active subscription. Without one, liveType is left unchanged and the
     * premium info dialog is offered instead.
     */
    public final void startPremiumLive() {
        if (this.app.isPremium()) {
            this.liveSetting.liveType = RoomType2.Premium;
            this.showLiveTypeDialog();
        } else {
            this.showPremiumInfoDialog();
        }
    }

    public final void startRadioLive() {
        this.liveSetting.liveType = RoomType2.Radio;
        this.showLiveTypeDialog();
    }

    /**
     * Confirming leads to createLiveRoom, which reads the liveType just set by the calling start
     * method.
     */
    public final void showLiveTypeDialog() {
        LiveStartConfirmDialog dialog = LiveStartConfirmDialog.newInstance(this);
        dialog.setListener(new LiveStartConfirmDialog.StartConfirmListener() {
            @Override
            public void onConfirmed() {
                CreateLiveHostFragment.this.createLiveRoom();
            }
        }
        );
        dialog.show(this.getFragmentManager());
    }

    /**
     * An unset scope, or any value not listed in the switch, falls back to the public label; the
     * appended arrow marks the button as a drop-down.
     */
    public final void updatePublicScopeText() {
        int textRes;
        if (this.liveSetting.publicScope.hasValue()) {
            switch (this.liveSetting.publicScope.getValue()) {
                case Friend: {
                    textRes = R.string.ac_host_create_public_scope_friend;
                    break;
                }
                case App: {
                    textRes = R.string.ac_host_create_public_scope_app;
                    break;
                }
                case Saito_Days_7: {
                    textRes = R.string.ac_host_create_public_scope_saito_days_7;
                    break;
                }
                case Saito_Days_30: {
                    textRes = R.string.ac_host_create_public_scope_saito_days_30;
                    break;
                }
                default: {
                    textRes = R.string.ac_host_create_public_scope_public;
                    break;
                }
            }
        } else {
            textRes = R.string.ac_host_create_public_scope_public;
        }

        this.publicScopeButton.setText(this.getString(textRes) + "▼");
    }

    /**
     * An unset value counts as on, so the label at index 0 shows until the user picks otherwise;
     * the other two push labels follow the same rule.
     */
    public final void updatePushFriendText() {
        this.pushFriendButton.setText(this.pushOptions[this.toPushOptionIndex(this.liveSetting.pushFriend.getValueOr(Boolean.TRUE).booleanValue())] + "▼");
    }

    public final void updatePushWatchText() {
        this.pushWatchButton.setText(this.pushOptions[this.toPushOptionIndex(this.liveSetting.pushWatch.getValueOr(Boolean.TRUE).booleanValue())] +
                "▼");
    }

    public final void updateRoomInfoText() {
        this.roomInfoButton.setText(this.pushOptions[this.toPushOptionIndex(this.liveSetting.roomJoinInfo.getValueOr(Boolean.TRUE).booleanValue())]
                + "▼");
    }

    // index into pushOptions: 0 = will send, 1 = don't send
    public final int toPushOptionIndex(boolean enabled) {
        return !enabled ? 1 : 0;
    }

    /**
     * With tags selected, the placeholder text hides and the tag view lists them; with none, only
     * the placeholder shows. selectedTags must be non-null, which onCreateView and
     * loadSelectedTags ensure.
     */
    public final void updateTagsView() {
        if (this.selectedTags.size() > 0) {
            this.genreStatusText.setVisibility(View.GONE);
            this.tagsView.setVisibility(View.VISIBLE);
            this.tagsView.setTags(null, this.selectedTags);
        } else {
            this.genreStatusText.setVisibility(View.VISIBLE);
            this.tagsView.setVisibility(View.GONE);
        }
    }

    /**
     * An unset quality counts as Normal, and any level other than Normal gets the high label.
     */
    public final void updateVideoQualityText() {
        int textRes = this.liveSetting.videoQuality.getValueOr(PriorityLevel.Normal) != PriorityLevel.Normal ? R.string.ac_host_create_video_quality_high :
                R.string.ac_host_create_video_quality_normal;
        this.videoQualityButton.setText(this.getString(textRes) + "▼");
    }

    /**
     * Shows either the three push choice buttons or a one-line status. When collapsed, the status
     * reads "none" if liveSetting has nothing set, "changed" if the user made a pick this session,
     * and otherwise "history" for settings carried over from prefs.
     */
    public final void updatePushSettingUi(boolean expanded) {
        this.contentLayout.getLayoutTransition().enableTransitionType(4);
        this.pushSettingLayout.getLayoutTransition().enableTransitionType(4);
        this.pushItemsLayout.getLayoutTransition().enableTransitionType(4);
        if (expanded) {
            this.pushStatusText.setVisibility(View.GONE);
            this.pushItemsLayout.setVisibility(View.VISIBLE);
            this.updatePushWatchText();
            this.updatePushFriendText();
            this.updateRoomInfoText();
        } else {
            this.pushItemsLayout.setVisibility(View.GONE);
            this.pushStatusText.setVisibility(View.VISIBLE);
            if (!this.liveSetting.hasAnySet()) {
                this.pushStatusText.setText(R.string.ac_host_create_setting_status_none);
            } else if (this.settingChanged) {
                this.pushStatusText.setText(R.string.ac_host_create_setting_status_changed);
            } else {
                this.pushStatusText.setText(R.string.ac_host_create_setting_status_history);
            }
        }
    }

    /**
     * Loads the server's tag list and tag limit. The whole load, callback included, is skipped
     * while any request already occupies pendingRequest. On success the callback runs after
     * allTags is rebuilt; on an error or a malformed reply a network error dialog is shown and the
     * callback is not called.
     */
    public final void loadBroadcastTags(final CompleteListener callback) {
        if (this.pendingRequest != null) {
            return;
        }

        this.setProgressVisibility(View.VISIBLE);
        this.pendingRequest = this.app.getApiClient().newApiCall(this.handler, "broadcast_tag_list");
        this.pendingRequest.setCallback(new JsonCallback(this) {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                CreateLiveHostFragment.this.showNetworkErrorDialog(null);
                this.hideProgress();
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                // Failure replies get the same handling as transport errors.
                this.onError();
            }

            @Override
            public void onSuccess(JSONObject response) {
                this.hideProgress();
                try {
                    JSONObject data = response.getJSONObject("data");
                    CreateLiveHostFragment.this.tagLimit = data.getInt("tag_limit");
                    JSONArray list = data.getJSONArray("list");
                    CreateLiveHostFragment.this.allTags = new ArrayList<String>();
                    int index;
                    for (index = 0; index < list.length(); ++index) {
                        String tag = list.getString(index);
                        // Empty entries are dropped so the genre dialog never lists a blank tag.
                        if ((tag != null) && (tag.length() > 0)) {
                            CreateLiveHostFragment.this.allTags.add(tag);
                        }
                    }

                    if (callback != null) {
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onError();
                }
            }

            // Frees the shared request slot so that later calls are not blocked by the
            // pendingRequest guard.
            public final void hideProgress() {
                CreateLiveHostFragment.this.pendingRequest = null;
                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
            }
        }
        );
        this.pendingRequest.execute(false);
    }

    /**
     * Second half of room creation. A reply without ok goes to handleErrorResponse; otherwise a
     * RoomTicket is built from it and completed from liveSetting, and LiveHostActivity replaces
     * this screen. Radio rooms get canWatch false, and canComment follows the join-info setting,
     * with unset meaning true.
     */
    public final void handleFinishRoomResponse(String json) {
        JSONObject response = SafeJsonObject.fromString(json);
        if (!response.optBoolean("ok")) {
            this.handleErrorResponse(response);
            return;
        }

        RoomTicket ticket = new RoomTicket(response);
        RoomType2 liveType = this.liveSetting.liveType;
        ticket.liveType = liveType;
        // isLocked ends up true only for a premium user starting a Premium room with quality High.
        // Example: a premium user with a Premium room and Normal quality gets false, and any other
        // room type keeps the false set below.
        boolean highQuality = true;
        ticket.canWatch = (liveType != RoomType2.Radio);
        ticket.canComment = this.liveSetting.roomJoinInfo.getValueOr(Boolean.TRUE).booleanValue();
        ticket.isLocked = false;
        if ((this.app.isPremium()) && (this.liveSetting.liveType == RoomType2.Premium)) {
            if (this.liveSetting.videoQuality.getValueOr(PriorityLevel.Normal) != PriorityLevel.High) {
                highQuality = false;
            }

            ticket.isLocked = highQuality;
        }

        Intent intent = LiveHostActivity.createIntent(this.getActivity(), ticket);
        // When no intent is produced, the fragment stays on screen and shows no message.
        if (intent != null) {
            this.startActivity(intent);
            this.getActivity().finish();
        }
    }

    /**
     * First reply of room creation. A reply without ok goes to handleErrorResponse. A positive
     * point cost goes to purchaseWithPoints, whose dialog later leads to emitFinishRoom; a cost of
     * zero or less, including a missing one, finishes the room at once. An unparsable reply is
     * only logged, and the flow ends there.
     */
    public final void handleCreateRoomResponse(String json) {
        JSONObject response;
        try {
            response = new JSONObject(json);
            if (!response.optBoolean("ok")) {
                this.handleErrorResponse(response);
                return;
            }

            int point = response.optInt("point");
            // a paid room has to be confirmed with points first
            if (point > 0) {
                this.purchaseWithPoints(point);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        this.emitFinishRoom();
    }

    /**
     * Sends room_finish_create with an empty JSON object; if the socket is disconnected, the call
     * returns without any feedback. The first argument of the ack is the reply's JSON text.
     */
    public final void emitFinishRoom() {
        if (!SocketManager.isConnected()) {
            return;
        }

        this.setProgressVisibility(View.VISIBLE);
        Logger.debug("CreateLiveHostFragment", "emit room_finish_create");
        SocketManager.getInstance().getSocket().emit("room_finish_create", "{}", new Ack() {
            @Override
            public void call(Object... args) {
                // The ack is expected to carry at least one argument.
                final String response = args[0].toString();
                Logger.debug("CreateLiveHostFragment", "room_finish_create: " + response);
                // The ack callback runs on the socket client's thread, so the view changes and the
                // next step are posted through runOnUi.
                CreateLiveHostFragment.this.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                        CreateLiveHostFragment.this.handleFinishRoomResponse(response);
                    }
                }
                );
            }
        }
        );
    }

    /**
     * Entry point after the start confirmation. When the login user's hasEmail flag is false, a
     * confirm-email dialog is shown and nothing is sent. Without a connected socket it starts a
     * session and calls itself again on success, so the same checks run again; if a session start
     * is already running, fetchUserSettings returns and this call ends silently.
     */
    public final void createLiveRoom() {
        if (!this.app.getLoginUser().hasEmail) {
            this.showOkDialog(this.getString(R.string.need_confirm_email));
            return;
        }

        if (!SocketManager.isConnected()) {
            this.fetchUserSettings(new SessionMaker.SessionCallback() {
                @Override
                public void onFailure() {
                    CreateLiveHostFragment.this.showOkDialog(CreateLiveHostFragment.this.getString(R.string.network_error_common_message));
                }

                @Override
                public void onSuccess() {
                    CreateLiveHostFragment.this.createLiveRoom();
                }
            }
            );
            return;
        }

        // Settings and tags are persisted before the request is sent, so they come back on the
        // next visit even if creation then fails.
        this.saveLiveSettings();
        this.saveSelectedTags();
        StringBuilder builder = new StringBuilder();
        JSONArray tagArray = new JSONArray();
        Iterator iterator = this.selectedTags.iterator();
        while (iterator.hasNext()) {
            String tag = ((String) iterator.next());
            // Null and empty tags are left out of the tags array.
            if ((tag != null) && (tag.length() > 0)) {
                tagArray.put(((Object) tag));
                builder.append(tag);
                builder.append(",");
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("tags", ((Object) tagArray));
            // Push flags default to true when unset, matching the labels that the update*Text
            // methods show.
            params.put("push_watch", this.liveSetting.pushWatch.getValueOr(Boolean.TRUE));
            params.put("push_friend", this.liveSetting.pushFriend.getValueOr(Boolean.TRUE));
            params.put("join_room_info", this.liveSetting.roomJoinInfo.getValueOr(Boolean.TRUE));
            params.put("live_type", this.liveSetting.liveType.toString());
            // Quality and scope are sent only for Premium rooms, defaulting to Normal and Public.
            if (this.liveSetting.liveType == RoomType2.Premium) {
                params.put("video_quality", this.liveSetting.videoQuality.getValueOr(PriorityLevel.Normal).toString());
                params.put("public_scope", this.liveSetting.publicScope.getValueOr(Visibility.Public).toString());
            }

            // The screenshot preference, false when absent, adds the allow_capture feature.
            if (prefs.getBoolean("KEY_SETTING_SCREENSHOT", false)) {
                params.put("features", "allow_capture");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.setProgressVisibility(View.VISIBLE);
        Logger.debug("CreateLiveHostFragment", "emit room_start_create: " + params.toString());
        // The reply is handled by handleCreateRoomResponse on the main thread.
        SocketManager.getInstance().getSocket().emit("room_start_create", params, new Ack() {
            @Override
            public void call(Object... args) {
                final String response = args[0].toString();
                Logger.debug("CreateLiveHostFragment", "room_start_create: " + response);
                CreateLiveHostFragment.this.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                        CreateLiveHostFragment.this.handleCreateRoomResponse(response);
                    }
                }
                );
            }
        }
        );
    }

    /**
     * The chosen row index goes to Visibility.fromOrdinal in onPublicScopeSelected, so this list
     * order (public, app, friend, 7 days, 30 days) must stay in step with that mapping.
     */
    public final void showPublicScopeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final ArrayAdapter<String> adapter = new TextListAdapter(this.getActivity());
        adapter.add(this.getString(R.string.ac_host_create_public_scope_public));
        adapter.add(this.getString(R.string.ac_host_create_public_scope_app));
        adapter.add(this.getString(R.string.ac_host_create_public_scope_friend));
        adapter.add(this.getString(R.string.ac_host_create_public_scope_saito_days_7));
        adapter.add(this.getString(R.string.ac_host_create_public_scope_saito_days_30));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CreateLiveHostFragment.this.onPublicScopeSelected(dialog, which);
            }
        }
        );
        builder.create().show();
    }

    /**
     * Row 0 (normal) and row 1 (high) go to PriorityLevel.fromOrdinal, so the list order must
     * follow that mapping.
     */
    public final void showVideoQualityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final ArrayAdapter<String> adapter = new TextListAdapter(this.getActivity());
        adapter.add(this.getString(R.string.ac_host_create_video_quality_normal));
        adapter.add(this.getString(R.string.ac_host_create_video_quality_high));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CreateLiveHostFragment.this.onVideoQualitySelected(dialog, which);
            }
        }
        );
        builder.create().show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.loadSelectedTags();
        this.loadBroadcastTags(new CompleteListener() {
            @Override
            public void onComplete() {
                CreateLiveHostFragment.this.saveSelectedTags();
            }
        }
        );
    }

    private void onPublicScopeClick(View view) {
        this.showPublicScopeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_live_host, container, false);
        UserProfile profile = this.app.getLoginUser();
        if (profile == null) {
            this.onWithdrawalDone();
            return view;
        }

        this.app.isPremium();
        // selectedTags starts empty here and is replaced by loadSelectedTags in onActivityCreated.
        this.allTags = new ArrayList<String>();
        this.selectedTags = new ArrayList<String>();
        this.pushOptions = new String[] {
                this.getString(R.string.ac_host_create_setting_push_will_send),
                this.getString(R.string.ac_host_create_setting_push_dont_send)
        };
        this.liveSetting = this.loadLiveSettings();
        IconCache iconCache = new IconCache();
        // Uses the cached avatar bitmap when loadIcon finds one for the user id; otherwise the
        // default icon is shown.
        if (iconCache.loadIcon(this.getActivity(), profile.id) != null) {
            ((ImageView) view.findViewById(R.id.Image_Avatar)).setImageBitmap(iconCache.getBitmap());
        } else {
            ((ImageView) view.findViewById(R.id.Image_Avatar)).setImageResource(R.drawable.prof_edit_def_icon);
        }

        Resources resources = this.getResources();
        ((TextView) view.findViewById(R.id.Text_Name)).setText(profile.getDisplayName(resources));
        ((TextView) view.findViewById(R.id.Text_Gender)).setText(profile.getGenderLabel(resources));
        ((TextView) view.findViewById(R.id.Text_Age)).setText(profile.getAgeLabel(resources));
        this.contentLayout = view.findViewById(R.id.Layout_Content);
        this.pushSettingLayout = view.findViewById(R.id.Layout_Setting_Push);
        this.pushItemsLayout = view.findViewById(R.id.Layout_Push_Items);
        this.pushStatusText = view.findViewById(R.id.Text_Status_Push);
        this.pushWatchButton = view.findViewById(R.id.Button_Push_Watch);
        this.pushFriendButton = view.findViewById(R.id.Button_Push_Friend);
        this.roomInfoButton = view.findViewById(R.id.Button_Room_Info);
        // Tapping the section toggles it: visible items collapse and hidden items expand.
        this.pushSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                boolean expanded = false;
                if (CreateLiveHostFragment.this.pushItemsLayout.getVisibility() == View.VISIBLE) {
                    expanded = true;
                }

                CreateLiveHostFragment.this.updatePushSettingUi(!expanded);
            }
        }
        );
        // Each push button keeps its own builder and creates a fresh dialog from it on every tap;
        // row 0 turns the option on and row 1 turns it off.
        AlertDialog.Builder watchBuilder = new AlertDialog.Builder(this.getActivity());
        ArrayAdapter<String> watchAdapter = new TextListAdapter(this.getActivity());
        watchAdapter.addAll(this.pushOptions);
        watchBuilder.setAdapter(watchAdapter, (dialog, which) -> onPushWatchSelected((DialogInterface)dialog, which));
        this.pushWatchButton.setOnClickListener(v -> watchBuilder.create().show());

        AlertDialog.Builder friendBuilder = new AlertDialog.Builder(this.getActivity());
        ArrayAdapter<String> friendAdapter = new TextListAdapter(this.getActivity());
        friendAdapter.addAll(this.pushOptions);
        friendBuilder.setAdapter(friendAdapter, (dialog, which) -> onPushFriendSelected((DialogInterface)dialog, which));
        this.pushFriendButton.setOnClickListener(v -> friendBuilder.create().show());

        AlertDialog.Builder roomInfoBuilder = new AlertDialog.Builder(this.getActivity());
        ArrayAdapter<String> roomInfoAdapter = new TextListAdapter(this.getActivity());
        roomInfoAdapter.addAll(this.pushOptions);
        roomInfoBuilder.setAdapter(roomInfoAdapter, (dialog, which) -> onRoomInfoPushSelected((DialogInterface)dialog, which));
        this.roomInfoButton.setOnClickListener(v -> roomInfoBuilder.create().show());
        this.genreStatusText = (TextView) view.findViewById(R.id.Text_Status_Genre);
        this.tagsView = (BroadcastTagsView) view.findViewById(R.id.View_Tags);
        // The genre dialog receives the current limit, offered tags and selection. Its listener
        // swaps in the returned list and redraws; that list is persisted only the next time
        // saveSelectedTags runs.
        view.findViewById(R.id.Layout_Setting_Genre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                GenreSelectDialog dialog = GenreSelectDialog.newInstance(CreateLiveHostFragment.this, CreateLiveHostFragment.this.tagLimit,
                        CreateLiveHostFragment.this.allTags, CreateLiveHostFragment.this.selectedTags);
                dialog.show(CreateLiveHostFragment.this.getFragmentManager());
                dialog.setGenreSelectListener(new GenreSelectDialog.GenreSelectListener() {
                    @Override
                    public void onSelected(ArrayList<String> tags) {
                        CreateLiveHostFragment.this.selectedTags = tags;
                        CreateLiveHostFragment.this.updateTagsView();
                    }
                }
                );
            }
        }
        );
        view.findViewById(R.id.Button_Start_Normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                CreateLiveHostFragment.this.startNormalLive();
            }
        }
        );
        view.findViewById(R.id.Button_Start_Radio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                CreateLiveHostFragment.this.startRadioLive();
            }
        }
        );
        view.findViewById(R.id.Button_Start_Chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                CreateLiveHostFragment.this.startChatRoomLive();
            }
        }
        );
        this.startPremiumButton = (Button) view.findViewById(R.id.Button_Start_Premium);
        this.startPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                CreateLiveHostFragment.this.startPremiumLive();
            }
        }
        );
        this.premiumLockImage = view.findViewById(R.id.Image_Premium_Lock);
        this.videoQualityButton = (Button) view.findViewById(R.id.Button_Video_Quality);
        this.publicScopeButton = (Button) view.findViewById(R.id.Button_Public_Scope);
        this.videoQualityButton.setOnClickListener(v -> onVideoQualityClick(v));
        this.publicScopeButton.setOnClickListener(v -> onPublicScopeClick(v));
        // Initial state: the push section is collapsed and shows its status line.
        this.updatePushSettingUi(false);
        this.updateTagsView();
        this.updatePremiumUi();
        return view;
    }

    private void onVideoQualityClick(View view) {
        this.showVideoQualityDialog();
    }

    private void onPublicScopeSelected(DialogInterface dialog, int which) {
        // which is the row index from the adapter built in showPublicScopeDialog.
        this.liveSetting.publicScope.setValue(Visibility.fromOrdinal(which));
        this.updatePublicScopeText();
    }

    private void onRoomInfoPushSelected(DialogInterface dialog, int which) {
        // Marks a user choice so the collapsed status shows the changed text.
        this.settingChanged = true;
        // which == 0 maps the will-send row to true; for example, tapping the second row stores
        // false and relabels the button with the don't-send text.
        this.liveSetting.roomJoinInfo.setValue(which == 0);
        this.updateRoomInfoText();
    }

    private void onPushFriendSelected(DialogInterface dialog, int which) {
        this.settingChanged = true;
        // Same row mapping as the join-info choice: row 0 is on, row 1 is off.
        this.liveSetting.pushFriend.setValue(which == 0);
        this.updatePushFriendText();
    }

    private void onPushWatchSelected(DialogInterface dialog, int which) {
        this.settingChanged = true;
        // Same row mapping: row 0 stores true, row 1 stores false.
        this.liveSetting.pushWatch.setValue(which == 0);
        this.updatePushWatchText();
    }

    private void onVideoQualitySelected(DialogInterface dialog, int which) {
        this.liveSetting.videoQuality.setValue(PriorityLevel.fromOrdinal(which));
        this.updateVideoQualityText();
    }

    /**
     * Starts the in-app purchase of the subscription item, but only when the activity exists and
     * is not finishing. Cancel and error only hide progress; success redraws the premium controls
     * and shows a confirmation dialog.
     */
    public final void purchasePremium() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        this.setProgressVisibility(View.VISIBLE);
        this.app.purchaseItem(activity, "saito_subscription", new Globals.ScoreCallback() {
            @Override
            public void onCancel() {
                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject result) {
                CreateLiveHostFragment.this.setProgressVisibility(View.GONE);
                CreateLiveHostFragment.this.updatePremiumUi();
                CloudAlertDialog.configure(new CloudAlertDialog(), CreateLiveHostFragment.this.getString(R.string.inapp_buy_succeed_title),
                        CreateLiveHostFragment.this.getString(R.string.inapp_buy_succeed_message), CreateLiveHostFragment.this.getString(R.string.ok),
                        null).showDialog(CreateLiveHostFragment.this.getFragmentManager(), null);
            }
        }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects only when the socket is down, with no callback; the subscription check that
        // follows runs on every resume.
        if (!SocketManager.isConnected()) {
            this.fetchUserSettings(null);
        }

        this.checkSubscription();
    }
}
