/*
 * Shows a talk room where other users who arrive over a Socket.IO connection appear as views that
 * can be invited to a video call, and a match opens the call screen. Server events reach the
 * listener fields, move onto the UI thread and update the shared maps and lists of users, outgoing
 * calls and incoming invitations. User actions send invite, uninvite and match events back.
 * onResume checks the login user, fetches the server URL if needed and opens the socket, while
 * onPause closes it and stops sounds and timers. A refresh or camera switch tears the session down
 * and reconnects after a delay, and handler timers show and hide a patrol view.
 */
package yudo.work.saitosan.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import app.ad.listener.CompleteListener;
import app.dialog.CloudAlertDialog;
import app.dialog.SearchingDialog;
import app.dialog.UserProfileDialog;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;
import app.net.JsonClient;
import app.fennevan.address.PrefectureFormatter;
import app.util.AnalyticsHelper;
import app.util.CrashReporter;
import app.util.ErrorDialogs;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CallMatchingActivity;
import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.view.FenneVanUserView;

/**
 * 雑談部屋画面
 */
public class FenneVanFragment extends UserActionFragment {
    // 3分間隔
    private static final int PATROL_INTERVAL = 1000 * 60 * 3;
    // 15分
    private static final long DENY_INTERVAL = 1000 * 60 * 15;

    /**
     * patrolLayout holds only the patrol view, and roomLayout holds one FenneVanUserView per user.
     * placeViewInRoom casts every roomLayout child, so nothing else may be added there.
     */
    public FrameLayout patrolLayout;
    public LinearLayout roomLayout;
    public TextView statusText;
    public ImageView signalImage;
    public ImageView tabImage;
    public View updateButton;

    // SocketIO
    public Socket socket;
    /**
     * Set by requestServerUrl and kept between sessions, so once it is filled prepareConnection
     * reconnects without asking again.
     */
    public String serverUrl;

    // カメラモード
    public int cameraMode = 0;

    // 切断フラグ
    public boolean disconnected = false;

    // 巡回レコメンド
    public int patrolCountdown = 3;
    // 拒否リスト
    public HashMap<String, Long> denyUsers;

    /**
     * The one tracked alert dialog. showErrorIfIdle treats a non-null value as "another dialog is
     * up" and does not stack a connection error on it.
     */
    public CloudAlertDialog dialog;

    // 選択中ユーザー
    public FenneVanUserView selectedView;

    // コール中ユーザー
    public ArrayList<String> callingUsers;
    // 要求中ユーザー
    public ArrayList<String> incomingUsers;
    // ユーザー情報
    public HashMap<String, UserProfile> userInfos;
    // ユーザービュー
    public HashMap<String, FenneVanUserView> userViews;
    // マッチング中ダイアログ
    public SearchingDialog matchingDialog;
    // サウンド
    public SparseArray<MediaPlayer> mediaPlayers;

