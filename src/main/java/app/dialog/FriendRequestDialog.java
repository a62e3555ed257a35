/*
 * Shows another user's profile and asks whether to send that user a friend request. newInstance
 * puts the UserProfile into the arguments, onCreateView builds the layout inside the shared dialog
 * frame, and onActivityCreated reads the profile back and fills the views. The Yes button calls
 * sendFriendRequest, which posts the user id to the "friend_request" API. Depending on the
 * outcome, it calls one of two listener paths and then closeDialog. The inherited apiRequest field
 * marks a call in flight, and every callback resets it to null.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.model.User;
import app.model.UserProfile;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * フレンドリクエスト送信確認ダイアログ.
 */
public class FriendRequestDialog extends BaseDialog {

    /**
     * リスナー.
     */
    public interface FriendRequestListener {
        /**
         * Reached through runDeclineCallback. The success path and the BLOCKED and
         * PENDING_FRIEND_REQUEST failures all arrive here with the same arguments.
         */
        void onUserAction(FriendRequestDialog dialog, UserProfile user);
        /**
         * Reached through runAcceptCallback, always with true. It follows the alert shown for
         * ALREADY_FRIEND, either friend-limit reason, or INVALID_APP_VERSION.
         */
        void onDecision(FriendRequestDialog dialog, boolean isFriendRequested);
    }

    /** ユーザ情報 */
    @Nullable
    public UserProfile userData;

    /** リスナー */
    public FriendRequestListener listener;


    /** リクエストを送る */
    public final void sendFriendRequest() {

        // A non-null apiRequest means a call is still in flight, so repeated Yes taps send only
        // one request.
        if (apiRequest != null) {
            return;
        }
        // userData stays null when newInstance got no profile, and then there is no id to send.
        if (this.userData == null) {
            return;
        }

        // The buttons are swapped for the spinner until a callback runs. onError swaps them back
        // so the user can try again.
        this.getView().findViewById(R.id.Layout_Buttons).setVisibility(View.GONE);
        this.getView().findViewById(R.id.Progress_Load).setVisibility(View.VISIBLE);

        // The call is bound to the inherited handler, and its callbacks clear apiRequest so the
        // guard above opens again.
        this.apiRequest = this.application.getApiClient().newApiCall(this.handler, "friend_request");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            /**
             * リクエストキャンセル時の呼び出されるメソッドです。
             */
            @Override
            public void onCancel() {

                apiRequest = null;
            }

            /**
             * ネットワークエラー時の呼び出されるメソッドです。
             */
            @Override
            public void onError() {

                // Restores the Yes/No buttons and hides the spinner, so a second attempt is
                // possible.
                apiRequest = null;
                getView().findViewById(R.id.Layout_Buttons).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.Progress_Load).setVisibility(View.GONE);
                showNetworkError(null);
            }

