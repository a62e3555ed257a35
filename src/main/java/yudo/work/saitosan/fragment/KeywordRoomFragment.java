/*
 * Runs a live keyword room over a socket.io connection: it joins with the configured URL and
 * keyword, shows the users present, and hands off to the activity once the server reports a match.
 * configure() must be called before the fragment resumes, because each onResume connects and each
 * onPause closes. Socket events arrive off the UI thread and are re-posted with runOnUi to update
 * the adapter, the countdown and dialogs. On connect a one-second countdown starts, and when it
 * runs out the fragment asks the server for a random match. The closing flag separates expected
 * disconnects (pause, error, match) from unexpected ones, which end the activity behind an error
 * dialog.
 */
package yudo.work.saitosan.fragment;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.model.User;
import app.model.UserProfile;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.KeywordRoomActivity;
import yudo.work.saitosan.adapter.KeywordRoomAdapter;

public class KeywordRoomFragment extends UserActionFragment
        implements KeywordRoomAdapter.ActionListener, AdapterView.OnItemClickListener {

    public String url;
    /**
     * Countdown length in seconds, counted from the socket's connect event.
     */
    public int timeLimit;
    public String keyword;
    public boolean videoEnabled;

    public Socket socket;
    public Timer countdownTimer;
    public int remainingSeconds;
    /**
     * True while a disconnect is expected, so disconnectListener shows no error dialog.
     */
    public boolean closing = false;
    /**
     * Set when a random match has been requested on the current connection and reset by connect(),
     * so at most one select_random is sent per connection.
     */
    public boolean matchRequested = false;
    public MediaPlayer mediaPlayer;

    public TextView remainTimeView;
    public ListView listView;
    public KeywordRoomAdapter adapter;

    /**
     * Stops sound and countdown and tears down the socket; it is safe to call repeatedly, since
     * each step checks for null.
     */
    public final void close() {
        stopSound();
        stopTimer();
        // Set before the socket is dropped so a disconnect runnable already queued on the UI
        // thread sees the close as intended.
        closing = true;
        if (socket != null) {
            // Listeners are removed before disconnecting, so this socket fires no further
            // callbacks into the fragment.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * The match is handed on only when the hosting activity is a KeywordRoomActivity; under any
     * other host it is dropped.
     */
    public final void notifyMatched(int userId, String token) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof KeywordRoomActivity) {
            ((KeywordRoomActivity) activity).startCallMatching(userId, token);
        }
    }

    /**
     * Writes one debug line per argument, using message as the tag; with no arguments nothing is
     * logged.
     */
    public final void logArgs(String message, Object... args) {
        for (Object arg : args) {
            Logger.debug(message, String.valueOf(arg));
        }
    }

    /**
     * Closes the connection even when detached, then shows a dialog only if still attached.
     */
    public final void showError(String type) {
        Logger.debug(tag, "onError: " + type);
        close();
        if (!isAdded()) {
            return;
        }
        String msg;
        // Only "TALK_FULL" gets its own message; any other type, including null from an error
        // event with no arguments, gets the generic connection message.
        if ("TALK_FULL".equals(type)) {
            msg = getString(R.string.matching_error_full);
        } else {
            msg = getString(R.string.connection_error_unknown);
        }
        CloudAlertDialog dialog = showOkDialog(msg);
        // The dialog cannot be cancelled, so the user must dismiss it, and dismissing finishes the
        // activity.
        dialog.setCancelable(false);

        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isAdded()) {
                    return;
                }
                finishActivity();
            }
        });
    }

    public final void emitSelectRandom() {
        // 二重送信を防止
        if (matchRequested) {
            return;
        }
        // With no connected socket the flag stays false, so a later call can still send the
        // request.
        if (socket != null && socket.connected()) {
            matchRequested = true;
            socket.emit("select_random", "{}");
        }
    }

    /**
     * Asks the server to match with the tapped user; unlike emitSelectRandom there is no guard
     * against repeated taps.
     */
    public final void selectUser(UserProfile userData) {
        if (socket != null && socket.connected()) {
            JSONObject data = new JSONObject();
            try {
                data.put("user_id", userData.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("select_user", data);
            Logger.debug(tag, "emit select_user: " + data);
        }
    }

    public final void startCountdown() {
        // the first tick decrements immediately
        remainingSeconds = timeLimit + 1;
        startTimer();
    }

    /**
     * Each socket payload is parsed from its string form; every adapter update is skipped once the
     * fragment is detached.
     */
    public final void addUser(String response) {
        if (!isAdded()) {
            return;
        }
        SafeJsonObject user = SafeJsonObject.fromString(response);
        adapter.addItem(user);
        adapter.notifyDataSetChanged();
    }

    public final void removeUser(String response) {
        if (!isAdded()) {
            return;
        }
        SafeJsonObject data = SafeJsonObject.fromString(response);
        String userId = data.optString("user_id");
        adapter.removeByUserId(userId);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with the "users" array from the payload.
     */
    public final void setUserList(String response) {
        if (!isAdded()) {
            return;
        }
        SafeJsonObject data = SafeJsonObject.fromString(response);
        JSONArray items = data.optJSONArray("users");
        adapter.clear();
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
    }

    public final void onMatch(String response) {
        if (!isAdded()) {
            return;
        }
        // Marks the coming disconnect as expected, so the socket drop after a match shows no
        // error.
        closing = true;
        playSound(R.raw.matching_connect, false);

        SafeJsonObject data = SafeJsonObject.fromString(response);
        String userId = data.optString("user_id");
        String token = data.optString("token");
        // user_id must be a decimal integer string, because Integer.parseInt throws on anything
        // else.
        notifyMatched(Integer.parseInt(userId), token);
    }

    /**
     * Any previous player is stopped and released first, so at most one MediaPlayer is held.
     */
    public final void playSound(int resId, boolean loop) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // MediaPlayer.create returns null when the resource cannot be prepared, in which case no
        // sound plays.
        mediaPlayer = MediaPlayer.create(getContext(), resId);
        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(loop);
            mediaPlayer.start();
        }
    }

    /**
     * An empty url makes this a no-op; otherwise any earlier socket is closed and the room UI is
     * reset before reconnecting.
     */
    public final void connect() {
        if (CommonUtils.isEmpty(url)) {
            return;
        }
        close();
        matchRequested = false;
        remainTimeView.setText("-");
        adapter.clear();
        adapter.notifyDataSetChanged();

        // ビデオなしモード: サーバーに伝えるキーワードにアンダースコアとモードを付加
        final String effectiveKeyword = videoEnabled ? keyword
                : keyword + "_mode_novideo";

        IO.Options options;
        try {
            options = new IO.Options();
            // Automatic reconnection is off, so a dropped link reaches disconnectListener and ends
            // the room instead of rejoining silently.
            options.reconnection = false;
            // The keyword is placed into the query string as it is, without URL-encoding.
            options.query = String.format("app_id=%s&keyword=%s",
                    app.getAppId(), effectiveKeyword);
            socket = IO.socket(url, options);
            // All handlers are attached before connect() so no early event is missed.
            socket.on("connect_error", connectErrorListener);
            socket.on("connect_timeout", connectErrorListener);
            socket.on("error", errorListener);
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.on("list", userListListener);
            socket.on("enter", userEnterListener);
            socket.on("leave", userLeaveListener);
            socket.on("match", userMatchListener);
            socket.connect();
            // Cleared only after connect() is started, so from now on an unexpected disconnect
            // shows an error.
            closing = false;
            Logger.debug(tag, "connect to " + url);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only one countdown timer runs; if one exists, the existing count continues.
     */
    public final void startTimer() {
        if (countdownTimer != null) return;
        countdownTimer = new Timer();
        // The timer thread only posts countdownTask, so remainingSeconds and the view are touched
        // on the handler's thread.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(countdownTask);
            }
        }, 0, 1000);
    }

    /**
     * Exceptions from stop/release are caught so that close() still goes on to stop the timer and
     * the socket.
     */
    public final void stopSound() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    public final void stopTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) return;
            remainingSeconds--;
            // Clamped so the view shows 0 and not -1 on the final tick, which also requests the
            // random match and stops further ticks.
            if (remainingSeconds < 0) {
                remainingSeconds = 0;
                // タイムアウト時に自動マッチングをリクエスト
                emitSelectRandom();
                stopTimer();
            }

            String text = String.valueOf(remainingSeconds);
            remainTimeView.setText(text);
        }
    };

    public Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onConnectError", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showError("CONNECTION_ERROR");
                }
            });
        }
    };

    public Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onError", args);
            // The first argument, if any, is used as the error type passed to showError.
            final String message = (args.length > 0)
                    ? args[0].toString() : null;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showError(message);
                }
            });
        }
    };

    public Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("IO.Socket", "Socket.EVENT_CONNECT");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // The countdown starts only once the socket is connected, so time spent
                    // connecting is not counted.
                    startCountdown();
                }
            });
        }
    };

    public Emitter.Listener userListListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onUserList", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // args is captured by the runnable, and its first element is read on the UI
                    // thread.
                    setUserList(args[0].toString());
                }
            });
        }
    };

    public Emitter.Listener userEnterListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onUserEnter", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addUser(args[0].toString());
                }
            });
        }
    };

    public Emitter.Listener userLeaveListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onUserLeave", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    removeUser(args[0].toString());
                }
            });
        }
    };

    public Emitter.Listener userMatchListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onUserMatch", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onMatch(args[0].toString());
                }
            });
        }
    };

    public Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logArgs("_onDisconnect", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Disconnects during close() or after a match are ignored; any other
                    // disconnect ends the room with an error dialog.
                    if (!closing) {
                        showError("DISCONNECTED");
                    }
                }
            });
        }
    };

    @Override
    public void onBlockSuccess(int userId) {
        super.onBlockSuccess(userId);
        // Removes the blocked user from the visible list after the base class handles the block.
        adapter.removeByUserId(String.valueOf(userId));
    }

    @Override
    public void onReport(int position) {
        User user = adapter.getItemAt(position);
        if (user != null) {
            openReport(user.id);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView; it still exists before onResume calls
        // connect(), which clears it.
        adapter = new KeywordRoomAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    // Fragment UI を作成
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyword_room,
                container, false);
        remainTimeView = (TextView) view.findViewById(R.id.Text_RemainTime);
        listView = (ListView) view.findViewById(R.id.List_View);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onBlock(int position) {
        UserProfile userData = adapter.getItemAt(position);
        if (userData != null) {
            confirmBlockUser(userData);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserProfile userData = adapter.getItemAt(position);
        Logger.debug(tag, "onItemClick: " + position + " userData: " + (userData != null ? userData.id : null));
        if (userData != null) {
            selectUser(userData);
        }
    }

    @Override
    public void onPause() {
        // The socket is closed before the base pause runs, so no socket events update views while
        // paused.
        close();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        connect();
    }

    /**
     * Must be called before the fragment resumes; with a null or empty url, connect() does
     * nothing.
     */
    public void configure(String url, int timeLimit, String keyword, boolean videoEnabled) {
        this.url = url;
        this.timeLimit = timeLimit;
        this.keyword = keyword;
        this.videoEnabled = videoEnabled;
    }
}
