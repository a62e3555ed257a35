/*
 * Hosts a karaoke room and drives the join handshake over the shared socket. onCreate resets the
 * RoomSession singleton and seeds it from intent extras. onResume then opens the room at most
 * once, first building a session through SessionMaker when a guest has no connection. A creator
 * only refreshes the fragment. A guest emits room_start_join, may pay points in a dialog, then
 * emits room_finish_join, and handleRoomInfo copies the reply into RoomSession and the fragment.
 * finish releases the socket holder and clears the session singleton.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.PointPayDialog;
import app.karaoke.live.RoomSession;
import app.karaoke.live.SessionMaker;
import app.karaoke.live.SocketHolder;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;
import app.model.RoomType;
import app.model.User;
import app.model.user.ChipNotice;
import app.model.user.TextNotice;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.KaraokeRoomFragment;

public class KaraokeRoomActivity extends KaraokeBaseActivity {

    public KaraokeRoomFragment _roomFragment;
    /**
     * Set by openRoom and never cleared here, so later resumes (after the pay dialog, for example)
     * do not open or join again.
     */
    public boolean _joined;
    public boolean _creator;
    public boolean _fromShareLink;
    /**
     * True while SessionMaker runs, so a resume during that async setup does not start a second
     * connection; onSuccess leaves it set, but openRoom then sets _joined.
     */
    private boolean _connecting;

    /**
     * Guest entry: creator is false, there is no remaining time or name, and the share-link flag
     * is false; returns null when activity is null.
     */
    public static Intent createIntent(final Activity activity, final int roomId) {
        return KaraokeRoomActivity.createShareLinkIntent(activity, roomId, false);
    }

    public static Intent createShareLinkIntent(final Activity activity, final int roomId, final boolean fromShareLink) {
        final Intent intent = KaraokeRoomActivity.createRoomIntent(activity, roomId, 0, null, 0, false);
        intent.putExtra("KEY_FROM_SHARE_LINK", fromShareLink);
        return intent;
    }

    /**
     * Remaining time is stored only when positive and the name only when non-empty, so onCreate
     * falls back to 0 and "" in those cases; returns null for a null activity.
     */
    public static Intent createRoomIntent(
        final Activity activity, final int roomId, final int remainTime, final String roomName, final int roomType, final boolean creator
    ) {
        if (activity == null) return null;

        final Intent intent = new Intent(activity, KaraokeRoomActivity.class);
        intent.putExtra("KEY_ROOM_ID", roomId);
        intent.putExtra("KEY_CREATOR", creator);
        intent.putExtra("KEY_LOCK_TYPE", roomType);
        if (remainTime > 0) intent.putExtra("KEY_REMAIN_TIME", remainTime);
        if (CommonUtils.isNotEmpty(roomName)) {
            intent.putExtra("KEY_ROOM_NAME", roomName);
        }
        return intent;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver appBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LB_EVENT_APP_GO_TO_BACKGROUND".equals(intent.getAction())) {
            }
        }
    };

    public LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_karaoke_room);

        // Without a logged-in user the method returns before the receiver is registered, leaving
        // localBroadcastManager null; onDestroy checks for that.
        final User user = app.getLoginUser();
        if (user == null) {
            this.restartApp();
            return;
        }

        final Intent intent = this.getIntent();
        final RoomSession roomSession = RoomSession.getInstance();
        // Reset before seeding so that members, counts and events from a previous room do not
        // carry into this one.
        roomSession.reset();
        // The room id extra is stored through setRoomId and later sent as the "id" of
        // room_start_join.
        final int roomId = intent.getIntExtra("KEY_ROOM_ID", 0);
        final int countDown = intent.getIntExtra("KEY_REMAIN_TIME", 0);
        // Defaults to true when the extra is absent; intents built by createRoomIntent always
        // carry it.
        _creator = intent.getBooleanExtra("KEY_CREATOR", true);
        _fromShareLink = intent.getBooleanExtra("KEY_FROM_SHARE_LINK", false);
        roomSession.setRoomId(roomId);
        roomSession.startCountdown(countDown);
        roomSession.lockType = intent.getIntExtra("KEY_LOCK_TYPE", -1);
        // A lock type of 3 means ChatRoom; any other value, including the -1 default, means
        // Normal. A guest's join reply later overwrites both fields.
        roomSession.roomType = roomSession.lockType == 3 ? RoomType.ChatRoom : RoomType.Normal;
        roomSession.selfId = app.getLoginUserId();
        roomSession.addMember(app.getLoginUser());
        // A creator receives no join reply, so it seeds itself as host, the only online member and
        // the only join.
        if (_creator) {
            roomSession.hostUid = user.getIdNumber();
            roomSession.onlineCount = 1;
            roomSession.totalJoins = 1;
            roomSession.addMemberId(user.id);
        }

        // Taken from the layout; openRoom and handleRoomInfo use it without a null check.
        _roomFragment = (KaraokeRoomFragment)this.getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);

        roomSession.roomName = intent.hasExtra("KEY_ROOM_NAME") ? intent.getStringExtra("KEY_ROOM_NAME") : "";

        final IntentFilter filter = new IntentFilter("LB_EVENT_APP_GO_TO_BACKGROUND");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(appBackgroundReceiver, filter);
    }

    @Override
    public void onDestroy() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (localBroadcastManager != null) localBroadcastManager.unregisterReceiver(appBackgroundReceiver);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The fragment is told to pause before the socket holder is released and the session
        // singleton cleared. Any finish path, including the pay dialog's cancel, takes this
        // teardown.
        if (_roomFragment != null) _roomFragment.onPauseRequested();
        SocketHolder.release();
        RoomSession.clearInstance();
        super.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prevents a second join when the activity resumes after a dialog or a background trip.
        if (_joined || _connecting) return;
        // A creator never reconnects here: without a live socket it shows the connection error and
        // finishes.
        if (_creator) {
            if (SocketHolder.isConnected()) this.openRoom();
            else this.showMessageAndFinish(this.getString(R.string.connection_error_failed));
        } else {
            if (SocketHolder.isConnected()) {
                this.openRoom();
            } else {
                this.connectAndEnter();
            }
        }
    }

    /**
     * Drops any stale socket first, then connects asynchronously. Success continues to openRoom;
     * failure clears _connecting, shows the error and finishes.
     */
    public final void connectAndEnter() {
        SocketHolder.release();
        _connecting = true;
        this.setProgressVisibility(View.VISIBLE);
        new SessionMaker(app.getApiClient(), this.handler).start(app.getAppId(), new SessionMaker.ResultCallback() {
            @Override
            public void onFailure() {
                _connecting = false;
                setProgressVisibility(View.GONE);
                showMessageAndFinish(getString(R.string.connection_error_failed));
            }

            @Override
            public void onSuccess() {
                setProgressVisibility(View.GONE);
                openRoom();
            }
        });
    }

    /**
     * _joined is set before anything else so that re-entry through onResume is blocked. A creator
     * refreshes with no performance data; a guest starts the server join.
     */
    public final void openRoom() {
        _joined = true;
        _roomFragment.registerSocketListeners();
        if (_creator) _roomFragment.refreshRoomState(null);
        else this.emitStartJoin();
    }

    /**
     * Parses the first ack argument. An unparsable reply shows the common error and finishes. An
     * ok reply with point <= 0 goes straight to finishJoinRoom. A positive point opens a pay
     * dialog: for example point 100 with remaining_time 30 shows 100 with a 30-second countdown.
     * Paying calls finishJoinRoom(100); cancelling finishes the activity. A reply that is not ok
     * goes to showErrorResponse.
     */
    public final void handleStartJoinResult(final Object... args) {
        final JSONObject result = SafeJsonObject.fromString(args[0].toString());
        if (result == null) {
            this.showMessageAndFinish(this.getString(R.string.error_common_message));
        } else {
            if (result.optBoolean("ok")) {
                final int point = result.optInt("point");
                final int countDown = result.optInt("remaining_time");
                if (point <= 0) {
                    this.finishJoinRoom(point);
                } else {
                    final PointPayDialog dialog = PointPayDialog.newInstance(
                        point
                        , getString(R.string.karaoke_room_join_paying_title)
                        , getString(R.string.karaoke_room_join_paying_message)
                    );
                    dialog.showDialogWithTag(getSupportFragmentManager(), null);
                    dialog.startCountdown(countDown);
                    dialog.setTryLater(false);
                    dialog.setListener(new PointPayDialog.PayListener() {
                        @Override
                        public void onPaid() {
                            finishJoinRoom(point);
                        }

                        @Override
                        public void onCancel() {
                            if (!isFinishing()) finish();
                        }
                    });
                }
            } else {
                this.showErrorResponse(result, true);
            }
        }
    }

    /**
     * Emits only when the socket is connected; otherwise nothing happens and no error is shown.
     * The point travels through the ack so the local charge happens only after an ok room-info
     * reply.
     */
    public final void finishJoinRoom(final int point) {

        final Socket socket = SocketHolder.getInstance().getSocket();
        if (socket != null && socket.connected()) {
            Logger.debug(this.tag, "emit ACTION_FINISH_JOIN_ROOM");
            this.setProgressVisibility(View.VISIBLE);
            socket.emit("room_finish_join", "{}", new FinishJoinAck(this, point));
        }
    }

    /**
     * Reads the finish-join reply into RoomSession. The paid points are deducted from the local
     * user only here, on an ok reply: for example point 100 calls consumePoints(100), while 0
     * skips it. Missing counts default to 0.
     */
    public final void handleRoomInfo(final int point, final Object... args) {
        final SafeJsonObject roomInfo = SafeJsonObject.fromString(args[0].toString());
        if (roomInfo == null) {
            this.showErrorResponse(null, true);
            return;
        }
        if (roomInfo.optBoolean("ok")) {
            if (point > 0) app.getLoginUser().consumePoints(point);
            final RoomSession roomSession = RoomSession.getInstance();
            roomSession.lockType = roomInfo.optInt("lock_type");
            roomSession.roomType = RoomType.fromString(roomInfo.optString("room_type"));
            roomSession.hostUid = roomInfo.optInt("user_id");
            roomSession.onlineCount = roomInfo.optInt("member_count", 0);
            roomSession.totalJoins = roomInfo.optInt("member_total", 0);
            roomSession.roomName = roomInfo.optString("name");

            // Each malformed user entry is logged and skipped; the remaining entries are still
            // added.
            final JSONArray users = roomInfo.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    try {
                        final JSONObject json = users.getJSONObject(i);
                        roomSession.putMember(new app.model.user.User(json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Active user ids are added by their string form, alongside the members already seeded
            // in onCreate.
            final JSONArray activeUsers = roomInfo.optJSONArray("active_users");
            if (activeUsers != null) {
                for (int i = 0; i < activeUsers.length(); i++) {
                    roomSession.addMemberId(activeUsers.optString(i));
                }
            }
            roomSession.activeCount = roomInfo.optInt("active_guest_count");

            // Comments become TextNotice events in array order; an entry that fails to parse is
            // skipped.
            final JSONArray comments = roomInfo.optJSONArray("comments");
            TextNotice textNotice;

            if (comments != null) {
                for (int i = 0; i < comments.length(); i++) {
                    try {
                        final JSONObject commentJSON = comments.getJSONObject(i);
                        textNotice = new TextNotice(commentJSON);
                        roomSession.addEvent(textNotice);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Each chip is recorded twice: against its target user and as an event in the same
            // event stream as the comments.
            final JSONArray chips = roomInfo.optJSONArray("chips");
            ChipNotice chipNotice;
            if (chips != null) {
                for (int i = 0; i < chips.length(); i++) {
                    try {
                        final JSONObject chipJSON = chips.getJSONObject(i);
                        chipNotice = new ChipNotice(chipJSON);
                        roomSession.addChip(chipNotice.targetUserId, chipNotice.chipId);
                        roomSession.addEvent(chipNotice);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The array index is passed as the song's position, together with the user id and the
            // title.
            final JSONArray songs = roomInfo.optJSONArray("songs");
            if (songs != null && songs.length() > 0) {
                for (int i = 0; i < songs.length(); i++) {
                    final JSONObject song = songs.optJSONObject(i);
                    _roomFragment.showSelectedSong(
                        song.optString("user_id"),
                        i,
                        song.optString("title")
                    );
                }
            }
            // The server's remaining time replaces the countdown started from the intent extra in
            // onCreate.
            roomSession.startCountdown(roomInfo.optInt("remaining_time"));
            // The performance object is passed to the fragment; the creator path passes null
            // instead.
            final SafeJsonObject progressJSON = SafeJsonObject.fromJsonObject(roomInfo.optJSONObject("performance"));
            _roomFragment.refreshRoomState(progressJSON);
        } else {
            this.showErrorResponse(roomInfo, true);
        }
    }

    /**
     * Does nothing when the socket is not connected. The payload carries the room id, plus source
     * "link" for share-link entries: room 42 opened from a link sends {"id":42,"source":"link"}.
     */
    public final void emitStartJoin() {
        final Socket socket = SocketHolder.getInstance().getSocket();
        if (socket != null && socket.connected()) {
            final JSONObject json = new JSONObject();
            try {
                json.put("id", RoomSession.getInstance().getRoomId());
                if (_fromShareLink) json.put("source", "link");
            } catch (JSONException e) {
                e.printStackTrace();
                this.showMessageAndFinish(this.getString(R.string.error_common_message));
                return;
            }
            Logger.debug(this.tag, "emit ACTION_START_JOIN_ROOM: " + json);
            this.setProgressVisibility(View.VISIBLE);
            // The ack runs off the UI thread, so the result is posted with runOnUiThread. The
            // isFinishing check skips posting once the activity is closing.
            socket.emit("room_start_join", json, new Ack() {
                @Override
                public void call(final Object... args) {
                    Logger.log("ACTION_START_JOIN_ROOM", args);
                    if (isFinishing()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisibility(View.GONE);
                            handleStartJoinResult(args);
                        }
                    });
                }
            });
        }
    }

    /**
     * Only the back key's release is routed to the fragment and consumed, so the default back
     * handling does not run while the fragment exists. Without the fragment the event goes to
     * super.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
            if (_roomFragment != null) {
                _roomFragment.handleBackPress();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
