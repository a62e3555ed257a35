/*
 * Runs the viewer side of a live room: it builds a session, joins the room over a socket.io
 * connection, shows the stream or chat, and handles chips, purchases and the end of the room.
 * onResume starts joinRoom. SessionMaker.startLive then leads to sendStartJoin, whose
 * "room_start_join" ack goes to handleStartJoin. That either asks for payment through
 * showPayingDialog or calls sendFinishJoin, and the "room_finish_join" ack reaches
 * handleFinishJoin, which loads the room into the shared BroadcastState and attaches the room
 * event listeners. Ending, kicking, leaving and socket failures all stop media, and the ones that
 * go through SocketManager mark it idle first.
 */
package yudo.work.saitosan.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.live.BroadcastState;
import app.live.SessionMaker;
import app.live.SocketManager;
import app.core.ui.dialog.AdDialog;
import app.dialog.BuyItemByChipDialog;
import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.WatchPointDialog;
import app.fragment.live.LiveRoomFragment;
import app.home.VideoFragment;
import app.model.RoomType2;
import app.model.user.ChipNotice;
import app.model.user.EmotionNotice;
import app.model.user.TextNotice;
import app.model.user.User;
import app.model.user.UserMessageNotice;
import app.model2.ItemInfo;
import app.model2.ShopItem;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ShopInAppActivity;
import yudo.work.saitosan.fragment.parts.LiveCenterGuestFragment;
import yudo.work.saitosan.fragment.parts.LiveHeaderGuestFragment;
import yudo.work.saitosan.fragment.parts.LiveVideoGuestFragment;
import yudo.work.saitosan.view.ChipListView;
import yudo.work.saitosan.view.ReceiveChipWebView;

/**
 * Guest screen of a live room; it receives chip clicks from ChipListView and chip list toggles
 * from the center child fragment.
 */
