/*
 * Host side of a live room: it links the header, video, center and comment-list child fragments to
 * the shared BroadcastState and starts the broadcast session. It also reacts to socket, session
 * and speech events. In onActivityCreated the children are looked up and configured, and the media
 * session starts unless the room is a chat room. onResume attaches three socket room-event
 * listeners, and onDestroy detaches them. Errors, disconnects and room events all pass through
 * releaseRoomAndFinish, which tears down the camera and the session. The shared alertShown flag
 * makes sure at most one error dialog appears, and later room-end events are ignored once it has
 * been shown.
 */
package yudo.work.saitosan.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.log2.Logger;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import app.dialog.CloudAlertDialog;
import app.home.VideoFragment;
import app.fragment.live.LiveRoomFragment;
import app.live.BroadcastState;
import app.live.LiveBroadcastSession;
import app.live.LiveMediaMaker;
import app.live.SocketManager;
import app.model.RoomEvent;
import app.model.RoomType2;
import app.model.user.User;
import app.util.CameraPreviewHelper;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CreateLiveHostActivity;
import yudo.work.saitosan.fragment.parts.LiveCenterHostFragment;
import yudo.work.saitosan.fragment.parts.LiveCommentListHostFragment;
import yudo.work.saitosan.fragment.parts.LiveHeaderHostFragment;
import yudo.work.saitosan.fragment.parts.LiveVideoHostFragment;
import yudo.work.saitosan.view.ReceiveChipWebView;

public class LiveHostFragment extends LiveRoomFragment implements LiveBroadcastSession.SessionListener, LiveCenterHostFragment.SpeechListener, LiveCommentListHostFragment.SpeechCallback {
    public CameraPreviewHelper cameraHelper;

    public LiveHeaderHostFragment headerFragment;
    public LiveVideoHostFragment videoFragment;
    public LiveCenterHostFragment centerFragment;
    public LiveCommentListHostFragment commentList;
    public ReceiveChipWebView chipWebView;

    public boolean alertShown = false;

