/*
 * Shows another user's profile and lets the viewer act on it: watch, write a memo, call, message,
 * block or unblock, and send, cancel, answer or remove friend requests. onCreateView inflates the
 * layout hidden, wires the click handlers and hides the status-dependent buttons. loadProfile then
 * asks the server for the partner, and on success bindProfile fills the views and fades the page
 * in. The partner and relation fields built in bindProfile are the state most later actions read,
 * so those that dereference partner need a loaded profile first. Network actions share the
 * inherited pendingRequest slot to keep one request in flight, and after each status change the
 * update*Buttons methods redraw the buttons from partner's fields.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.FriendRemoveDialog;
import app.dialog.FriendRequestDialog;
import app.dialog.ReceivedFriendRequestDialog;
import app.dialog.UserMemoDialog;
import app.fragment.live.UserActionFragment;
import app.model.FilterCatalog;
import app.model.Prefecture;
import app.model.ProfileFilter;
import app.model.SearchTag;
import app.model.User;
import app.model.UserProfile;
import app.util.MvpRankCache;
import app.net.JsonClient;
import app.log.AndroidUtils;
import app.log.CommonUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CallingActivity;
import yudo.work.saitosan.activity.ChipListActivity;
import yudo.work.saitosan.activity.FriendListActivity;
import yudo.work.saitosan.activity.MessageListActivity;

public class ProfilePartnerFragment extends UserActionFragment {

    // Views
    public View rootView;
    /**
     * Set from the loaded profile's avatar URL, or from a fixed drawable resource when there is
     * none or loading fails.
     */
    public ImageView avatarImage;
    /**
     * Visible only while Picasso is still loading the avatar; both Picasso callbacks hide it.
     */
    public View avatarProgress;
    /**
     * Its icon follows partner.watchStatus: one drawable for 0 and another for any other value.
     */
    public ImageView watchButton;
    /**
     * Hidden at creation and shown by bindProfile only when MvpRankCache reports the partner as
     * MVP.
     */
    public ImageView mvpImage;
    /**
     * Receives the partner's friend-count label unless relation.friendFilter is 2.
     */
    public TextView friendText;
    /**
     * Shows the "--" placeholder until a profile binds, then the partner's id or "**" when that id
     * is empty.
     */
    public TextView saitoIdText;
    /**
     * Cleared at creation. Its text colour marks whether the partner has withdrawn.
     */
    public TextView nameText;
    /**
     * Shown only for friendStatus 2 or 3. Its image and click listener are swapped between those
     * two cases.
     */
    public ImageView friendStatusImage;

    /**
     * Visibility is recomputed from isCallable by every updateFriendButtons call.
     */
    public View callButton;
    /**
     * blockButton and unblockButton are never shown together; updateBlockButtons shows one or the
     * other from blockStatus.
     */
    public View blockButton;
    public View unblockButton;
    /**
     * Shown only when the partner is not blocked, not a friend, has no pending request in either
     * direction, and canAddFriend is set.
     */
    public View friendRequestButton;
    /**
     * Shown only when the partner is a friend and not blocked.
     */
    public View friendDeleteButton;
    /**
     * Hidden with INVISIBLE, not GONE, so it keeps its layout space when the partner is not a
     * friend.
     */
    public View friendStatusLabel;

    // Data
    public UserProfile partner;
    /**
     * Per-field display filters parsed from the same JSON as partner. A filter value of 2 hides
     * the matching row in bindProfile.
     */
    public ProfileFilter relation;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_profile_partner, container, false);
        rootView = v;
        // Kept invisible until bindProfile has data, so the empty layout is never shown.
        v.setVisibility(View.INVISIBLE);

        avatarImage = v.findViewById(R.id.Image_Avatar);
        avatarProgress = v.findViewById(R.id.Progress_Avatar);
        friendStatusLabel = v.findViewById(R.id.Text_IsFriend);
        friendText = v.findViewById(R.id.Text_Friend);
        saitoIdText = v.findViewById(R.id.Text_SaitoId);
        nameText = v.findViewById(R.id.Text_Name);

        nameText.setText("");
        saitoIdText.setText(String.format(getString(R.string.saito_id_format), "--"));

        mvpImage = v.findViewById(R.id.Image_MVP);
        mvpImage.setVisibility(View.GONE);

        watchButton = v.findViewById(R.id.Image_ButtonWatch);
        watchButton.setOnClickListener(this::onWatchButtonClick);
        v.findViewById(R.id.Button_Memo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemo();
            }
        });

        callButton = v.findViewById(R.id.Button_Call);
        // INVISIBLE until a profile is bound; updateFriendButtons then decides its real
        // visibility.
        callButton.setVisibility(View.INVISIBLE);
        callButton.setOnClickListener(this::onCallClick);
        v.findViewById(R.id.Button_Message).setOnClickListener(this::onMessageClick);
        // Both long-press areas open the same copy menu for the partner.
        v.findViewById(R.id.Layout_UserInfos).setOnLongClickListener(this::onUserInfoLongClick);
        v.findViewById(R.id.Layout_UserInfos_Top).setOnLongClickListener(this::onUserInfoTopLongClick);

        friendStatusImage = v.findViewById(R.id.Image_FriendRequestStatus);
        friendStatusImage.setVisibility(View.GONE);
        AndroidUtils.enableTouchFeedback(friendStatusImage);

        friendRequestButton = v.findViewById(R.id.Button_FriendRequest);
        // The friend, block and unblock buttons start GONE because their correct state depends on
        // partner, which is still null here.
        friendRequestButton.setVisibility(View.GONE);
        friendRequestButton.setOnClickListener(this::onFriendRequestClick);

        friendDeleteButton = v.findViewById(R.id.Button_FriendDelete);
        friendDeleteButton.setVisibility(View.GONE);
        friendDeleteButton.setOnClickListener(this::onFriendDeleteClick);

            blockButton = v.findViewById(R.id.Button_Block);
            blockButton.setVisibility(View.GONE);
            blockButton.setOnClickListener(this::onBlockClick);

            unblockButton = v.findViewById(R.id.Button_Unblock);
            unblockButton.setVisibility(View.GONE);
            unblockButton.setOnClickListener(this::onUnblockClick);

        // The row handlers return early while partner is null, so taps before loading do nothing.
        v.findViewById(R.id.Row_Friend).setOnClickListener(this::onFriendRowClick);
        v.findViewById(R.id.Row_Chip).setOnClickListener(this::onChipRowClick);
        return v;
    }

    /**
     * Fetches the partner profile by id. A null id is ignored without any progress or dialog. The
     * client is stored in pendingRequest, and every callback clears it again before returning.
     */
    public void loadProfile(String userId) {

        if (userId == null) {return;}

        setProgressVisibility(View.VISIBLE);

        JsonClient client = app.getApiClient().newApiCall(handler, "user_profile_get_partner");
        pendingRequest = client;
        client.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {

                pendingRequest = null;
                // The fragment may have been detached while the request ran; binding then would
                // touch views and resources that are gone.
                if (!isAdded()) {
                    return;
                }

                setProgressVisibility(View.GONE);

                try {
                    JSONObject data = json.getJSONObject("data");
                    // The JSON is parsed here, but binding is posted to the UI thread because it
                    // touches views.
                    runOnUi(() -> {
                        bindProfile(data);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A success response without a "data" object is treated like a network
                    // failure.
                    showNetworkErrorDialog(null);
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                setProgressVisibility(View.GONE);
                pendingRequest = null;
                // Server-side rejections are turned into a dialog built from the response JSON.
                createDialogFromJson(json);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }
        });

        client.putString("partner_user_id", userId);

        client.execute(false);
    }

    @Override
    public void onBlockSuccess(int userId) {

        if (!isAdded()) {
            return;
        }

        super.onBlockSuccess(userId);
        partner.friendStatus = 0;
        partner.watchStatus = 0;
        partner.blockStatus = 1;
        // Must come after the status change only for ordering of the redraw; it records the block
        // and reports it to the hosting activity.
        setBlockedResult(partner.getIdNumber());

        if (isAdded()) {
            updateFriendButtons();
            updateWatchButton();
            updateBlockButtons();
        }
    }

    /**
     * Builds partner and relation from the profile JSON and fills every view. It does nothing for
     * null data or a detached fragment. Each of the five optional rows (friend, chip, birthday,
     * prefecture, tag) is hidden when its relation filter equals 2; any other value shows the row
     * with its text.
     */
    public void bindProfile(JSONObject data) {

        if (data == null || !isAdded()) {return;}

        //--------------------------------------------------
        // Entrance
        //--------------------------------------------------
        rootView.setVisibility(View.VISIBLE);
        // Starts fully transparent and animates to opaque over 300 ms, so the page fades in
        // instead of appearing all at once.
        rootView.setAlpha(0.0f);
        rootView.animate().setDuration(300).alpha(1.0f).start();

        View v = rootView;
        // partner is replaced on every bind, so state changed locally by earlier actions is
        // dropped in favour of the server data.
        partner = new UserProfile(data);
        relation = new ProfileFilter();
        relation.initFromJson(data);

        //  Image
        if (partner.hasAvatarUrl()) {
            avatarImage.setVisibility(View.VISIBLE);
            avatarProgress.setVisibility(View.VISIBLE);
            // Picasso loads asynchronously. The spinner stays visible until one of the two
            // callbacks below hides it.
            Picasso.get()
                    .load(partner.getLargeAvatarUrl())
                    .into(avatarImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            avatarProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // On a failed load the same fixed drawable as the no-URL branch is
                            // used, so both cases look the same.
                            avatarImage.setImageResource(2131230981);
                            avatarProgress.setVisibility(View.GONE);
                        }
                    });

        } else {
            avatarImage.setVisibility(View.VISIBLE);
            avatarImage.setImageResource(2131230981);
            avatarProgress.setVisibility(View.GONE);
        }

        // MVP
        int mvpVisibility = MvpRankCache.isMvp(prefs, partner.id) ? View.VISIBLE : View.GONE;
        // Read from the locally cached MVP ranking in prefs, not from the profile response.
        mvpImage.setVisibility(mvpVisibility);

        View msgButton = v.findViewById(R.id.Button_Message);
        msgButton.setVisibility(View.VISIBLE);

        View blockRow = v.findViewById(R.id.Layout_Ext_Buttons);
        blockRow.setVisibility(View.VISIBLE);

        //  Friend Row
        updateFriendButtons();
        updateWatchButton();
        updateBlockButtons();

        //  ユーザー情報
        Resources res = getResources();
        TextView registDaysView = v.findViewById(R.id.Text_UserDays);
        // Shown as a plain number; getRegistDays supplies the count.
        registDaysView.setText(String.valueOf(partner.getRegistDays()));

        nameText.setText(partner.getDisplayName(res));

        if (partner.withdrawn) {
            // Withdrawn users get a different name colour from active ones.
            nameText.setTextColor(res.getColor(R.color.text_meat_red));
        } else {
            nameText.setTextColor(res.getColor(R.color.text_blue_dark));
        }

        TextView userIdView = v.findViewById(R.id.Text_UserId);
        if (partner != null) {
            userIdView.setText(String.format(getString(R.string.user_id_format), partner.id));
        } else {
            userIdView.setText("");
        }

        // Placeholder used when the partner has no id of this kind, so the format string always
        // gets a value.
        String saito_id = "**";
        if (CommonUtils.isNotEmpty(partner.saitosanId)) {
            saito_id = partner.saitosanId;
        }

        saitoIdText.setText(String.format(getString(R.string.saito_id_format), saito_id));

        TextView gender = v.findViewById(R.id.Text_Gender);
        int resId = partner.getGenderResId();
        // A resource id of 0 means there is no label to show, and the view is hidden rather than
        // left empty.
        if (resId != 0) {
            gender.setVisibility(View.VISIBLE);
            gender.setText(resId);
        } else {
            gender.setVisibility(View.GONE);
        }

        // Same zero-means-hidden rule as gender, applied to the age label looked up from
        // partner.age.
        resId = UserProfile.getAgeResId(partner.age);
        TextView age = v.findViewById(R.id.Text_Age);
        if (resId != 0) {
            age.setVisibility(View.VISIBLE);
            age.setText(resId);
        } else {
            age.setVisibility(View.GONE);
        }

        TextView greetingView = v.findViewById(R.id.Text_Message);
        // Lets a long greeting scroll inside its fixed-size TextView.
        greetingView.setMovementMethod(new ScrollingMovementMethod());
        greetingView.setText(partner.message);

        // This local shadows the field for the rest of the method; both refer to the same object.
        UserProfile partner = this.partner;
        if (relation.friendFilter == 2) {
            v.findViewById(R.id.Row_Friend).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.Row_Friend).setVisibility(View.VISIBLE);
            friendText.setText(partner.getFriendCountLabel(getResources()));
        }

        TextView chipText;
        if (relation.chipFilter == 2) {
            v.findViewById(R.id.Row_Chip).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.Row_Chip).setVisibility(View.VISIBLE);
            chipText = v.findViewById(R.id.Text_Chip);
            chipText.setText(partner.getChipScoreText());
        }

        if (relation.birthdayFilter == 2) {
            v.findViewById(R.id.Row_Birthday).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.Row_Birthday).setVisibility(View.VISIBLE);
            TextView birthdayText = v.findViewById(R.id.Text_Birthday);
            birthdayText.setText(partner.getMonthDayLabel(getResources()));
        }

        if (relation.prefectureFilter == 2) {
            v.findViewById(R.id.Row_Prefecture).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.Row_Prefecture).setVisibility(View.VISIBLE);
            // Looks up the prefecture code in the shared catalog. An unknown code shows "**"
            // instead of failing.
            Prefecture pref = FilterCatalog.getInstance().findPrefecture(partner.prefecture);
            TextView prefText = v.findViewById(R.id.Text_Prefecture);
            prefText.setText(pref != null ? pref.name : "**");
        }

        if (relation.tagFilter == 2) {
            v.findViewById(R.id.Row_Tag).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.Row_Tag).setVisibility(View.VISIBLE);
            // Tag lookup works the same way: an unknown tag id falls back to "**".
            SearchTag tag = FilterCatalog.getInstance().findTag(partner.tag);

            TextView tagText = v.findViewById(R.id.Text_Tag);
            tagText.setText(tag != null ? tag.name : "**");
        }

        // The updateFriendButtons call that closes this method sets this button again from
        // isCallable, so that rule decides what is finally shown.
        callButton.setVisibility(partner.canPhone ? View.VISIBLE : View.GONE);

        // Set after the earlier setVisibility(VISIBLE) on the same button, so canMessage decides
        // the final state.
        msgButton.setVisibility(partner.canMessage ? View.VISIBLE : View.GONE);

        //  ボタン
        updateFriendButtons();
    }

    /**
     * The call button's rule: true when the partner is a friend or has a published phone setting,
     * and false before any profile is loaded. For example, a non-friend with telPublished true is
     * still callable.
     */
    public final boolean isCallable() {

        if (partner == null) {
            return false;
        }

        if (partner.isFriend() || partner.telPublished) {
            return true;
        }
        return false;
    }

    /**
     * Records the blocked id on the logged-in user and returns it to the calling activity as
     * RESULT_OK with the extra "KEY_BLOCKED_USER_ID", so the screen that opened this one can react
     * to the block.
     */
    public final void setBlockedResult(int blockedUserId) {
        app.getLoginUser().addBlocked(String.valueOf(blockedUserId));
        Intent intent = new Intent();
        intent.putExtra("KEY_BLOCKED_USER_ID", blockedUserId);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    //----------------------------------------------------------------------
    //  ウォッチリスト
    //----------------------------------------------------------------------
    public final void toggleWatch() {
        if (partner == null) {
            return;
        }

        // Adding needs no confirmation; removing first asks through a yes/no dialog whose positive
        // button calls deleteWatch.
        if (partner.watchStatus == 0) {
            addWatch();

        } else {
            showDialog(null, getString(R.string.confirm), getString(R.string.watch_delete_confirm),
                    getString(R.string.yes), getString(R.string.no)).setPositiveListener(v-> onDeleteWatchClick(v));
        }
    }

    public final void updateWatchButton() {
        watchButton.setImageResource(partner.watchStatus == 0 ? 2131231390 : 2131231391);
    }

    /**
     * Adds the partner to the watch list. The icon is switched to "watched" before the request is
     * sent, and it is switched back on failure, cancel or error. It returns at once if another
     * request is pending.
     */
    public final void addWatch() {

        if (pendingRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);
        watchButton.setImageResource(2131231391);

        pendingRequest = app.getApiClient().newApiCall(handler, "watch_add");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                watchButton.setImageResource(2131231391);
                partner.watchStatus = 1;
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                watchButton.setImageResource(2131231390);

                // The reason code decides the message. ALREADY_WATCH is treated as success because
                // the server state already matches what the user wanted.
                String reason = json.optString("reason");
                if ("ALREADY_WATCH".equals(reason)) {
                    // Reuses the success path, which ignores its argument, so it sets the watched
                    // icon and watchStatus 1 even though this is a failure response.
                    onSuccess(null);

                } else if ("OVER_WATCH_LIMIT".equals(reason)) {
                    showOkDialog(getString(R.string.watch_error_over_watch_limit));

                } else if ("CANT_WATCH_SELF".equals(reason)) {
                    showOkDialog(getString(R.string.watch_error_cant_watch_self));

                } else if ("CANT_WATCH_SAIZO".equals(reason)) {
                    showOkDialog(getString(R.string.watch_error_cant_watch_saizou));

                } else {
                    showNetworkErrorDialog(null);
                }
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                watchButton.setImageResource(2131231390);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                watchButton.setImageResource(2131231390);
                showNetworkErrorDialog(null);
            }
        });

        pendingRequest.putString("uid", partner.id);

        pendingRequest.execute(false);
    }

    /**
     * Removes the partner from the watch list. Unlike addWatch, the icon changes only after the
     * server confirms, so failures need no rollback. Another pending request makes it return at
     * once.
     */
    public final void deleteWatch() {

        if (pendingRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "watch_delete");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                watchButton.setImageResource(2131231390);
                partner.watchStatus = 0;
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }
        });

        pendingRequest.putString("uid", partner.id);

        pendingRequest.execute(false);
    }

    //----------------------------------------------------------------------
    //  メモ
    //----------------------------------------------------------------------
    public final void openMemo() {
        // Uses the numeric form of the partner id; the memo dialog is keyed by user.
        UserMemoDialog dialog = UserMemoDialog.newInstance(partner.getIdNumber());
        dialog.show(getFragmentManager());
    }
    //----------------------------------------------------------------------
    //  ボタン群
    //----------------------------------------------------------------------
    public final void startCall() {

        if (partner == null) {
            return;
        }

        // The partner's name is passed along with the id so the call screen can label the call.
        startActivity(CallingActivity.createUserIntent(getActivity(), partner.id, partner.name));
    }

    public final void startMessage() {

        if (partner == null) {
            return;
        }

        // Opens the message thread for this partner. The meaning of the two boolean flags is
        // defined by MessageListActivity.
        startActivity(MessageListActivity.createIntent(getActivity(), partner.id, true, false));
    }

    /**
     * Sends an unblock request for the partner. It returns at once if another request is pending.
     */
    public final void unblockUser() {

        if (pendingRequest != null) {
            return;
        }
        setProgressVisibility(View.VISIBLE);

        // Captured before the request so the success callback unblocks the same user id that was
        // sent.
        final String userId = partner.id;

        pendingRequest = app.getApiClient().newApiCall(handler, "block_user_delete");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;

                // The logged-in user's block list is updated too, matching addBlocked in
                // setBlockedResult.
                app.getLoginUser().unblock(userId);
                partner.blockStatus = 0;
                updateFriendButtons();
                updateBlockButtons();
                setProgressVisibility(View.GONE);
                unblockButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(JSONObject json) {
                // Server rejections are handled exactly like transport errors: clear the slot,
                // hide progress, show the network dialog.
                onError();
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }
        });
        pendingRequest.putString("uid", userId);
        pendingRequest.execute(false);
    }

    /**
     * Exactly one of the block and unblock buttons is visible: unblock when blockStatus is 1,
     * block for any other value.
     */
    public final void updateBlockButtons() {
        if (partner.blockStatus == 1) {
            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.VISIBLE);
        } else {
            blockButton.setVisibility(View.VISIBLE);
            unblockButton.setVisibility(View.GONE);
        }
    }

    /**
     * 友だちボタン
     */
    public final void updateFriendButtons() {

        // Checked in order, and the first match wins. Blocked hides all friend controls. A friend
        // shows only the delete button. friendStatus 2 shows a status image whose tap offers to
        // cancel the request. friendStatus 3 shows a different image whose tap opens the
        // accept/reject dialog. Otherwise the request button appears if canAddFriend allows it.
        // Example: blockStatus 1 with friendStatus 2 shows nothing, because the block branch comes
        // first.
        if (isCallable()) {
            callButton.setVisibility(View.VISIBLE);
        } else {
            callButton.setVisibility(View.GONE);
        }
        if (partner.isFriend()) {
            friendStatusLabel.setVisibility(View.VISIBLE);
        } else {
            friendStatusLabel.setVisibility(View.INVISIBLE);
        }

        if (partner.blockStatus == 1) {
            friendRequestButton.setVisibility(View.GONE);
            friendDeleteButton.setVisibility(View.GONE);
            friendStatusImage.setVisibility(View.GONE);

        } else if (partner.isFriend()) {
            friendStatusImage.setVisibility(View.GONE);
            friendRequestButton.setVisibility(View.GONE);
            friendDeleteButton.setVisibility(View.VISIBLE);

        } else if (partner.friendStatus == 2) {
            friendStatusImage.setVisibility(View.VISIBLE);
            friendStatusImage.setImageResource(2131231101);
            // The listener is replaced here and in the status-3 branch, so a tap always matches
            // the image currently shown.
            friendStatusImage.setOnClickListener(this::onCancelRequestClick);

            friendRequestButton.setVisibility(View.GONE);
            friendDeleteButton.setVisibility(View.GONE);

        } else if (partner.friendStatus == 3) {
            friendStatusImage.setVisibility(View.VISIBLE);
            friendStatusImage.setImageResource(2131231086);
            friendStatusImage.setOnClickListener(this::onRequestRespondClick);

            friendRequestButton.setVisibility(View.GONE);
            friendDeleteButton.setVisibility(View.GONE);

        } else {
            friendStatusImage.setVisibility(View.GONE);
            friendRequestButton.setVisibility(partner.canAddFriend ? View.VISIBLE : View.GONE);
            friendDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Withdraws the friend request sent to partnerId. It skips if another request is pending or
     * the id is null. On success friendStatus drops to 0, so updateFriendButtons falls through to
     * the last branch.
     */
    public final void cancelRequest(String partnerId) {

        if (pendingRequest != null) {return;}

        if (partnerId == null) {return;}

        setProgressVisibility(View.VISIBLE);

        JsonClient client = app.getApiClient().newApiCall(handler, "friend_request_cancel");
        pendingRequest = client;
        client.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                partner.friendStatus = 0;
                updateFriendButtons();
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }
        });

        client.putString("to_user_id", partnerId);

        client.execute(false);
    }

    public final void showCancelRequestDialog() {

        // Going by the label order used in toggleWatch, the button labelled yes here is the
        // negative one, so the negative listener is the one that cancels the request.
        showDialog(null, null, getString(R.string.friend_cancel_request),
                getString(R.string.no), getString(R.string.yes))
                .setNegativeListener(new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRequest(partner.id);
                    }
                });
    }

    public final void showRequestDialog() {

        // The dialog handles the accept or reject call; this fragment only changes local state
        // through the listener below.
        ReceivedFriendRequestDialog dialog = ReceivedFriendRequestDialog.newInstance(partner.id);

        dialog.setListener(new ReceivedFriendRequestDialog.FriendReceivedListener() {
            @Override
            public void onRejected(ReceivedFriendRequestDialog dialog, UserProfile user) {
                partner.friendStatus = 0;
                updateFriendButtons();
            }

            @Override
            public void onAccepted(ReceivedFriendRequestDialog dialog, UserProfile user) {
                // Accepting makes the partner a friend locally (friendStatus 1). The id is also
                // added to the logged-in user's friend ids so other screens see the new friend.
                partner.friendStatus = 1;
                updateFriendButtons();

                UserProfile me = app.getLoginUser();
                if (me != null) {
                    me.addFriendId(user.id);
                }
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    //--------------------------------------------------
    //  ボタンEvent
    //--------------------------------------------------
    private void onWatchButtonClick(View v) {
        toggleWatch();
    }

    private void onCallClick(View v) {
        startCall();
    }

    private void onMessageClick(View view) {
        startMessage();
    }

    /** ユーザー情報長押し */
    private boolean onUserInfoLongClick(View v) {
        showCopyMenu(partner);
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }

    /** ユーザー情報上部長押し */
    private boolean onUserInfoTopLongClick(View v) {
        showCopyMenu(partner);
        return true;
    }

    /**
     * 友だち
     */
    private void onFriendRequestClick(View v) {

        // Once the dialog reports the request as sent, friendStatus 2 makes updateFriendButtons
        // show the sent-request image in place of the request button.
        FriendRequestDialog dialog = FriendRequestDialog.newInstance(partner);
        dialog.setListener(new FriendRequestDialog.FriendRequestListener() {
              @Override
              public void onUserAction(FriendRequestDialog dialog, UserProfile user) {
                  partner.friendStatus = 2;
                  updateFriendButtons();
              }

              @Override
              public void onDecision(FriendRequestDialog dialog, boolean friend) {

              }
        });
                dialog.showDialog(getFragmentManager(), null);
            }

    private void onFriendDeleteClick(View v) {
     showFriendDeleteDialog();
    }

    private void onCancelRequestClick(View v) {
       showCancelRequestDialog();
     }

    private void onRequestRespondClick(View v) {
        showRequestDialog();
    }

    private void onBlockClick(View v) {
        // The confirmation and the block call are handled by the inherited confirmBlockUser;
        // onBlockSuccess receives the result.
        confirmBlockUser(partner);
    }

    private void onUnblockClick(View v) {
        unblockUser();
    }

    private void onFriendRowClick(View v) {

        if (partner == null) {
            return;
        }

        // The whole profile is passed, not just the id, so the friend list screen has the
        // partner's data.
        startActivity(FriendListActivity.createIntent(getActivity(), partner));
    }

    private void onChipRowClick(View v) {
        if (partner == null) {
            return;
        }

        startActivity(ChipListActivity.createIntent(getActivity(), partner.id));
    }

    /**
     * ウォッチリスト削除ボタンがクリック
     */
    private void onDeleteWatchClick(View v) {
        deleteWatch();
    }

    public final void showFriendDeleteDialog() {

        // The dialog gets this fragment and the partner; its listener reports the removal back
        // through onFriendDeleted.
        FriendRemoveDialog dialog = FriendRemoveDialog.newInstance(this, partner);

        dialog.setListener((dlg, user) -> {
            onFriendDeleted(dlg, user);
        });

        // The class name serves as the fragment tag for the dialog.
        dialog.showDialog(getFragmentManager(), FriendRemoveDialog.class.toString());
    }

    /**
     * Applies a confirmed friend removal locally: status back to 0, buttons redrawn, and the id
     * removed from the logged-in user's friend ids when a user is logged in.
     */
    private void onFriendDeleted(FriendRemoveDialog dialog, User user) {
        partner.friendStatus = 0;
        updateFriendButtons();

        UserProfile me = app.getLoginUser();
        if (me != null) {
            me.removeFriendId(user.id);
        }
    }
}