            /**
             * サーバーエラー時の呼び出されるメソッドです。
             * @param json  エラーレスポンス
             */
            @Override
            public void onFailure(JSONObject json) {

                apiRequest = null;
                // Each reason listed below closes this dialog. Any other reason is passed to
                // createFromReason, and the dialog stays open.
                String reason = json.optString("reason");
                // A missing reason is treated like a network error, which also restores the
                // buttons.
                if (reason == null || reason.length() == 0) {
                    onError();
                }
                else if (reason.equals("BLOCKED")) {
                    // ブロックされてるためリクエストは送られない
                    runDeclineCallback(FriendRequestDialog.this);
                    closeDialog();
                }
                else if (reason.equals("PENDING_FRIEND_REQUEST")) {
                    // 既にこのユーザにリクエストは送っているのでこれ以上リクエストできない
                    runDeclineCallback(FriendRequestDialog.this);
                    closeDialog();
                }
                else if (reason.equals("ALREADY_FRIEND")) {
                    // 既に友達なのでリクエスト不要
                    CloudAlertDialog dialog = CloudAlertDialog.configure(
                            new CloudAlertDialog(),
                            getString(R.string.confirm),
                            getString(R.string.friend_error_already_friend),
                            getString(R.string.ok),
                            null);
                    // getFragmentManager is read while this dialog is still attached, before
                    // closeDialog runs two lines later.
                    dialog.showDialog(getFragmentManager(), null);
                    // Here the decision callback fires, unlike the BLOCKED and
                    // PENDING_FRIEND_REQUEST branches, which take the user-action path.
                    runAcceptCallback(FriendRequestDialog.this);
                    closeDialog();
                }
                else if (reason.equals("OVER_OWN_FRIEND_LIMIT")) {
                    // 自分の受けれる友達の数は満員です
                    CloudAlertDialog dialog = CloudAlertDialog.configure(
                            new CloudAlertDialog(),
                            getString(R.string.error_title),
                            getString(R.string.friend_error_over_own_friend_limit),
                            getString(R.string.ok),
                            null);
                    dialog.showDialog(getFragmentManager(), null);
                    runAcceptCallback(FriendRequestDialog.this);
                    closeDialog();
                }
                else if (reason.equals("OVER_FRIEND_LIMIT")) {
                    // 相手の受けれる友達の数が満員です
                    CloudAlertDialog dialog = CloudAlertDialog.configure(
                            new CloudAlertDialog(),
                            getString(R.string.error_title),
                            getString(R.string.friend_error_over_friend_limit),
                            getString(R.string.ok),
                            null);
                    dialog.showDialog(getFragmentManager(), null);
                    runAcceptCallback(FriendRequestDialog.this);
                    closeDialog();
                }
                else if (reason.equals("INVALID_APP_VERSION")) {
                    // アプリのバージョンが古いため、フレンドリクエストできない
                    CloudAlertDialog dialog = CloudAlertDialog.configure(
                            new CloudAlertDialog(),
                            getString(R.string.error_title),
                            getString(R.string.friend_error_invalid_app_version),
                            getString(R.string.ok),
                            null);
                    dialog.showDialog(getFragmentManager(), null);
                    runAcceptCallback(FriendRequestDialog.this);
                    closeDialog();
                }
                else {
                    FriendRequestDialog.this.createFromReason(reason);
                }
            }

