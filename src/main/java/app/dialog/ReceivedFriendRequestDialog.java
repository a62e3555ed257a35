/*
 * Shows a received friend request. It loads the sender's profile by id from
 * "user_profile_get_partner", fades it in, and lets the user accept or reject through the
 * "friend_accept" and "friend_reject" APIs. newInstance stores only the user id. onCreateView
 * builds the views and keeps them in fields, onActivityCreated reads the id and starts
 * loadPartner, and bindUser sets userData once the profile arrives. acceptFriendRequest,
 * rejectFriendRequest and both notify methods return early while userData is null. The inherited
 * apiRequest field marks a call in flight, and every callback clears it.
 */
package app.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.model.UserProfile;
import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * フレンドリクエスト受信ダイアログ.
 */
public class ReceivedFriendRequestDialog extends BaseDialog {

    /**
     * リスナー.
     */
    public interface FriendReceivedListener {

        /**
         * 受諾時に呼び出されます.
         */
        void onAccepted(ReceivedFriendRequestDialog dialog, UserProfile userData);

        /**
         * 拒否時に呼び出されます.
         */
        void onRejected(ReceivedFriendRequestDialog dialog, UserProfile userData);
    }

    /**
     * Assigned only in bindUser. It is null until the profile has loaded, and that null blocks the
     * Yes/No actions and the listener calls.
     */
    @Nullable
    public UserProfile userData;

    /**
     * Read from the arguments in onActivityCreated and sent as partner_user_id.
     */
    public String userId;
    /**
     * The profile layout. It stays at alpha 0 until bindUser fades it in.
     */
    public View contentView;
    /**
     * The loading spinner, moved out of contentView into the outer body layout by onCreateView.
     */
    public View progressView;
    public ImageView avatarView;
    public TextView nameView;
    public TextView daysView;
    public TextView ageView;
    public TextView genderView;
    public TextView messageView;
    public FriendReceivedListener listener;
    /**
     * Set in onActivityCreated before loadPartner starts, so it is ready when bindUser uses it.
     */
    public com.squareup.picasso.Picasso imageLoader;

    // region activity state