    /**
     * Socket.IO calls listeners on its own event thread, so each listener only logs and posts its
     * handler method through the inherited handler instead of touching views directly.
     */
    public Emitter.Listener terminateListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveHostFrag", "_onRoomTerminate");
            handler.post(LiveHostFragment.this::handleTerminate);
        }
    };

    public Emitter.Listener timeoutListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveHostFrag", "_onRoomTimeOut");
            handler.post(LiveHostFragment.this::handleTimeout);
        }
    };

    public Emitter.Listener endListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveHostFrag", "_onRoomEnd");
            handler.post(LiveHostFragment.this::handleEnd);
        }
    };

    private void handleTerminate() {
        showTerminateMessage();
    }

    private void handleTimeout() {
        cleanupOnTimeout();
    }

    private void handleEnd() {
        finishOnEnd();
    }

    @Override
    public void onPauseTimeout() {
    }

    @Override
    public void onLiveFinished() {
        // nextAction comes from the superclass; when it asks for another broadcast, the create
        // screen is started before this activity finishes, so the user lands there.
        if (nextAction == NextAction.START_NEXT_LIVE) {
            startActivity(CreateLiveHostActivity.createIntent(getActivity()));
        }
        getActivity().finish();
    }

    @Override
    public void onError(LiveMediaMaker.MediaError error) {
        // Session callbacks can arrive after the fragment is detached; getString and the dialog
        // need an attached fragment.
        if (!isAdded()) return;
        releaseRoom();
        String title = getString(R.string.error_common_message);
        // Any media error other than an unavailable microphone falls back to the generic error
        // text.
        if (error == LiveMediaMaker.MediaError.CanNotUseMic) {
            title = getString(R.string.ac_host_fail_mic_unavaiable);
        }
        showErrorDialog(title);
    }

    @Override
    public ReceiveChipWebView getChipWebView() {
        return chipWebView;
    }

    @Override
    public VideoFragment getVideoFragment() {
        return videoFragment;
    }

    @Override
    public void onDisconnected() {
        if (!isAdded()) return;
        releaseRoom();
        showErrorDialog(getString(R.string.connection_error_failed));
    }

    @Override
    public boolean joinUser(User newUser) {
        boolean ret = super.joinUser(newUser);
        // Only a join the superclass accepted shows up as a join event in the comment list.
        if (ret) {
            RoomEvent event = new RoomEvent();
            event.eventType = RoomEvent.RoomEventType.JoinRoom;
            event.sender = newUser;
            event.userId = newUser.id;
            commentList.addEmotion(event);
        }
        return ret;
    }

    @Override
    public void onSocketError() {
        super.onSocketError();
        if (!isAdded()) return;
        releaseRoom();
        showErrorDialog(getString(R.string.connection_error_failed));
    }

    @Override
    public void onSocketDisconnect() {
        super.onSocketDisconnect();
        if (!isAdded()) return;
        // Unlike onError, this path calls releaseRoomAndFinish rather than releaseRoom, so no
        // room_finish is emitted over the dropped socket.
        releaseRoomAndFinish();
        showErrorDialog(getString(R.string.connection_error_failed));
        alertShown = true;
    }

    @Override
    public void onConnected() {
        // The media maker is started only after the session reports a connection; ChatRoom rooms
        // never start a session, so this is never reached for them.
        LiveBroadcastSession.getInstance().startMediaMaker();
    }

    @Override
    public void onSpeechUnavailable() {
        Logger.debug("sss", "onSpeechError");
        showOkDialog(getString(R.string.error_can_not_start_speech));
        // The disabled state is persisted, so the next onActivityCreated also starts with speech
        // off.
        saveSpeechEnabled(false);
        centerFragment.setSpeechActive(false);
    }

    @Override
    public void refreshVideo() {
        super.refreshVideo();
        // Guarded because refreshVideo can run while the fragment is detached or before
        // centerFragment has been looked up.
        if (isAdded() && centerFragment != null) {
            centerFragment.startViewerUpdate();
        }
    }

    @Override
    public void onSpeechClicked() {
        // Toggles the stored value, which defaults to false: with nothing stored, enabled becomes
        // true, the callback is set, both children switch on and the echo warning toast appears.
        // The callback is only set when turning speech on.
        boolean enabled = !prefs.getBoolean("KEY_ENABLE_SPEECH", false);
        saveSpeechEnabled(enabled);
        if (enabled) commentList.setSpeechCallback(this);
        centerFragment.setSpeechActive(enabled);
        commentList.setSpeechActive(enabled);
        if (enabled) {
            Toast.makeText(getActivity(), getString(R.string.warning_speech_echo), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BroadcastState broadcastState = BroadcastState.getInstance();

        cameraHelper = new CameraPreviewHelper(prefs);

        headerFragment = (LiveHeaderHostFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Header);

        // Logged before broadcaster is dereferenced below, so a missing header or broadcaster
        // shows up in the log just before the failure.
        Logger.debug("LiveHostFragment", String.format("m_pHeaderFrag: %s %s %s", headerFragment, broadcastState, broadcastState.broadcaster));

        headerFragment.setTitle(broadcastState.broadcaster.name);
        headerFragment.onTitleChanged(broadcastState.broadcaster.id);

        videoFragment = (LiveVideoHostFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Video);
        // A ChatRoom hides the video area and gets no camera controller, timer or viewer refresh.
        // The session start further down is skipped for it as well.
        if (broadcastState.liveType == RoomType2.ChatRoom) {
            videoFragment.setVideoVisible(false);
        } else {
            videoFragment.setVideoVisible(true);
            videoFragment.setVideoController(cameraHelper);
            videoFragment.setTimerActive(true);
            videoFragment.refreshViewers();
        }

        centerFragment = (LiveCenterHostFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Center);
        centerFragment.setPlayer(videoFragment);
        centerFragment.onRoomTypeChanged(broadcastState.liveType);
        centerFragment.setStreamController(cameraHelper);
        centerFragment.setSpeechListener(this);

        // The superclass owns the comment list; it is cast to the host type here, and this must
        // happen before its speech state and ad visibility are applied.
        this.commentList = (LiveCommentListHostFragment) super.commentList;
        this.commentList.updateAdVisibility(broadcastState.liveType);
        boolean speechEnabled = prefs.getBoolean("KEY_ENABLE_SPEECH", false);
        centerFragment.setSpeechActive(speechEnabled);
        commentList.setSpeechActive(speechEnabled);

        if (broadcastState.liveType != RoomType2.ChatRoom) {
            // Broadcasting needs a cover URL. Without one, the media error path releases the room
            // and shows the generic error dialog.
            if (broadcastState.coverUrl != null) {
                LiveBroadcastSession.start(getActivity(), app.getLoginUserId(), broadcastState.coverUrl, broadcastState.hashedId, handler, this);
            } else {
                onUnknownMediaError();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_host, container, false);
        // The media state layout starts hidden on the host screen, and the chip web view is reset
        // for each new view.
        view.findViewById(R.id.Layout_MediaState).setVisibility(View.GONE);
        chipWebView = view.findViewById(R.id.WebView_ChipReceive);
        chipWebView.reset();
        return view;
    }

    @Override
    public void onDestroy() {
        // The session is released first; the socket may be null, so listener removal is
        // conditional.
        LiveBroadcastSession.release();
        Socket socket = SocketManager.getInstance().getSocket();
        if (socket != null) {
            socket.off("user_terminate", terminateListener);
            socket.off("room_timeout", timeoutListener);
            socket.off("room_end", endListener);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // videoFragment is nulled by releaseRoomAndFinish, so after a release, resuming skips the
        // timer and viewer refresh.
        if (videoFragment != null) {
            videoFragment.setTimerActive(true);
            videoFragment.refreshViewers();
        }
        if (centerFragment != null) {
            centerFragment.startViewerUpdate();
        }
        Socket socket = SocketManager.getInstance().getSocket();
        if (socket != null) {
            // Removed first so each listener is registered once; removed for good in onDestroy.
            socket.off("user_terminate", terminateListener);
            socket.off("room_timeout", timeoutListener);
            socket.off("room_end", endListener);
            socket.on("user_terminate", terminateListener);
            socket.on("room_timeout", timeoutListener);
            socket.on("room_end", endListener);
        }
    }

    public final void actionFinishRoom() {
        // With a connected socket, the finish request is sent with an empty JSON payload, and the
        // ack only logs its first argument. Otherwise the user goes straight to the next-live
        // dialog with the connection error text.
        if (SocketManager.isConnected()) {
            Socket socket = SocketManager.getInstance().getSocket();
            Logger.debug("LiveHostFragment", "emit ACTION_ROOM_FINISH");
            socket.emit("room_finish", "{}", new Ack() {
                @Override
                public void call(Object... args) {
                    Logger.debug("LiveHostFragment", "ACTION_ROOM_FINISH response " + args[0].toString());
                }
            });

        } else {
            Logger.warn("LiveHostFragment", "actionFinishRoom: " + SocketManager.isConnected());
            showNextLiveDialog(getString(R.string.connection_error_failed));
        }

    }

    public final void showErrorDialog(String message) {
        if (!isAdded()) return;
        // alertShown is never cleared in this class, so after the first dialog every later error
        // message on this instance is dropped.
        if (alertShown) return;
        alertShown = true;
        CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null, message, getString(R.string.ok), null);
        // The dialog cannot be cancelled, so dismissing it through its OK button is what leads to
        // the next-live dialog with the same message.
        dialog.setCancelable(false);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAdded())
                    showNextLiveDialog(message);
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    public final void onUnknownMediaError() {
        onError(LiveMediaMaker.MediaError.Unknow);
    }


    public final void finishOnEnd() {
        // After an error dialog, a room_end event is ignored, because that dialog already leads to
        // the next-live dialog.
        if (alertShown) {
            return;
        }
        releaseRoomAndFinish();
        showNextLive();
    }

    public final void showTerminateMessage() {
        // The room is torn down before the report message is shown; if an alert is already up,
        // only the teardown takes effect.
        releaseRoomAndFinish();
        showErrorDialog(getString(R.string.ac_end_report));
    }

    public final void cleanupOnTimeout() {
        releaseRoomAndFinish();
    }

    public void releaseRoom() {
        // Local teardown runs before room_finish is emitted, so the camera and session are
        // released even when the socket is down.
        releaseRoomAndFinish();
        actionFinishRoom();
    }

    public final void saveSpeechEnabled(boolean enable) {
        // apply writes asynchronously, but later prefs reads in this process already see the new
        // value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_ENABLE_SPEECH", enable);
        editor.apply();
    }

    public final void releaseRoomAndFinish() {
        LiveBroadcastSession.release();
        // cameraHelper is created in onActivityCreated, so this method expects that call to have
        // happened. The listener is cleared before the camera is released, so no camera callback
        // fires into this fragment afterwards.
        cameraHelper.setListener(null);
        cameraHelper.releaseCamera();
        if (videoFragment != null) {
            videoFragment.showEndScreen();
            // Clearing the reference means the end screen is shown only once, even when several
            // teardown paths run one after another.
            videoFragment = null;
        }
        if (centerFragment != null) {
            centerFragment.hideControls();
        }
        // The comment list is notified last, after the video and controls have been switched to
        // their ended state.
        commentList.onDataReady();
    }
}