            /**
             * HTTP成功時に呼び出されるメソッドです。
             * @param json  レスポンス内容
             */
            @Override
            public void onSuccess(JSONObject json) {

                apiRequest = null;

                // リクエスト成功
                runDeclineCallback(FriendRequestDialog.this);
                // Success reports through runDeclineCallback, the same call that BLOCKED and
                // PENDING_FRIEND_REQUEST use. The listener therefore receives identical arguments
                // in all three cases.
                closeDialog();
            }
        });
        // The parameter is added after the callback is set and before execute. userData was
        // checked for null at the top.
        this.apiRequest.putString("user_id", userData.id);
        this.apiRequest.execute(false);
    }

    /** ユーザ操作リスナーを呼び出します。 */
    public static void runDeclineCallback(FriendRequestDialog self) {

        // Only forwards to notifyUserAction, which ends in onUserAction.
        self.notifyUserAction();
    }

    /** 承認リスナーを呼び出します。 */
    public static void runAcceptCallback(FriendRequestDialog self) {

        // Only forwards to notifyDecision, which ends in onDecision(this, true).
        self.notifyDecision();
    }

    /** ユーザ操作リスナー */
    public final void notifyUserAction() {

        // Skipped when the fragment is not attached, because getActivity could then be null.
        if (!this.isAdded()) {
            return;
        }

        // Without a listener from setListener, the hosting activity is used if it implements
        // FriendRequestListener, and it is cached in listener for later calls.
        if (this.listener == null && getActivity() instanceof FriendRequestListener) {
            this.listener = (FriendRequestListener)getActivity();
        }
        if (this.listener != null) {
            this.listener.onUserAction(this, this.userData);
        }
    }

    /** 承認リスナー */
    public final void notifyDecision() {

        if (!this.isAdded()) {
            return;
        }

        if (this.listener == null && getActivity() instanceof FriendRequestListener) {
            this.listener = (FriendRequestListener)getActivity();
        }
        if (this.listener != null) {
            // The boolean argument is always true on this path.
            this.listener.onDecision(this, true);
        }
    }

    /**
     * インスタンス生成.
     *
     * @param user  ユーザ情報
     * @return インスタンス
     */
    public static FriendRequestDialog newInstance(UserProfile user) {

        FriendRequestDialog dialog = new FriendRequestDialog();

        Bundle args = new Bundle();
        // A null user leaves no "userData" entry. onActivityCreated then reads null and returns,
        // leaving the views as inflated.
        if (user != null) {
            args.putSerializable("userData", user);
        }
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * A listener set here wins over the activity fallback in the notify methods. Being a plain
     * field, it does not survive recreation of the fragment.
     */
    public void setListener(FriendRequestListener listener) {

        this.listener = listener;
    }

    /**
     * onActivityCreated.
     *
     * @param savedInstanceState  保存された値
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Read here rather than in onCreateView because the views filled below are reached through
        // getView, which exists only after onCreateView.
        Bundle args = this.getArguments();
        if (args == null) {
            return;
        }

        // The key must match the "userData" key used in newInstance.
        this.userData = (UserProfile)args.get("userData");
        if (this.userData == null)  {
            return;
        }

        // 登録日数
        View rootView = this.getView();
        ((TextView)rootView.findViewById(R.id.Text_UserDays)).setText(String.valueOf(this.userData.getRegistDays()));

        // アバター
        if (this.userData.hasAvatarUrl()) {

            // Final because the Picasso callback below uses it.
            final ImageView avatarImage = rootView.findViewById(R.id.Image_Avatar);

            // Picasso loads asynchronously. A failed load swaps in the no_pic drawable, and
            // success needs no extra step.
            com.squareup.picasso.Picasso
                    .get()
                    .load(this.userData.getLargeAvatarUrl())
                    .into(avatarImage, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            avatarImage.setImageResource(R.drawable.no_pic);
                        }
                    });
        }
        else {
            ((ImageView)rootView.findViewById(R.id.Image_Avatar)).setImageResource(User.AvatarType.getIconRes(this.userData.avatarId));
        }

        // 名前
        String name = this.userData.name;
        // A null or empty name shows the name_noname string instead.
        if (name != null && name.length() > 0) {
            ((TextView)rootView.findViewById(R.id.Text_Name)).setText(this.userData.name);
        }
        else {
            ((TextView)rootView.findViewById(R.id.Text_Name)).setText(R.string.name_noname);
        }

        // 性別
        int genderResId = this.userData.getGenderResId();
        // A resource id of 0 means there is no label. The text is cleared rather than passed to
        // setText(int), which cannot resolve 0.
        if (genderResId != 0) {
            ((TextView)rootView.findViewById(R.id.Text_Gender)).setText(genderResId);
        }
        else {
            ((TextView)rootView.findViewById(R.id.Text_Gender)).setText("");
        }

        // 年齢
        int ageResId = UserProfile.getAgeResId(this.userData.age);
        // Same zero check as for gender, with the id produced by UserProfile.getAgeResId from the
        // age.
        if (ageResId != 0) {
            ((TextView)rootView.findViewById(R.id.Text_Age)).setText(ageResId);
        }
        else {
            ((TextView)rootView.findViewById(R.id.Text_Age)).setText("");
        }

        // 自己紹介
        String message = this.userData.message;
        if (message != null && message.length() > 0) {
            ((TextView)rootView.findViewById(R.id.Text_Message)).setText(this.userData.message);
        }
        else {
            // With no message, the view is set to GONE so it takes no space, rather than showing
            // an empty block.
            rootView.findViewById(R.id.Text_Message).setVisibility(View.GONE);
        }
    }

    /**
     * onCreateView.
     *
     * @param inflater  inflater
     * @param container container
     * @param savedInstanceState  保存されているバンドル
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Globals.getDialogLayout supplies the outer frame. attachToRoot is false because the
        // DialogFragment attaches the returned view itself.
        View dialogView = inflater.inflate(
                Globals.getDialogLayout(),
                container,
                false);
        LinearLayout rootLayout = dialogView.findViewById(R.id.Layout_Body);
        // The frame may lack a close button, hence the null check. When the button exists it is
        // hidden, leaving Yes and No as the on-screen choices.
        if (rootLayout.findViewById(R.id.Button_Close) != null) {
            rootLayout.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }
        // Inflated with a null parent, then added to Layout_Body by hand.
        View contentView = inflater.inflate(R.layout.dialog_friend_request, null);
        rootLayout.addView(contentView);

        contentView.findViewById(R.id.Button_No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No calls closeDialog without a request or any listener call.
                closeDialog();
            }
        });

        contentView.findViewById(R.id.Button_Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFriendRequest();
            }
        });

        return dialogView;
    }
}