    /**
     * インスタンス生成.
     *
     * @param userId ユーザID
     * @return 生成されたインスタンス
     */
    public static ReceivedFriendRequestDialog newInstance(String userId) {

        ReceivedFriendRequestDialog dialog = new ReceivedFriendRequestDialog();

        Bundle args = new Bundle();
        // A null id is stored as is and sent unchanged by loadPartner.
        args.putString("KEY_USER_ID", userId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * onActivityCreated.
     *
     * @param savedInstanceState 保存された状態
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Bundle args = this.getArguments();
        // Without arguments there is no id to load, so closeDialog is called and no request is
        // made.
        if (args == null) {
            this.closeDialog();
            return;
        }

        // Assigned before loadPartner because bindUser, which runs after the response arrives,
        // loads the avatar through it.
        this.imageLoader = com.squareup.picasso.Picasso.get();

        this.userId = args.getString("KEY_USER_ID");

        this.loadPartner(userId);
    }

    /**
     * onCreateView.
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState 保存された状態
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout rootLayout = dialogView.findViewById(R.id.Layout_Body);
        // Unlike the send dialog, this frame's close button is made visible and wired to
        // closeDialog.
        View closeButton = rootLayout.findViewById(R.id.Button_Close);
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        }

        // Inflated without attaching, so contentView is the inflated layout alone and then added
        // to rootLayout. The close button stays outside it.
        this.contentView = inflater.inflate(R.layout.dialog_friend_request_received, rootLayout, false);
        rootLayout.addView(this.contentView);
        // Hidden with alpha rather than visibility, so it keeps its layout space. bindUser
        // animates it to 1.
        this.contentView.setAlpha(0);
        // The spinner is moved out of the faded layout, so it shows while loading.
        this.progressView = this.contentView.findViewById(R.id.Progress_Load);
        ((ViewGroup)this.contentView).removeView(this.progressView);
        // Added after contentView in Layout_Body's child order, and it stays visible while
        // contentView is transparent.
        rootLayout.addView(this.progressView);
        this.avatarView = (ImageView)this.contentView.findViewById(R.id.Image_Avatar);
        this.nameView = (TextView)this.contentView.findViewById(R.id.Text_Name);
        this.daysView = (TextView)this.contentView.findViewById(R.id.Text_UserDays);
        this.ageView = (TextView)this.contentView.findViewById(R.id.Text_Age);
        this.genderView = (TextView)this.contentView.findViewById(R.id.Text_Gender);
        this.messageView = (TextView)this.contentView.findViewById(R.id.Text_Message);
        // Lets a long message scroll inside its TextView.
        this.messageView.setMovementMethod(new ScrollingMovementMethod());

        this.contentView.findViewById(R.id.Button_No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectFriendRequest();
            }
        });

        this.contentView.findViewById(R.id.Button_Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptFriendRequest();
            }
        });
        return dialogView;
    }

    public void setListener(FriendReceivedListener listener) {

        // A listener set here takes priority over the activity fallback in notifyAccepted and
        // notifyRejected.
        this.listener = listener;
    }

    public final void notifyAccepted() {
        // No callback before a profile is bound, because the listener receives userData.
        if (this.userData == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        // Falls back to the hosting activity when it implements FriendReceivedListener, and caches
        // it in listener.
        if (this.listener == null && getActivity() instanceof FriendReceivedListener) {
            this.listener = (FriendReceivedListener)getActivity();
        }
        if (this.listener != null) {
            this.listener.onAccepted(this, this.userData);
        }
    }

    public final void notifyRejected() {
        if (this.userData == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        // Same activity fallback as notifyAccepted.
        if (this.listener == null && getActivity() instanceof FriendReceivedListener) {
            this.listener = (FriendReceivedListener)getActivity();
        }
        if (this.listener != null) {
            this.listener.onRejected(this, this.userData);
        }
    }

    // endregion

    // region network

    public final void loadPartner(String userId) {

        // This method has no apiRequest guard. In this code it is called only from
        // onActivityCreated.
        this.progressView.setVisibility(View.VISIBLE);

        this.apiRequest = this.application.getApiClient().newApiCall(this.handler, "user_profile_get_partner");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onCancel() {

                apiRequest = null;
            }

            @Override
            public void onError() {

                apiRequest = null;
                progressView.setVisibility(View.GONE);
                showNetworkError(null);
            }

            @Override
            public void onFailure(JSONObject json) {

                apiRequest = null;
                progressView.setVisibility(View.GONE);
                // The whole failure response goes to createFromJson, with no reason check here.
                createFromJson(json);
            }

            @Override
            public void onSuccess(JSONObject json) {

                apiRequest = null;

                // The response can arrive after the fragment is detached, and then the views are
                // left untouched.
                if (!isAdded()) {
                    return;
                }

                progressView.setVisibility(View.GONE);

                // 友達情報
                try {
                    // getJSONObject throws when "data" is missing or is not an object. That case
                    // is caught and shown as a network error.
                    final UserProfile user = new UserProfile(json.getJSONObject("data"));
                    // bindUser is posted to the handler, so it runs after this callback returns
                    // rather than inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bindUser(user);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    showNetworkError(null);
                }
            }
        });
        this.apiRequest.putString("partner_user_id", userId);
        this.apiRequest.execute(false);
    }

    // endregion

    // region ui

    public final void bindUser(UserProfile user) {

        this.userData = user;

        // TextView
        Resources res = getResources();
        // The display name, gender and age labels are produced from this dialog's Resources.
        this.nameView.setText(user.getDisplayName(res));
        this.daysView.setText(String.valueOf(user.getRegistDays()));
        this.genderView.setText(user.getGenderLabel(res));
        this.ageView.setText(user.getAgeLabel(res));
        this.messageView.setText(user.message);

        // アバター
        if (user.hasAvatarUrl()) {
            // Clears the previous bitmap so no stale image shows while Picasso loads.
            this.avatarView.setImageBitmap(null);

            com.squareup.picasso.RequestCreator req = this.imageLoader.load(this.userData.getLargeAvatarUrl());
            // Targets 120 by 120 pixels. onlyScaleDown keeps smaller images at their own size
            // instead of enlarging them.
            req.resize(120, 120);
            req.onlyScaleDown();
            req.into(this.avatarView);
        }
        else {
            // Without an avatar URL this shows no_pic; avatarId is not used here.
            this.avatarView.setImageResource(R.drawable.no_pic);
        }

        // A 200 ms fade from the alpha 0 set in onCreateView.
        this.contentView.animate().setDuration(200).alpha(1).start();
    }

    // endregion

    // region user action

    public final void acceptFriendRequest() {

        if (this.userData == null) {
            return;
        }

        // Blocks a second tap while a call, including the profile load, is still running.
        if (this.apiRequest != null) {
            return;
        }

        this.getView().findViewById(R.id.Layout_Buttons).setVisibility(View.GONE);
        // Found through getView even after the move to the outer layout, because getView returns
        // the whole dialog view.
        this.getView().findViewById(R.id.Progress_Load).setVisibility(View.VISIBLE);

        this.apiRequest = this.application.getApiClient().newApiCall(this.handler, "friend_accept");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onCancel() {

                apiRequest = null;
            }

            @Override
            public void onError() {

                apiRequest = null;
                // Restores the buttons so the user can retry.
                getView().findViewById(R.id.Layout_Buttons).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.Progress_Load).setVisibility(View.GONE);
                showNetworkError(null);
            }

            @Override
            public void onFailure(JSONObject json) {

                apiRequest = null;
                String reason = json.optString("reason");
                // 0 marks an unmapped reason. Each known reason sets a string resource id, which
                // is positive.
                int msgId = 0;

                // optString returns an empty string for a missing reason, which is treated as a
                // network error.
                if (reason.isEmpty()) {
                    onError();
                }
                else {
                    if (reason.equals("FRIEND_REQUEST_NOT_FOUND")) {
                        msgId = R.string.friend_error_request_not_found;
                    }
                    else if (reason.equals("OVER_OWN_FRIEND_LIMIT")) {
                        msgId = R.string.friend_error_over_own_friend_limit;
                    }
                    else if (reason.equals("OVER_FRIEND_LIMIT")) {
                        msgId = R.string.friend_error_over_friend_limit;
                    }

                    // Only the three mapped reasons show an alert and call closeDialog.
                    // notifyAccepted is not called on these paths.
                    if (msgId > 0) {
                        CloudAlertDialog dialog = CloudAlertDialog.configure(
                                new CloudAlertDialog(),
                                getString(R.string.error_title),
                                getString(msgId),
                                getString(R.string.ok),
                                null);
                        dialog.showDialog(getFragmentManager(), null);
                        closeDialog();
                    }
                    else {
                        // Unmapped reasons fall back to onError, which restores the buttons.
                        onError();
                    }
                }
            }

            @Override
            public void onSuccess(JSONObject json) {

                apiRequest = null;
                // Runs before closeDialog because notifyAccepted returns early once the fragment
                // is no longer added.
                notifyAccepted();
                closeDialog();
            }
        });
        // userData was checked for null at the top, so its id is available.
        this.apiRequest.putString("user_id", this.userData.id);
        this.apiRequest.execute(false);
    }

    public final void rejectFriendRequest() {

        if (this.userData == null) {
            return;
        }

        if (this.apiRequest != null) {
            return;
        }

        this.getView().findViewById(R.id.Layout_Buttons).setVisibility(View.GONE);
        this.getView().findViewById(R.id.Progress_Load).setVisibility(View.VISIBLE);

        this.apiRequest = this.application.getApiClient().newApiCall(this.handler, "friend_reject");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onCancel() {

                apiRequest = null;
            }

            @Override
            public void onError() {

                // Network errors and, through onFailure, server failures both just call
                // closeDialog, with no listener call.
                apiRequest = null;
                closeDialog();
            }

            @Override
            public void onFailure(JSONObject json) {

                onError();
            }

            @Override
            public void onSuccess(JSONObject json) {

                apiRequest = null;
                // Same order as in accept: the listener is notified first, then closeDialog is
                // called.
                notifyRejected();
                closeDialog();
            }
        });
        this.apiRequest.putString("user_id", this.userData.id);
        this.apiRequest.execute(false);
    }

    // endregion
}