    /**
     * Runs PATROL_INTERVAL after a connect, or 3 minutes after the patrol view was hidden, and
     * shows the patrol view.
     */
    public Runnable patrolTask = new Runnable() {
        @Override
        public void run() {
            showPatrolUser();
        }
    };
    /**
     * Hides the patrol view 10 seconds after showPatrolUser scheduled it, then queues the next
     * showing 3 minutes later. While a session lasts, the view cycles between 10 seconds shown and
     * 3 minutes hidden.
     */
    public Runnable removePatrolTask = new Runnable() {
        @Override
        public void run() {
            removePatrolView(false);
            handler.postDelayed(patrolTask, 3 * 60 * 1000);
        }
    };
    /**
     * Registered for both connect_error and connect_timeout. Socket.IO calls listeners off the
     * main thread, so each listener here passes its work to runOnUi before touching views or the
     * shared collections.
     */
    public Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Logger.debug("IO.Socket", "_onConnectError: ");
            for (Object o : args) {
                Logger.debug("IO.Socket", " - _onConnectError: " + o.toString());
            }
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showConnectionErrorDialog();
                }
            });
        }
    };
    /**
     * onConnected handles a successful connect on the UI thread: it ends the searching dialog and
     * arms the patrol timer.
     */
    public Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("IO.Socket", "Socket.EVENT_CONNECT: ");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onConnected();
                }
            });
        }
    };
    /**
     * Unlike the other user events, entries are dropped while the fragment is not resumed, so no
     * user views are added while it is paused.
     */
    public Emitter.Listener userEnterListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args.length <= 0) return;
            if (!isResumed()) return;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handleUserEnter(args[0].toString());
                }
            });
        }
    };
    /**
     * Takes user_id from the JSON payload. removeUser still clears list entries for ids that have
     * no view.
     */
    public Emitter.Listener userLeaveListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args.length <= 0) return;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
                    removeUser(json.optString("user_id"));
                }
            });
        }
    };
    /**
     * An invite from user_id becomes an incoming ring, or an immediate match if that user is
     * already being called.
     */
    public Emitter.Listener userInviteListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args.length <= 0) return;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
                    handleUserInvite(json.optString("user_id"));
                }
            });
        }
    };
    public Emitter.Listener userUninviteListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args.length <= 0) return;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
                    handleUserUninvite(json.optString("user_id"));
                }
            });
        }
    };
    /**
     * Carries the partner's user_id and the call token, which handleUserMatch passes on to the
     * call screen.
     */
    public Emitter.Listener userMatchListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args.length <= 0) return;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
                    handleUserMatch(json.optString("user_id"), json.optString("token"));
                }
            });
        }
    };

    /**
     * errorListener and failureListener both log the message and show a blocking dialog that
     * finishes the activity. The message is null when the event has no arguments.
     */
    public Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final String message = args.length > 0 ? args[0].toString() : null;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    CrashReporter.log2("FenneVanFrangment _onError: " + message);
                    onSocketError(message);
                }
            });
        }
    };

    public Emitter.Listener failureListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final String message = args.length > 0 ? args[0].toString() : null;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    CrashReporter.log2("FenneVanFrangment _onFailure: " + message);
                    onSocketError(message);
                }
            });
        }
    };

    /**
     * A disconnect shows the retry dialog only through showErrorIfIdle, which ignores disconnects
     * caused by closeSocket.
     */
    public Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            for (Object obj : args) {
                Logger.debug("_onDisconnect", String.valueOf(obj));
            }
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showErrorIfIdle();
                }
            });
        }
    };

    /**
     * Asks the API for the block list only. On success the ids are stored on the login user, and
     * addUserView uses them to skip blocked users. Failures and errors are ignored and the earlier
     * list stays in place.
     */
    public final void loadRelativeUsers() {
        final JsonClient c = app.getApiClient().newApiCall(handler, "get_relative_users");
        c.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject result) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject result) {
                app.getLoginUser().loadBlockedIds(result.optJSONArray("block"));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
            }
        });
        c.putString("column", "block");
        c.execute(false);
    }

    /**
     * Only one request runs at a time. While pendingRequest is set, further calls return without
     * ever calling listener.
     */
    public final void requestServerUrl(final CompleteListener listener) {
        if (pendingRequest != null) return;
        pendingRequest = app.getApiClient().newApiCall(handler, "get_talk_server_ip");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                pendingRequest = null;
                notifyComplete();
            }

            @Override
            public void onFailure(JSONObject result) {
                // A NOT_PUBLIC_USER reason shows a dialog that finishes the activity. Any other
                // failure falls through to onError, which clears the pending request and calls the
                // listener.
                String reason = result.optString("reason", null);
                if (reason != null && "NOT_PUBLIC_USER".equals(reason)) {
                    showNotPublicUserDialog();
                } else {
                    onError();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                pendingRequest = null;
                // If the url field is missing, optString gives an empty string, and startSocket
                // then shows its connection error dialog.
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    // 接続先URLを保存
                    serverUrl = data.optString("url");
                }
                notifyComplete();
            }

            // The listener runs after both success and error, so the caller's next step must check
            // serverUrl itself, as startSocket does.
            public final void notifyComplete() {
                if (listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * 接続準備
     */
    public final void prepareConnection() {
        // With a stored URL the socket opens at once. Otherwise the URL is fetched first, and the
        // listener connects only if the fragment is still attached when the reply comes.
        if (CommonUtils.isNotEmpty(serverUrl)) {
            startSocket();
        } else {
            requestServerUrl(new CompleteListener() {
                @Override
                public void onComplete() {
                    if (isAdded()) {
                        startSocket();
                    }
                }
            });
        }
    }

    /**
     * ソケットの接続に成功した
     */
    public final void onConnected() {
        // Undoes what refreshSession set up: the searching dialog closes and the update button
        // works again. A fresh layout transition replaces the null one set in startSocket, so the
        // room was cleared without animation but later additions are animated.
        dismissMatchingDialog();

        updateButton.setEnabled(true);

        // Animation
        roomLayout.setLayoutTransition(new LayoutTransition());

        // Add patrol user
        if (patrolCountdown <= 0) {
            // A countdown of zero or less shows the patrol view right away; otherwise it appears
            // after PATROL_INTERVAL. Only update-button presses lower the countdown, so with a
            // start value of 3 the view shows immediately after the third press.
            showPatrolUser();
        } else {
            handler.postDelayed(patrolTask, PATROL_INTERVAL);
        }
    }

    /**
     * ユーザー入室
     */
    public final void handleUserEnter(String jsonString) {
        // Builds a UserProfile from the event JSON and hands it to addUserView, which decides
        // whether it is shown.
        Logger.debug("onuserEnter", "jsonString: " + jsonString);
        SafeJsonObject json = SafeJsonObject.fromString(jsonString);
        UserProfile userInfo = new UserProfile(json);
        addUserView(userInfo);
    }

    /**
     * ユーザービュー追加
     */
    public final void addUserView(UserProfile userInfo) {
        // ユーザーID
        final String userId = userInfo.id;
        // Users are skipped in this order: missing id, the login user, blocked ids, ids already
        // shown, and ids still inside a deny window. Only a user who passes every check is
        // recorded in userInfos.
        if (CommonUtils.isEmpty(userId)) return;
        // 自分
        if (userId.equals(app.getLoginUserId())) return;
        // 拒否設定、ブロック済みユーザー
        if (app.getLoginUser().isBlocked(userId)) return;
        // 既に表示済み
        if (userViews.containsKey(userId)) return;
        // 通報して拒否中のユーザー
        Long endTime = denyUsers.get(userId);
        if (endTime != null) {
            // endTime is in seconds. Example: a rejection at 1000 seconds stores 1900, so this
            // user is skipped until the clock reaches 1900. An entry loaded as 0 never blocks.
            if (AndroidUtils.currentTimeSeconds() < endTime) return;
        }
        // ユーザー情報を記録
        userInfos.put(userId, userInfo);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // ユーザービューを配置
        final FenneVanUserView userView = new FenneVanUserView(activity);
        userView.setUserData(userInfo);
        // The view starts invisible, and slideIn brings it into view once it is in roomLayout and
        // in the map.
        userView.setVisibility(View.INVISIBLE);
        userView.setListener(new FenneVanUserView.Listener() {
            @Override
            public void onProfileClick(@NonNull String userId) {
                showUserMenu(userId);
            }

            @Override
            public void onCallClick(@NonNull String userId) {
                cancelCall(userId);
            }

            @Override
            public void onItemClick(String userId) {
                // Tapping a view toggles its selection, and only one view stays selected.
                // Selecting a view clears the previous selectedView; deselecting sets selectedView
                // to null.
                FenneVanUserView selected = userViews.get(userId);
                if (selected != null) {
                    if (selected.toggleSelection()) {
                        if (selectedView != null) {
                            // 前の選択を解除
                            selectedView.clearSelection();
                        }
                        // 選択状態
                        selectedView = selected;
                    } else {
                        // 未選択状態
                        selectedView = null;
                    }
                }
            }
        });
        // The view is appended at the end, and placeViewInRoom reorders it later when its state
        // changes.
        roomLayout.addView(userView);

        // view table
        userViews.put(userId, userView);

        // In animation
        userView.slideIn();
    }

    /**
     * ユーザー招待
     */
    public final void handleUserInvite(String userId) {
        // Invites from users without a view are ignored. If this user is already being called, the
        // two invites meet and a match is sent back instead of a ring.
        FenneVanUserView userView = userViews.get(userId);
        if (userView == null) return;
        // 発信中
        if (callingUsers.contains(userId)) {
            // 返信
            emitMatch(userId);
            return;
        }
        // リストに登録
        if (!incomingUsers.contains(userId)) {
            // The contains check keeps repeated invites from adding the same id twice.
            incomingUsers.add(userId);
        }
        // Moves the view to its place by state and shows the incoming state. The receive sound
        // loops until the last incoming invitation is gone.
        placeViewInRoom(userView, FenneVanUserView.State.Incoming);
        userView.showIncoming();
        playSound(R.raw.matching_receive, true);
        updateStatusText();
    }

    /**
     * ユーザー招待キャンセル
     */
    public final void handleUserUninvite(String userId) {
        // Removing an id that is not listed does nothing. The receive sound stops only once no
        // incoming invitations remain.
        incomingUsers.remove(userId);
        FenneVanUserView iconView = userViews.get(userId);
        if (iconView != null) {
            iconView.cancelIncoming();
        }
        updateStatusText();
        if (incomingUsers.size() <= 0) {
            stopSound(R.raw.matching_receive);
        }
    }

    public final void startCallActivity(UserProfile user, String token) {
        // The user id must be a numeric string, or parseInt throws. The front-camera flag is true
        // when cameraMode is 0.
        int callerId = Integer.parseInt(user.id);
        boolean isFront = (cameraMode == 0);
        startActivity(CallMatchingActivity.createIntent(getActivity(), callerId, token, isFront));
        AnalyticsHelper.logEvent2(getActivity(), "\u30c8\u30fc\u30af", "\u901a\u8a71_\u3053\u3061\u3089");
    }

    /**
     * ユーザー通話開始
     */
    public final void handleUserMatch(final String userId, final String token) {
        // If the user is not in list, do nothing
        if (!userViews.containsKey(userId)) return;

        // Both lists drop the partner before the early returns, so status and sound logic no
        // longer count this user.
        callingUsers.remove(userId);
        incomingUsers.remove(userId);

        final UserProfile userInfo = userInfos.get(userId);
        // Without a stored profile nothing more happens. Otherwise the socket is closed first,
        // which stops further room events and sets disconnected, so no retry dialog follows the
        // disconnect.
        if (userInfo == null) return;

        // Disconnect socket
        closeSocket();

        // Stop ringing
        stopSound(R.raw.matching_send);
        stopSound(R.raw.matching_receive);
        // Play sound
        playSound(R.raw.matching_connect, false);

        // Start call screen after a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The call screen opens 300 ms after the connect sound starts, and only if the
                // fragment is still attached.
                if (!isAdded()) return;
                startCallActivity(userInfo, token);
            }
        }, 300);
    }

    /**
     * ソケット切断発生
     */
    public final void showErrorIfIdle() {
        // Does nothing after closeSocket has set disconnected, or while another dialog is showing.
        // Intentional closes and repeated errors therefore produce no extra retry dialog.
        if (disconnected) return;
        if (dialog != null) return;
        showConnectionErrorDialog();
    }

    /**
     * データ更新
     */
    public final void refreshSession() {
        // Tears down the session, disables the update button and shows the searching dialog. After
        // 2 seconds it reconnects, but only if the fragment is still resumed; onConnected later
        // undoes the button and dialog changes.
        closeSocket();
        updateButton.setEnabled(false);
        showMatchingDialog();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    startSocket();
                }
            }
        }, 2000);
    }

    /**
     * カメラ変更
     */
    public final void nextCamera() {
        // Toggles between 0 and 1: from 0, ++ gives 1; from 1, ++ gives 2, and 2 % 2 is 0. The
        // camera value is part of the socket query, so each change starts a new session.
        cameraMode = (Math.abs(++cameraMode)) % 2;
        updateCameraIcon();
        refreshSession();
    }

    /**
     * カメラ変更
     */
    public final void previousCamera() {
        // Also a toggle: from 0, -- gives -1 and abs gives 1; from 1, -- gives 0. Math.abs keeps
        // the result a valid index for updateCameraIcon.
        cameraMode = (Math.abs(--cameraMode)) % 2;
        updateCameraIcon();
        refreshSession();
    }

    /**
     * サウンド再生
     */
    public final void playSound(int resourceId, boolean loop) {
        // Looping sounds are cached in mediaPlayers by resource id and reused, so stopSound can
        // stop and release them later. One-shot sounds are not cached and release themselves when
        // playback completes.
        MediaPlayer mp = mediaPlayers.get(resourceId);
        if (mp == null) {
            Context context = getActivity();
            mp = MediaPlayer.create(context, resourceId);
        }
        if (mp != null) {
            if (loop) {
                mp.setLooping(true);
                mediaPlayers.put(resourceId, mp);
            } else if (mediaPlayers.get(resourceId) == null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
            }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.start();
        }
    }

    /**
     * サウンド停止
     */
    public final void stopSound(int resourceId) {
        // Only cached players, the looping ones, can be stopped here; a one-shot sound plays to
        // its end.
        if (mediaPlayers != null) {
            MediaPlayer mp = mediaPlayers.get(resourceId);
            if (mp != null) {
                mp.stop();
                mp.release();
                mediaPlayers.remove(resourceId);
            }
        }
    }

    /**
     * アニメーション更新
     */
    public final void updateStatusText() {
        // Calling takes priority over incoming: when both lists are non-empty, the calling text
        // and animation are shown. The background resource must be an animation drawable for the
        // casts below.
        boolean calling = (callingUsers.size() > 0);
        boolean incoming = (incomingUsers.size() > 0);
        if (calling) {
            statusText.setText(R.string.talk_room_status_calling);
            statusText.setTextColor(getResources().getColor(R.color.text_talk_calling));
            // アニメーション開始
            signalImage.setVisibility(View.VISIBLE);
            signalImage.setBackgroundResource(R.drawable.anim_matching_signal_r);
            ((AnimationDrawable) signalImage.getBackground()).start();
        } else if (incoming) {
            statusText.setText(R.string.talk_room_status_incoming);
            statusText.setTextColor(getResources().getColor(R.color.text_talk_ringing));
            // アニメーション開始
            signalImage.setVisibility(View.VISIBLE);
            signalImage.setBackgroundResource(R.drawable.anim_matching_signal_l);
            ((AnimationDrawable) signalImage.getBackground()).start();
        } else {
            // With no calls or invitations, the status text is cleared and the signal image is
            // removed from the layout.
            statusText.setText("");
            // アニメーション停止
            signalImage.setVisibility(View.GONE);
        }
    }

    public final void updateCameraIcon() {
        // Indexed by cameraMode, which the two camera methods keep at 0 or 1.
        int[] icons = new int[]{
                R.drawable.icon_talk_room_video,
                R.drawable.icon_talk_room_video_2
        };
        tabImage.setImageResource(icons[cameraMode]);
    }

    /**
     * ソケットクローズ
     */
    public final void closeSocket() {
        // The flag is set before detaching so that showErrorIfIdle ignores any disconnect that
        // follows. Every listener attached in startSocket is removed before disconnecting, so
        // events from this socket no longer reach the fragment. With no socket, only the flag
        // changes.
        disconnected = true;
        if (socket != null) {
            socket.off("connect_error", connectErrorListener);
            socket.off("connect_timeout", connectErrorListener);
            socket.off("error", errorListener);
            socket.off("connect", connectListener);
            socket.off("disconnect", disconnectListener);
            socket.off("user_enter", userEnterListener);
            socket.off("user_leave", userLeaveListener);
            socket.off("user_invite", userInviteListener);
            socket.off("user_uninvite", userUninviteListener);
            socket.off("user_match", userMatchListener);
            socket.off("failure", failureListener);
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Closing the dialog and clearing the field make repeated calls do nothing.
     */
    public final void dismissMatchingDialog() {
        if (matchingDialog != null) {
            matchingDialog.closeDialog();
            matchingDialog = null;
        }
    }

    /**
     * コール開始
     */
    public final void startCall(String userId) {
        // Calls only users that have a view. If that user has already invited us, a match is sent
        // in answer instead of a new invite.
        FenneVanUserView iconView = userViews.get(userId);
        if (iconView == null) {
            Logger.warn(tag, "iconView is null: " + userId);
            return;
        }

        // 返信
        if (incomingUsers.contains(userId)) {
            emitMatch(userId);
            return;
        }

        // The earlier callers are copied before the new id is added, because cancelCall removes
        // entries from callingUsers while the loop runs. Because the new id is already listed,
        // cancelCall never sees an empty list, so the send sound is not stopped between the old
        // calls and the new one.
        ArrayList<String> list = new ArrayList<>(callingUsers);
        callingUsers.add(userId);
        // 他のコール中を破棄
        for (String otherUserId : list) {
            cancelCall(otherUserId);
        }
        // do invite
        emitInvite(userId);
        placeViewInRoom(iconView, FenneVanUserView.State.Calling);
        iconView.showCalling();
        updateStatusText();
        // playSend
        playSound(R.raw.matching_send, true);
    }

    /**
     * コールキャンセル
     */
    public final void cancelCall(String userId) {
        // Sends uninvite and returns the view to its idle look. The send sound stops once no
        // outgoing calls remain.
        FenneVanUserView iconView = userViews.get(userId);
        if (iconView == null) {
            Logger.warn(tag, "iconView is null: " + userId);
            return;
        }
        callingUsers.remove(userId);
        emitUninvite(userId);
        iconView.reset();
        updateStatusText();
        if (callingUsers.size() == 0) {
            stopSound(R.raw.matching_send);
        }
    }

    /**
     * ユーザー除外
     */
    public final void rejectUser(String userId) {
        // DENY_INTERVAL is in milliseconds, while the stored end time is in seconds: 900000 / 1000
        // adds 900 seconds, 15 minutes, to now. The map is saved at once so the deny lasts across
        // sessions, and addUserView skips the user until it expires.
        cancelCall(userId);
        // 拒否設定
        long endTime = AndroidUtils.currentTimeSeconds() + (DENY_INTERVAL / 1000);
        denyUsers.put(userId, endTime);
        saveDenyUsers();
        // ユーザーを削除
        removeUser(userId);
    }

    /**
     * ユーザー除外
     */
    public final void removeUser(String userId) {
        // The id leaves every list before the view check, and each looping sound whose list became
        // empty stops, even for a user without a view.
        callingUsers.remove(userId);
        incomingUsers.remove(userId);
        userInfos.remove(userId);

        if (incomingUsers.size() <= 0) {
            stopSound(R.raw.matching_receive);
        }
        if (callingUsers.size() <= 0) {
            stopSound(R.raw.matching_send);
        }
        final FenneVanUserView userView = userViews.remove(userId);
        if (userView == null) return;
        // Clearing selectedView keeps a removed view from being deselected later by onItemClick.
        if (selectedView == userView) {
            selectedView = null;
        }
        updateStatusText();
        userView.showIdle();
        // A visible view slides out first. In both cases, removal from roomLayout is posted to run
        // later on the UI thread; after a slide-out it happens only if the fragment is still
        // attached.
        if (userView.getVisibility() == View.VISIBLE) {
            userView.slideOut(new CompleteListener() {
                @Override
                public void onComplete() {
                    if (isAdded()) {
                        roomLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                roomLayout.removeView(userView);
                            }
                        });
                    }
                }
            });
        } else {
            roomLayout.post(new Runnable() {
                @Override
                public void run() {
                    roomLayout.removeView(userView);
                }
            });
        }
    }

    /**
     * ビュー移動
     */
    public final void placeViewInRoom(FenneVanUserView userView, FenneVanUserView.State newStatus) {
        // With at most one child there is no order to keep.
        if (roomLayout.getChildCount() <= 1) return;
        roomLayout.removeView(userView);
        boolean placed = false;
        // The view goes in front of the first child whose state ordinal is equal or greater. If
        // the children are already ordered by state, this keeps that order. Every child is cast to
        // FenneVanUserView, so roomLayout must hold only those; the patrol view lives in
        // patrolLayout.
        for (int i = 0; i < roomLayout.getChildCount(); i++) {
            FenneVanUserView tmpView = (FenneVanUserView) roomLayout.getChildAt(i);
            if (newStatus.ordinal() <= tmpView.getStatus().ordinal()) {
                roomLayout.addView(userView, i);
                placed = true;
                break;
            }
        }
        if (!placed) roomLayout.addView(userView);
    }

    /**
     * ソケット接続
     */
    public final void startSocket() {
        // The session cannot start without a URL, so a non-cancelable dialog finishes the
        // activity.
        if (CommonUtils.isEmpty(serverUrl)) {
            dismissDialog();
            dialog = showOkDialog(getString(R.string.matching_connection_error));
            dialog.setCancelable(false);
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            return;
        }

        // Everything from the previous session is reset: views, status, fresh user collections,
        // timers, sounds and the old socket. The layout transition is removed first so clearing
        // the room is not animated.
        patrolLayout.removeAllViews();
        roomLayout.setLayoutTransition(null);
        roomLayout.removeAllViews();
        signalImage.setVisibility(View.INVISIBLE);
        statusText.setText("");
        callingUsers = new ArrayList<>();
        incomingUsers = new ArrayList<>();
        userInfos = new HashMap<>();
        userViews = new HashMap<>();

        handler.removeCallbacks(patrolTask);
        handler.removeCallbacks(removePatrolTask);
        clearMediaPlayers();
        closeSocket();

        // The query camera value is the opposite of cameraMode: mode 0 sends camera=1 and mode 1
        // sends camera=0. Automatic reconnection is off, so a dropped connection reaches
        // disconnectListener and the retry dialog instead.
        int camera = (cameraMode == 0) ? 1 : 0;
        try {
            String query = String.format("app_id=%s&camera=%d", app.getAppId(), camera);
            IO.Options options = new IO.Options();
            options.reconnection = false;
            options.query = query;
            socket = IO.socket(serverUrl, options);
            socket.on("connect_error", connectErrorListener);
            socket.on("connect_timeout", connectErrorListener);
            socket.on("error", errorListener);
            socket.on("connect", connectListener);
            socket.on("disconnect", disconnectListener);
            socket.on("user_enter", userEnterListener);
            socket.on("user_leave", userLeaveListener);
            socket.on("user_invite", userInviteListener);
            socket.on("user_uninvite", userUninviteListener);
            socket.on("user_match", userMatchListener);
            socket.on("failure", failureListener);
            socket.connect();
            // This undoes the flag that the closeSocket call above set. A URISyntaxException skips
            // this line, so the flag stays set.
            disconnected = false;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a JSON object that maps user ids to deny end times in seconds. When no JSON object
     * comes back, the map stays empty; a value that is not a number becomes 0, which never denies.
     */
    public final void loadDenyUsers() {
        denyUsers = new HashMap<>();
        JSONObject json = SafeJsonObject.fromString(prefs.getString("KEY_TALK_ROOM_DENY_USERS", null));
        if (json == null) return;
        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            long value = json.optLong(key, 0);
            denyUsers.put(key, value);
        }
    }

    /**
     * Writes the whole map back, including entries whose time has passed, under the same key that
     * loadDenyUsers reads.
     */
    public final void saveDenyUsers() {
        JSONObject json = new JSONObject(denyUsers);
        prefs.edit().putString("KEY_TALK_ROOM_DENY_USERS", json.toString()).apply();
    }

    /**
     * 拒否ユーザー削除
     */
    @Override
    public void onBlockSuccess(int userId) {
        // Ignored when detached. Otherwise the blocked user's view and call state leave the room.
        if (!isAdded()) return;
        super.onBlockSuccess(userId);
        removeUser(String.valueOf(userId));
    }

    /**
     * インバイト送信
     */
    public final void emitInvite(String userId) {
        // Each emit method sends only while the socket is connected; otherwise the event is
        // dropped without notice. The payload is an object with user_id.
        if ((socket != null) && socket.connected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("user_id", userId);
                socket.emit("invite", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * マッチ送信
     */
    public final void emitMatch(String userId) {
        // Sent in answer to an invite, from handleUserInvite or startCall.
        if ((socket != null) && socket.connected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("user_id", userId);
                socket.emit("match", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * インバイトキャンセル送信
     */
    public final void emitUninvite(String userId) {
        // Sent by cancelCall, including when a new call replaces older ones.
        if ((socket != null) && socket.connected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("user_id", userId);
                socket.emit("uninvite", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 巡回ユーザー追加
     */
    public final void showPatrolUser() {
        // A pending patrol task is cleared first so the view is not shown twice. The patrol view
        // is kept in userViews under a fixed key so removePatrolView can find it, but it lives in
        // patrolLayout, not roomLayout.
        handler.removeCallbacks(patrolTask);
        // 既に表示済みの場合はリターン
        FenneVanUserView userView = userViews.get("00000");
        if (userView != null) return;

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Picks one of five icons, 0 to 4. Tapping the view opens a help page; profile and call
        // clicks do nothing.
        int iconId = (new Random()).nextInt(5);
        // ユーザービューを配置
        userView = new FenneVanUserView(activity);
        userView.setPatrolUser(iconId);
        userView.setVisibility(View.INVISIBLE);
        userView.setListener(new FenneVanUserView.Listener() {
            @Override
            public void onProfileClick(String userId) {
            }

            @Override
            public void onCallClick(String userId) {
            }

            @Override
            public void onItemClick(String userId) {
                openUrl("http://help.talkapp.example/helpcenter/kochiratips/");
            }
        });
        patrolLayout.removeAllViews();
        patrolLayout.addView(userView, 0);

        // view table
        userViews.put("00000", userView);

        // In animation
        userView.slideIn();
        // Starts a new countdown of 3 to 5 presses and schedules removePatrolTask 10 seconds
        // later.
        resetPatrolCount();

        handler.postDelayed(removePatrolTask, 10 * 1000);
    }

    /**
     * 巡回ユーザー削除
     */
    public final void removePatrolView(boolean immediate) {
        // The pending removal is cancelled first so it cannot run after this call. With immediate
        // true, or when the view is not visible, it is removed at once; otherwise it slides out
        // and is removed afterwards if the fragment is still attached. Unlike removePatrolTask,
        // this schedules no next patrol.
        handler.removeCallbacks(removePatrolTask);
        final FenneVanUserView userView = userViews.get("00000");
        if (userView == null) return;
        userViews.remove("00000");

        userView.showIdle();
        if (immediate || (userView.getVisibility() != View.VISIBLE)) {
            patrolLayout.removeView(userView);
        } else {
            userView.slideOut(new CompleteListener() {
                @Override
                public void onComplete() {
                    if (isAdded()) {
                        patrolLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                patrolLayout.removeView(userView);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 巡回レコメンド数リセット
     */
    public final void resetPatrolCount() {
        // nextInt(3) gives 0, 1 or 2, so the countdown is 3, 4 or 5.
        patrolCountdown = new Random().nextInt(3) + 3;
    }

    // Socket Callback
    public final void onSocketError(String jsonString) {
        // ErrorDialogs picks a message from the payload's reason field. An unknown reason uses
        // matching_error_full. The dialog cannot be cancelled, and its button finishes the
        // activity.
        Logger.debug("onError", "onError: " + jsonString);
        SafeJsonObject json = SafeJsonObject.fromString(jsonString);
        String reason = (json != null) ? json.optString("reason") : null;
        ErrorDialogs.ErrorInfo errorInfo = ErrorDialogs.buildErrorInfo(getResources(), reason);
        if (errorInfo.isUnknown) errorInfo.message = getString(R.string.matching_error_full);
        dismissDialog();
        dialog = showOkDialog(errorInfo.message);
        dialog.setCancelable(false);
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if ((activity != null) && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Stops and releases every cached looping player; one-shot players release themselves.
     */
    public final void clearMediaPlayers() {
        for (int i = 0; i < mediaPlayers.size(); i++) {
            MediaPlayer mp = mediaPlayers.valueAt(i);
            mp.stop();
            mp.release();
        }
        mediaPlayers.clear();
    }

    /**
     * Also closes the searching dialog, so every path that shows a new alert removes both kinds
     * first.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dismissMatchingDialog();
    }

    /**
     * Retry clears the field before refreshSession, so a later disconnect can show this dialog
     * again through showErrorIfIdle. Back finishes the activity.
     */
    public final void showConnectionErrorDialog() {
        dismissDialog();
        dialog = showDialog(null, null, getString(R.string.connection_error_failed), getString(R.string.button_retry), getString(R.string.button_back));
        dialog.setCancelable(false);
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = null;
                refreshSession();
            }
        });
    }

    /**
     * Replaces any searching dialog still open, so only one is ever shown.
     */
    public final void showMatchingDialog() {
        dismissMatchingDialog();
        matchingDialog = SearchingDialog.newInstance();
        matchingDialog.show(getFragmentManager());
    }

    /**
     * 非公開ユーザーダイアログ
     */
    public final void showNotPublicUserDialog() {
        // Not stored in dialog, so dismissDialog does not close it. Dismissing it finishes the
        // activity if the fragment is attached.
        CloudAlertDialog notPublicDialog = showOkDialog(getString(R.string.error_not_public_user_me));
        notPublicDialog.setCancelable(false);
        notPublicDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAdded()) {
                    getActivity().finish();
                }
            }
        });
    }

    public final void showUserMenu(String userId) {
        // Only users with stored profiles get a menu. Deny rejects the user for 15 minutes, call
        // starts or answers a call, and report goes to openReport.
        UserProfile userInfo = userInfos.get(userId);
        if (userInfo == null) return;
        UserProfileDialog dialog = UserProfileDialog.Factory.newInstance(userInfo);
        dialog.setListener(new UserProfileDialog.ActionListener() {
            @Override
            public void onDeny(String user) {
                rejectUser(user);
            }

            @Override
            public void onCall(String user) {
                startCall(user);
            }

            @Override
            public void onReport(String user) {
                openReport(user);
            }
        });
        dialog.show(getFragmentManager());
    }

    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The collections are created here so listeners and lifecycle methods find them before the
        // first session. startSocket later replaces all of them except mediaPlayers and denyUsers.
        super.onCreate(savedInstanceState);

        mediaPlayers = new SparseArray<>();
        callingUsers = new ArrayList<>();
        incomingUsers = new ArrayList<>();
        userInfos = new HashMap<>();
        userViews = new HashMap<>();
        denyUsers = new HashMap<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the views, wires the back, camera and profile-edit buttons, and fills in the login
        // user's name, detail and avatar.
        View view = inflater.inflate(R.layout.fragment_talk_room, container, false);

        tabImage = (ImageView) view.findViewById(R.id.Image_Tab);
        patrolLayout = (FrameLayout) view.findViewById(R.id.Layout_Patrol);
        roomLayout = (LinearLayout) view.findViewById(R.id.Layout_Room);
        statusText = (TextView) view.findViewById(R.id.Text_Status);
        signalImage = (ImageView) view.findViewById(R.id.Image_Signal);
        ImageView myAvatarImage = view.findViewById(R.id.Image_My_Avatar);
        TextView myNameText = view.findViewById(R.id.Text_My_Name);
        TextView myProfileText = view.findViewById(R.id.Text_My_Detail);

        // Back button
        view.findViewById(R.id.Button_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Change camera
        view.findViewById(R.id.Button_Left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousCamera();
            }
        });
        view.findViewById(R.id.Button_Right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextCamera();
            }
        });

        // プロフィール編集
        View userInfoLayout = view.findViewById(R.id.Layout_UserInfos);
        AndroidUtils.enableTouchFeedback(userInfoLayout, 10);
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ProfileEditActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        // ユーザー情報
        Resources r = getResources();
        UserProfile user = app.getLoginUser();
        // Without a login user, onWithdrawalDone is called and the view is returned before the
        // rest of the setup.
        if (user == null) {
            onWithdrawalDone();
            return view;
        }

        myNameText.setText(user.getDisplayName(r));
        myProfileText.setText(PrefectureFormatter.getDetailForFenneVan(user, r));

        if (user.hasAvatarUrl()) {
            Picasso.get()
                    .load(user.getAvatarUrl())
                    .into(myAvatarImage);
        } else {
            myAvatarImage.setImageResource(R.drawable.profile_no_image_l);
        }

        // Status text
        statusText.setText("");
        // Signal image
        signalImage.setVisibility(View.INVISIBLE);

        // Update button
        updateButton = view.findViewById(R.id.Button_Update);
        AndroidUtils.enableTouchFeedback(updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press counts toward the patrol view: the countdown falls by one before the
                // session reloads, and onConnected shows the view once it reaches zero.
                patrolCountdown--;
                refreshSession();
            }
        });

        // 巡回ユーザー準備
        resetPatrolCount();

        // The block list loads once per view creation, and addUserView reads it from the login
        // user.
        loadRelativeUsers();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Deny entries are read from preferences here, and rejectUser writes them back.
        loadDenyUsers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts with no dialogs. A private profile or a missing email shows a dialog
        // instead of connecting; otherwise a leftover patrol view is removed without animation and
        // the session starts.
        dismissDialog();

        UserProfile profile = app.getLoginUser();
        if (profile == null) return;
        if (!profile.isPublic) {
            showNotPublicUserDialog();
        } else if (!profile.hasEmail) {
            CloudAlertDialog confirmDialog = showOkDialog(getString(R.string.need_confirm_email));
            confirmDialog.setCancelable(false);
            confirmDialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            removePatrolView(true);
            prepareConnection();
        }
    }

    @Override
    public void onPause() {
        // A session lives only while the fragment is resumed: the socket, dialogs, sounds and
        // patrol timers all stop here, and onResume reconnects.
        closeSocket();
        dismissDialog();

        clearMediaPlayers();
        handler.removeCallbacks(patrolTask);
        handler.removeCallbacks(removePatrolTask);
        super.onPause();
    }
}