public class LiveGuestFragment
        extends LiveRoomFragment
        implements ChipListView.ChipClickListener, LiveCenterGuestFragment.ChipListener {

    /**
     * The three child fragments are looked up in onActivityCreated and stay null until then, so
     * stopMedia and the lifecycle methods check them for null.
     */
    public LiveHeaderGuestFragment headerFragment;
    public LiveVideoGuestFragment videoFragment;
    public LiveCenterGuestFragment centerFragment;
    public View contentView;
    public ChipListView chipListView;
    public ReceiveChipWebView chipWebView;

    /**
     * Held softly, so the paying dialog may already be collected when handleFinishJoin runs; every
     * reader checks get() for null.
     */
    public SoftReference<WatchPointDialog> payDialog;

    /**
     * Set to true only by a successful handleFinishJoin; until then each onResume starts the whole
     * join flow again.
     */
    public boolean joined;
    /**
     * Earliest time in milliseconds at which onVideoRefreshRequested may restart playback; 0 at
     * start, so the first request always goes through.
     */
    public long lastRefreshTime;
    /**
     * The socket that currently carries this fragment's room listeners; attachSocket compares
     * against it to avoid registering the listeners twice.
     */
    public Socket socket;

    /**
     * Chips from the join response that have not been shown yet; null until a join response
     * contains a "chips" array.
     */
    public ArrayList<ChipNotice> pendingChips = null;

    /**
     * Runs on the socket's callback thread and, unlike the room_end and room_kicked listeners,
     * does not post through runOnUi.
     */
    public final Emitter.Listener roomChipDoneListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveGuestFrag", "_onRoomChipDone: " + args[0].toString());
            handleChipDone(args[0].toString());
        }
    };
    /**
     * Parses a finished chip, marks the logged-in user as sender and the current broadcaster as
     * receiver, and queues it for display. The broadcaster comes from BroadcastState;
     * handleFinishJoin calls setBroadcaster before its attachSocket call registers this listener.
     */
    public final void handleChipDone(String data) {
        SafeJsonObject jsonObject = SafeJsonObject.fromString(data);
        ChipNotice notice = new ChipNotice(jsonObject);

        notice.userId = app.getLoginUserId();

        User user = BroadcastState.getInstance().broadcaster;
        notice.targetUserId = user.id;

        queueChip(notice);
    }

    public final Emitter.Listener roomFinishListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveGuestFrag", "_onRoomFinish");
        }
    };

    /**
     * Room end arrives off the UI thread, so the media and dialog work is posted through runOnUi.
     */
    public final Emitter.Listener roomEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveGuestFrag", "_onRoomEnd");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onRoomEnded();
                }
            });
        }
    };

    /**
     * Stops playback and background music, then offers the next live with the default end message.
     */
    public final void onRoomEnded() {
        stopMedia();
        // Marking the socket idle first makes onSocketDisconnect and onSocketError skip their
        // own error dialog and exit when the connection drops after the room has ended.
        SocketManager.getInstance().markIdle();

        String msg = getString(R.string.ac_end_guest_default);
        showNextLiveDialog(msg);
    }

    @Override
    public void onLiveFinished() {
        getActivity().finish();
    }

    public final Emitter.Listener roomKickedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveGuestFrag", "_onRoomKicked");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onRoomKicked();
                }
            });
        }
    };

    /**
     * Same order as onRoomEnded, but first shows a non-cancelable OK dialog. The next-live dialog
     * opens only after that dialog is dismissed and only while the fragment is still added.
     */
    public final void onRoomKicked() {
        stopMedia();
        SocketManager.getInstance().markIdle();

        String msg = getString(R.string.ac_end_kick);
        CloudAlertDialog dlg = showOkDialog(msg);
        dlg.setCancelable(false);
        dlg.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isAdded()) {
                    return;
                }
                showNextLiveDialog(null);
            }
        });
    }

    @Override
    public void onPauseTimeout() {
        videoFragment.setTimerActive(false);
        showNextLiveDialog(getString(R.string.ac_end_timeout));
    }

    @Override
    public ReceiveChipWebView getChipWebView() {
        return chipWebView;
    }

    @Override
    public VideoFragment getVideoFragment() {
        return videoFragment;
    }

    public final void restartVideo() {
        if (videoFragment != null) {
            videoFragment.startPlayback();
        }
    }

    // Restarts playback at most once every 3 seconds
    public void onVideoRefreshRequested() {
        if (lastRefreshTime <= System.currentTimeMillis()) {
            restartVideo();
            lastRefreshTime = System.currentTimeMillis() + 3000;
        }
    }

    @Override
    public void onChipToggled(boolean showOrHide) {
        if (showOrHide) {
            chipListView.show(app.getLoginUser().getTotalPoints());
        } else {
            chipListView.hide();
        }
    }

    @Override
    public void onChipClick(ShopItem item) {
        handlePurchase(item);
    }

    @Override
    public void onSocketDisconnect() {
        super.onSocketDisconnect();

        if (!isAdded()) {
            return;
        }

        SocketManager sm = SocketManager.getInstance();
        if (!sm.isIdle()) {
            stopMedia();
            String msg = getString(R.string.connection_error_failed);
            showMessageThenExit(msg);
        }

    }

    @Override
    public void onSocketError() {
        super.onSocketError();

        if (!isAdded()) {
            return;
        }

        SocketManager sm = SocketManager.getInstance();
        if (!sm.isIdle()) {
            stopMedia();
            String msg = getString(R.string.connection_error_failed);
            showMessageThenExit(msg);
        }
    }

    @Override
    public void attachSocket(final Socket ss) {
        super.attachSocket(ss);
        // Attaching the same listeners twice to one socket would run every room event twice. A
        // different socket gets its own listeners, and super.attachSocket runs in every case.
        if (ss == null || socket == ss) {
            return;
        }

        socket = ss;
        // Four room events are bound here, and detachSocket removes the same four, so the two
        // lists must be changed together.
        ss.on("room_finish", roomFinishListener);
        ss.on("room_end", roomEndListener);
        ss.on("room_kicked", roomKickedListener);
        ss.on("room_chip_done", roomChipDoneListener);
    }

    @Override
    public void handlePendingChip(ChipNotice notice) {
        // Refreshes the comment list after the parent class handles the chip, so the chip entry
        // appears at once.
        super.handlePendingChip(notice);
        commentList.notifyDataChanged();
    }

    @Override
    public void saveChipState() {
        // Chips from the join response may be waiting for the shop item list; they are sent here
        // once it is saved. The chip list is filled with shopItems 100 ms later through the
        // handler.
        super.saveChipState();

        flushPendingChips();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (centerFragment != null) {
                    chipListView.setChipDatas(shopItems);
                }
            }
        }, 100);
    }

    @Override
    public void detachSocket(Socket s) {
        super.detachSocket(s);

        if (s != null) {
            s.off("room_finish", roomFinishListener);
            s.off("room_end", roomEndListener);
            s.off("room_kicked", roomKickedListener);
            s.off("room_chip_done", roomChipDoneListener);
        }

        if (s == socket) {
            socket = null;
        }
    }

    @Override
    public void refreshVideo() {
        super.refreshVideo();

        if (isAdded()) {
            if (centerFragment != null) {
                centerFragment.startViewerUpdate();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header's back button leaves the room through leaveRoom, which marks the socket idle
        // before emitting "room_leave".
        headerFragment = (LiveHeaderGuestFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveRoom();
            }
        });
        videoFragment = (LiveVideoGuestFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Video);
        centerFragment = (LiveCenterGuestFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Center);
        // Chip list show and hide requests from the center fragment come back to onChipToggled.
        centerFragment.setChipListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chip list starts hidden and the chip receive web view is reset, so a recreated view
        // shows no chip state from before.
        View view = inflater.inflate(R.layout.fragment_live_guest, container, false);
        contentView = view.findViewById(R.id.Layout_Content);

        chipListView = (ChipListView) view.findViewById(R.id.View_ChipList);
        chipListView.setListener(this);
        chipListView.hide();

        chipWebView = (ReceiveChipWebView) view.findViewById(R.id.WebView_ChipReceive);
        chipWebView.reset();
        return view;
    }

    @Override
    public void onDestroy() {
        // Media is stopped before super.onDestroy, while the child fragment references are still
        // set.
        stopMedia();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (centerFragment != null) {
            // Connects the center fragment to the video player on every resume.
            centerFragment.setPlayer(videoFragment);
        }

        // Repeats the join on each resume until a join has succeeded.
        if (!joined) {
            joinRoom();
        }
    }

    public final void joinRoom() {
        // Drops the current SocketManager instance so the new session starts with a fresh socket
        // manager.
        SocketManager.releaseInstance();

        // Content stays invisible behind the progress indicator until handleFinishJoin fades it
        // in.
        contentView.setAlpha(0);
        setProgressVisibility(View.VISIBLE);
        SessionMaker maker = new SessionMaker(app.getApiClient(), handler);
        maker.startLive(app.getAppId(), new SessionMaker.SessionCallback() {
            @Override
            public void onSuccess() {
                // The session callback can arrive after the fragment was removed; then it does
                // nothing.
                if (!isAdded()) {
                    return;
                }
                sendStartJoin();
            }

            @Override
            public void onFailure() {
                if (!isAdded()) {
                    return;
                }
                setProgressVisibility(View.GONE);
                showErrorDialog(R.string.error_title, R.string.error_common_message);
            }
        });
    }

    /**
     * Second half of the join: on "ok" it loads broadcaster, viewers, users, comments, emotions,
     * chips, warnings and room type into BroadcastState and the comment list. It then attaches the
     * socket listeners, fades the content in and may show an ad.
     */
    public final void handleFinishJoin(final String data) {
        if (!isAdded()) {
            return;
        }

        SafeJsonObject jsObj = SafeJsonObject.fromString(data);

        boolean success = jsObj.optBoolean("ok");
        if (!success) {
            stopMedia();
            // The second argument is true when no paying dialog is still alive.
            showErrorFromJson(jsObj, payDialog == null || payDialog.get() == null);
            return;
        }

        // joined must be true before the paying dialog is closed below, because that dialog's
        // dismiss listener finishes the activity whenever joined is still false.
        joined = true;

        // success
        if (payDialog != null) {
            WatchPointDialog pd = payDialog.get();
            if (pd != null) {
                pd.closeDialog();
            }
            payDialog.clear();
            payDialog = null;
        }

        BroadcastState bs = BroadcastState.getInstance();
        // remaining_time
        int deadline = jsObj.optInt("remaining_time");
        bs.setDeadline(deadline);

        bs.coverUrl = jsObj.optString("url");
        Logger.debug("LiveGuestFragment", "session.url: " + bs.coverUrl);

        JSONObject json = jsObj.optJSONObject("broadcast_user");
        User broadcastUser = new User(json);
        bs.setBroadcaster(broadcastUser);

        // An empty or missing broadcaster name falls back to the no-name string.
        String title = CommonUtils.isNotEmpty(broadcastUser.name) ? broadcastUser.name : getString(R.string.name_noname);
        headerFragment.setTitle(title);
        headerFragment.onTitleChanged(broadcastUser.id);

        // The logged-in user is added to the room first through joinUser; the users from the
        // response follow through addUser.
        User user = new User();
        user.id = app.getLoginUserId();
        user.name = app.getLoginUser().getDisplayName(getResources());
        user.avatarUrl = app.getLoginUser().getAvatarUrl();

        bs.viewers = jsObj.optInt("viewer_count");
        bs.totalJoins = jsObj.optInt("viewer_total");

        bs.joinUser(user);
        JSONArray ja = jsObj.optJSONArray("users");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                json = ja.optJSONObject(i);
                User u = new User(json);
                bs.addUser(u);
            }
        }

        ja = jsObj.optJSONArray("comments");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                json = ja.optJSONObject(i);
                TextNotice notice = new TextNotice(json);
                commentList.onRoomComment(notice);
            }
        }

        ja = jsObj.optJSONArray("emotions");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                json = ja.optJSONObject(i);
                EmotionNotice notice = new EmotionNotice(json);
                commentList.addEmotion(notice);
            }
        }

        // Chips from the join response are disabled and queued. They are sent now if the chip list
        // has arrived; otherwise saveChipState flushes them later.
        ja = jsObj.optJSONArray("chips");
        if (ja != null) {
            pendingChips = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                json = ja.optJSONObject(i);
                ChipNotice notice = new ChipNotice(json);
                notice.enabled = false;
                pendingChips.add(notice);
            }
            if (shopItems != null) {
                flushPendingChips();
            }
        }

        ja = jsObj.optJSONArray("warnings");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                json = ja.optJSONObject(i);
                UserMessageNotice notice = new UserMessageNotice(json);
                commentList.addWarning(notice);
            }
        }

        RoomType2 type = RoomType2.fromString(jsObj.optString("live_type"));
        bs.liveType = type;
        centerFragment.onRoomTypeChanged(type);
        commentList.updateAdVisibility(bs.liveType);

        // A chat room hides the video and polls viewers through the center fragment; any other
        // type shows the video, starts its timer and refreshes viewers.
        if (bs.liveType == RoomType2.ChatRoom) {
            videoFragment.setVideoVisible(false);
            centerFragment.startViewerUpdate();
        } else {
            videoFragment.setVideoVisible(true);
            videoFragment.setTimerActive(true);
            videoFragment.refreshViewers();
        }

        List<String> features = new ArrayList<>();
        JSONArray feats = jsObj.optJSONArray("features");
        if (feats != null) {
            for (int i = 0; i < feats.length(); i++) {
                String f = feats.optString(i);
                features.add(f);
            }
        }
        features.contains("allow_capture");

        // Comments and warnings were added one by one above; the list is reloaded once here.
        commentList.reloadComments();

        videoFragment.setTimerActive(true);
        // Room events are listened to only after the room state above is filled, so a chip-done
        // event finds the broadcaster set.
        attachSocket(SocketManager.getInstance().getSocket());

        // Cancels any running content animation before the 300 ms fade from alpha 0 to 1.
        contentView.animate().cancel();
        contentView.animate().alpha(1.0f).setDuration(300).start();

        maybeShowAd();
    }

    /**
     * Globals.firstLiveAdShown is read through the class, so it is shared by every join in the
     * process and not reset per room.
     */
    public final void maybeShowAd() {
        boolean needShow = false;
        // Once the first ad was shown, about half the calls show the ad, since 50 of the 100
        // values from nextInt(100) are below 50. Before that it always shows.
        if (Globals.firstLiveAdShown) {
            int r = new Random().nextInt(100);
            if (r < 50) {
                needShow = true;
            }
        } else {
            needShow = true;
        }
        if (needShow) {
            Globals.firstLiveAdShown = true;
            AdDialog.getInstance().show(getFragmentManager());
        }
    }

    /**
     * First join ack: "ok" with a positive "point" price opens the paying dialog. "ok" with no
     * price goes straight to sendFinishJoin without a ticket. Otherwise media stops and the JSON
     * error is shown. A parse failure is only printed, and the progress indicator stays as it was.
     */
    public final void handleStartJoin(String data) {
        try {
            JSONObject json = new JSONObject(data);

            if (json.optBoolean("ok")) {
                int point = json.optInt("point");
                int deadline = json.optInt("remaining_time");
                if (point > 0) {
                    setProgressVisibility(View.GONE);
                    showPayingDialog(point, deadline);
                } else {
                    sendFinishJoin(false);
                }
            } else {
                stopMedia();

                setProgressVisibility(View.GONE);
                showJsonError(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a broadcaster and a positive stream id; without either the click does nothing. POINT
     * items open a purchase dialog carrying the broadcaster and broadcast ids, CHIP items are
     * bought with chips, and other item types are ignored.
     */
    public final void handlePurchase(ShopItem item) {
        BroadcastState bs = BroadcastState.getInstance();

        User user = bs.broadcaster;
        if (user == null) {
            return;
        }
        int streamId = bs.streamId;
        if (streamId <= 0) {
            return;
        }

        ItemInfo.ItemType type = item.type;
        if (type == ItemInfo.ItemType.POINT) {
            JSONObject json = new JSONObject();
            try {
                json.put("user_id", bs.broadcaster.id);
                json.put("broadcast_id", bs.streamId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Globals.viewType = Globals.ViewType.LIVE_CHIP;
            BuyItemDialog dlg = BuyItemDialog.newInstance(item, json);
            dlg.showDialog(getFragmentManager(), BuyItemDialog.class.toString());
            dlg.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
                @Override
                public void onPurchased(ShopItem item) {
                    // After a point purchase the chip list is refreshed with the login user's new
                    // total.
                    chipListView.setUserPoint(app.getLoginUser().getTotalPoints());
                }
            });
        } else if (type == ItemInfo.ItemType.CHIP) {
            BuyItemByChipDialog dlg = BuyItemByChipDialog.newInstance(item, user.id, streamId);
            dlg.showDialog(getFragmentManager(), BuyItemByChipDialog.class.toString());
        }
    }

    public final void openShop() {
        startActivity(ShopInAppActivity.createIntent(getActivity()));
    }

    /**
     * A non-cancelable dialog for paid viewing. Using a ticket finishes the join with use_ticket
     * true. Using points finishes it with false when needPoint <= havingPoint, for example 100
     * needed and 120 held; otherwise the shop opens.
     */
    public final void showPayingDialog(int point, int deadline) {
        String title = getString(R.string.ac_paying_for_watch_title);
        WatchPointDialog dlg = WatchPointDialog.newInstance(title, point, deadline);
        dlg.setCancelable(false);
        dlg.setListener(new WatchPointDialog.PointUseListener() {
            @Override
            public void onTicketUse(String token) {
                sendFinishJoin(true);
            }

            @Override
            public void onPointUse(String token, int needPoint, int havingPoint) {
                if (needPoint <= havingPoint) {
                    sendFinishJoin(false);
                } else {
                    openShop();
                }
            }
        });
        dlg.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing without a finished join counts as cancelling payment and closes the
                // activity.
                if (!joined) {
                    // cancel pay
                    finishActivity();
                }
            }
        });
        dlg.showDialog(getFragmentManager(), null);
        Globals.viewType = Globals.ViewType.LIVE_VIEW;

        payDialog = new SoftReference<>(dlg);
    }

    /**
     * Error dialogs here are non-cancelable, and dismissing them finishes the host activity.
     */
    public final void showErrorDialog(int title, int message) {
        String t = getString(title);
        String m = getString(message);
        showErrorMessage(t, m);
    }

    public final void showErrorMessage(String title, String message) {
        String ok = getString(R.string.ok);
        CloudAlertDialog d = new CloudAlertDialog();
        CloudAlertDialog dialog = CloudAlertDialog.configure(d, title, message, ok, null);
        dialog.showDialog(getFragmentManager(), null);
        dialog.setCancelable(false);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isAdded()) {
                    return;
                }

                LiveGuestFragment.this.getActivity().finish();
            }
        });
    }

    /**
     * Shows the message first and opens the next-live dialog only when it is dismissed while the
     * fragment is still added.
     */
    public final void showMessageThenExit(String message) {
        CloudAlertDialog d = showOkDialog(message);
        d.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isAdded()) {
                    return;
                }
                String msg = getString(R.string.ac_end_guest_default);
                showNextLiveDialog(msg);
            }
        });
    }

    public final void leaveRoom() {
        // The socket is marked idle before "room_leave" is sent, so the disconnect that follows
        // does not show a connection error.
        if (SocketManager.isConnected()) {
            // leave room
            SocketManager.getInstance().markIdle();
            Socket socket = SocketManager.getInstance().getSocket();
            socket.emit("room_leave", "{}");
        }
        stopMedia();
        showNextLiveDialog("");
    }

    public final void sendStartJoin() {
        // Without a connection the whole join starts again from joinRoom, which releases the
        // socket manager and builds a new session.
        if (!SocketManager.isConnected()) {
            joinRoom();
            return;
        }

        BroadcastState bs = BroadcastState.getInstance();
        Socket socket = SocketManager.getInstance().getSocket();
        // A stream id of 0 or less means no room was chosen; the error dialog then closes the
        // activity.
        if (socket == null || !SocketManager.isConnected()
                || bs.streamId <= 0) {
            showErrorDialog(R.string.error_title, R.string.error_common_message);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("room_id", bs.streamId);
            // "source" is sent only for rooms opened from a share link.
            if (bs.fromShareLink) {
                json.put("source", "link");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setProgressVisibility(View.VISIBLE);
        // The ack arrives on the socket thread, so its payload is handed to handleStartJoin
        // through runOnUi.
        final Ack ack = new Ack() {
            @Override
            public void call(Object... args) {
                final String data = args[0].toString();
                Logger.debug("LiveGuestFragment", "ACTION_ROOM_START_JOIN: " + data);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        handleStartJoin(data);
                    }
                });
            }
        };
        socket.emit("room_start_join", json, ack);
    }

    /**
     * Sends "room_finish_join" with use_ticket set from the argument. It returns without any
     * message when the socket is not connected, leaving the paying dialog or progress indicator as
     * they are.
     */
    public final void sendFinishJoin(boolean use) {
        if (!SocketManager.isConnected()) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("use_ticket", use);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("LiveGuestFragment", "emit ACTION_ROOM_FINISH_JOIN " + json);
        setProgressVisibility(View.VISIBLE);

        final Ack ack = new Ack() {
            @Override
            public void call(Object... args) {
                final String data = args[0].toString();
                Logger.debug("LiveGuestFragment", "room_finish_join: " + data);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The progress indicator is hidden before the result is handled, so error
                        // dialogs from handleFinishJoin are not covered by it.
                        setProgressVisibility(View.GONE);
                        handleFinishJoin(data);
                    }
                });
            }
        };

        Socket socket = SocketManager.getInstance().getSocket();
        socket.emit("room_finish_join", json, ack);
    }

    /**
     * Null-safe so that it can run from any state, including failures before the child fragments
     * are set.
     */
    public final void stopMedia() {
        if (videoFragment != null) {
            videoFragment.stopPlayback();
        }
        if (centerFragment != null) {
            centerFragment.releaseBgm();
        }
    }

    /**
     * Each pending chip is queued for the animation and also added to the comment list; the list
     * is reloaded once after the loop.
     */
    public final void flushPendingChips() {
        if (pendingChips != null && pendingChips.size() > 0) {
            for (ChipNotice notice : pendingChips) {
                queueChip(notice);
                commentList.addComment(notice);
            }
            // Cleared after sending so a later flush from saveChipState or a second join
            // response does not send the same chips again.
            pendingChips.clear();
            commentList.reloadComments();
        }
    }
}
