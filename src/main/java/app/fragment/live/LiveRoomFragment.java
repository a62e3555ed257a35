/*
 * Builds the shared live-room screen: it turns socket room events into UI updates, shows chips one
 * at a time in arrival order, and ties request and timer cleanup to the fragment lifecycle. Each
 * socket listener parses its payload on the socket's thread and passes the UI or state work to
 * runOnUi. Chip notices wait in pendingChips, and drainPendingChips shows the oldest one whose
 * ChatData is ready. If none is ready, it starts the icon-then-image download for the head of the
 * queue, and that download calls drainPendingChips again when it completes. pendingChip acts as a
 * one-at-a-time gate, and processPendingChip reschedules the drain after each chip. onCreate must
 * run first to build the queue and map before any socket is attached, and onDestroy cancels
 * pending work and detaches the listeners.
 */
package app.fragment.live;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import app.dialog.ChipResultDialog;

import app.home.LiveCommentFragment;
import app.home.VideoFragment;

import app.live.BroadcastState;
import app.live.SocketManager;

import app.model.ChatData;
import app.model.SystemMessage;
import app.model.user.ChipNotice;
import app.model.user.CommentNotice;
import app.model.user.TextNotice;
import app.model.user.User;

import app.model2.BitmapItem;
import app.model2.CancelHandle;
import app.model2.ItemBase;
import app.model2.ShopItem;

import app.net.JsonClient;
import app.net.SignedHttpTask;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.LiveNewCommentFragment;
import yudo.work.saitosan.view.ReceiveChipWebView;
import yudo.work.saitosan.view.TopNotificationView;

/**
 * 配信ルーム画面の共通 Fragment
 *
 * コメント、チップ表示、ソケットイベントの処理を集約する。差異は抽象メソッドで表現する。
 */
public abstract class LiveRoomFragment extends UserActionFragment
        implements LiveNewCommentFragment.CommentSendListener {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name rather than this
     * base class.
     */
    private final String logTag = getClass().getSimpleName();

    // Fragment
    protected TopNotificationView topNotification;
    /**
     * Looked up from the child fragment manager in onActivityCreated, so it is null before then.
     */
    protected LiveCommentFragment commentList;
    protected LiveNewCommentFragment newCommentFragment;
    /**
     * Handle for the chip list request started in onCreate; the callbacks clear it, and onDestroy
     * cancels it if it is still set.
     */
    private CancelHandle cancelHandle;

    // チップ一覧
    protected ArrayList<ShopItem> shopItems;
    /**
     * Built from the same response as shopItems, with one entry per item in the same order.
     * processPendingChip raises its count fields, and the result dialog receives the list. It is
     * null until the list arrives, and counting and label lookup are skipped while it is null.
     */
    protected ArrayList<BitmapItem> bitmapItems;

    // _onRoomChip で届いたデータを一時保管
    private ArrayList<ChipNotice> pendingChips;
    /**
     * Per-chip display data keyed by chip id. prepareChip creates an entry, updateChip and the two
     * downloads fill it in, and isChipReady treats the chip as showable once the entry reports
     * hasBitmaps.
     */
    protected SparseArray<ChatData> chatDataById;
    /**
     * Canceled and cleared in onDestroy whenever a request is stored here.
     */
    protected JsonClient httpTask;
    /**
     * Socket whose room listeners are currently registered; attachSocket compares against it to
     * avoid registering twice, and detachSocket clears it.
     */
    protected Socket socket;

    // pause 中にタイムアウトした場合に処理するインスタンス
    protected Runnable pendingPauseTask;

    // 表示中の _onRoomChip のデータ
    private ChipNotice pendingChip;


    /**
     * Set inside the task that finishIfNeeded posts, after onLiveFinished has run; once it is
     * true, later finishIfNeeded calls post nothing.
     */
    private boolean dismissed;     // 終了処理を一度だけ行うための判定

    // イベント終了後の処理
    public enum NextAction {
        FINISH,
        /**
         * Chosen only by the result dialog's onNextLive callback; otherwise nextAction stays
         * FINISH.
         */
        START_NEXT_LIVE,
    };

    // finishする場合は必ずfinishIfNeeded()を通すので以下はその時に参照される
    protected NextAction nextAction = NextAction.FINISH;

    /** ビデオフラグメントを取得する */
    protected abstract VideoFragment getVideoFragment();

    /** チップ WebView を取得する */
    protected abstract ReceiveChipWebView getChipWebView();

    @Override
    public void onEmptyComment() {}

    /**
     * Echoes the sent text into the local comment list as a TextNotice from the logged-in user,
     * with chipId and giftWear passed through unchanged, then empties the input field.
     */
    @Override
    public void onCommentSent(String text, int chipId, long giftWear) {
        TextNotice notice = new TextNotice(chipId, app.getLoginUserId(), text, giftWear);
        commentList.onRoomComment(notice);
        newCommentFragment.clearCommentInput();
    }

    /**
     * Falls back to the common error string when message is null or empty.
     */
    public void showErrorMessage(String message, final boolean finishOnDismiss) {
        String msg = CommonUtils.isNotEmpty(message) ? message
                : getString(R.string.error_common_message);
        showOkDialog(msg).setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The activity is finished only when finishOnDismiss was requested and the
                // fragment is still attached when the dialog closes.
                if (finishOnDismiss && isAdded()) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Reads error.msg from the response body. When json is null or has no "error" key, message
     * stays null and the generic text is shown.
     */
    public void showErrorFromJson(JSONObject json, boolean finishOnDismiss) {
        String message = null;
        if (null != json && json.has("error")) {
            message = json.optJSONObject("error").optString("msg");
        }
        showErrorMessage(message, finishOnDismiss);
    }

    /**
     * Shorthand for an error that always finishes the activity once the dialog is dismissed.
     */
    public void showJsonError(JSONObject json) {
        showErrorFromJson(json, true);
    }


    //
    // チップに関わる処理
    //

    /** チップデータのチェック */
    private boolean isChipReady(int chipId) {
        // Ready requires both an existing entry and loaded images, so a chip that has not been
        // prepared yet is never ready.
        ChatData data = chatDataById.get(chipId);
        return (data != null) && data.hasBitmaps();
    }

    /** ビットマップデータをロードする */
    private void loadChipBitmap(final int chipId) {
        // Does nothing for an id with no entry; prepareChip creates the entry before any download
        // starts.
        final ChatData data = chatDataById.get(chipId);
        if (null == data) {
            return;
        }

        // チップの画像データをダウンロードする
        SignedHttpTask task = new SignedHttpTask(handler);
        task.setUrl(data.chipImage);
        task.setCallback(new SignedHttpTask.ResponseCallback(null) {
            @Override
            public void onError() {
                // A failure is retried immediately, but only while the fragment is resumed; a
                // failure while it is not resumed ends the download chain for this chip.
                if (resumed) {
                    loadChipBitmap(chipId);
                }
            }

            @Override
            public void handleResponse(byte[] response) {
                if (response != null) {
                    // チップのビットマップを保存する
                    ChatData newData = chatDataById.get(chipId);
                    if (null != newData) {
                        newData.chipBitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                        // This is the last step of the icon-then-image chain, after which the chip
                        // can pass isChipReady, so the queue is drained again.
                        drainPendingChips();  // 読み込み完了したのでpending再開
                    }
                }
                else if (resumed) {
                    // 取得失敗したのでもう一度取得しに行く
                    loadChipBitmap(chipId);
                }
            }

            @Override
            public void onCancel() {}
        });
        task.execute(true);
    }

    /** shopitemからチップの情報を更新する
     *
     * shopitemが見つかった場合はチップ情報に反映し、アイコン画像を取得しに行く
     **/
    private void updateChip(int chipId) {
        // Without a matching shop item, including while shopItems is still null, nothing is
        // applied and no download starts, so the entry created by prepareChip stays without
        // images.
        ShopItem item = findShopItem(chipId);
        if (null == item) {
            return;
        }

        // The entry is guaranteed to exist here because prepareChip puts it in the map just before
        // calling this method.
        chatDataById.get(chipId).applyMessage(item);

        // アイコン画像を取得
        loadChipIcon(chipId);
    }

    /** チップアイコンをダウンロードする */
    private void loadChipIcon(final int chipId) {
        final ChatData data = chatDataById.get(chipId);
        if (null == data) {
            return;
        }

        SignedHttpTask task = new SignedHttpTask(handler);
        task.setUrl(data.receivedIcon);
        task.setCallback(new SignedHttpTask.ResponseCallback(null) {
            @Override
            public void onError() {
                if (resumed) {
                    loadChipIcon(chipId);
                }
            }

            @Override
            public void handleResponse(byte[] response) {
                if (response != null) {
                    ChatData newData = chatDataById.get(chipId);
                    if (null != newData) {
                        newData.receivedIconBitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                        // The downloads run strictly in sequence: the chip image is requested only
                        // after the icon has been decoded and stored.
                        loadChipBitmap(chipId); // アイコン読み込みに成功したのでBitmap読み込みへ
                    }
                }
                else if (resumed) {
                    // A null response is retried the same way as an error, only while the fragment
                    // is resumed.
                    loadChipIcon(chipId);
                }
            }

            @Override
            public void onCancel() {}
        });
        task.execute(true);
    }

    /**
     * Returns the first item with a matching id, or null when there is no match or the list has
     * not arrived yet.
     */
    private ShopItem findShopItem(int chipId) {
        if (null == shopItems) {
            return null;
        }
        for (ShopItem item : shopItems) {
            if (item.chipId == chipId) {
                return item;
            }
        }
        return null;
    }

    /**
     * 「_onRoomChip」から来たら保留コメントに保存する
     *
     * 追加後、表示できるチップがあれば表示する
     */
    public void queueChip(ChipNotice chip) {
        // コメントデータを保存
        synchronized (pendingChips) {
            // The notice is kept even while the fragment is detached, so a later drain can still
            // show it.
            pendingChips.add(chip);
        }
        if (!isAdded()) {
            return;
        }

        // pendingCommentsに表示可能なチップがある場合チップを表示する
        runOnUi(new Runnable() {
            @Override
            public void run() {
                drainPendingChips();
            }
        });
    }

    private void queueChipForUser(ChipNotice chip) {
        // Stamps the notice with the current broadcaster's id. If BroadcastState has no
        // broadcaster, the chip is dropped and never queued.
        User currentUser = BroadcastState.getInstance().broadcaster;
        if (null != currentUser) {
            chip.targetUserId = currentUser.id;
            queueChip(chip);
        }
    }

    /**
     * _onRoomExtend の処理
     */
    private void handleExtend(JSONObject data) {
        // Room extension notices are ignored when no broadcast state exists.
        if (!BroadcastState.hasInstance()) {
            return;
        }

        int remainingTime = data.optInt("remaining_time");
        // optInt returns 0 when the key is absent, so a missing remaining_time is recorded as 0.
        BroadcastState.getInstance().recordView(remainingTime);

        int extendTime = data.optInt("extend_time");
        // extend_time is divided by 60 with integer division before formatting, so 600 gives 10
        // and 90 gives 1.
        String text = String.format(getString(R.string.ac_extend_info), extendTime / 60);
        SystemMessage emotion = new SystemMessage(text);
        // The announcement goes into the comment list as a SystemMessage rather than as a user
        // comment.
        commentList.addEmotion(emotion);
    }

    /**
     * Returns BroadcastState's result for the join; the viewer display is refreshed whatever that
     * result is.
     */
    protected boolean joinUser(User user) {
        boolean ret = BroadcastState.getInstance().joinUser(user);
        refreshVideo();
        return ret;
    }

    /**
     * Each join and leave helper updates BroadcastState first, so refreshVideo runs after the
     * viewer state has changed.
     */
    private void joinGuest(String guestId) {
        BroadcastState.getInstance().onUserJoin(guestId);
        refreshVideo();
    }

    private void leaveUser(String userId) {
        BroadcastState.getInstance().onUserLeave(userId);
        refreshVideo();
    }

    private void leaveGuest(String guestId) {
        BroadcastState.getInstance().onUserExit(guestId);
        refreshVideo();
    }

    /** 画面上部から表示するメッセージ */
    private void showMessage(JSONObject data) {
        // Ignores a null payload and an empty or missing "message"; the single text is wrapped in
        // a one-element list for topNotification.show.
        if (data == null) {
            return;
        }
        String msg = data.optString("message");
        if (CommonUtils.isEmpty(msg)) {
            return;
        }
        ArrayList<String> messages = new ArrayList<>();
        messages.add(msg);
        topNotification.show(messages, false);
    }

    /**
     * Default hooks only log; subclasses override them to react to a socket drop or error.
     */
    protected void onSocketDisconnect() {
        Logger.log(logTag, "onSocketDisconnect");
    }

    protected void onSocketError() {
        Logger.log(logTag, "onSocketError");
    }

    /** チップ演出の WebView を表示する */
    private void runChipWebView(String viewHTML) {
        // receivingChip stays true until the web view reports finished or canceled, which stops
        // handlePendingChip from starting a second animation in the meantime.
        receivingChip = true;
        final ReceiveChipWebView webView = getChipWebView();
        webView.load(viewHTML, handler, new ReceiveChipWebView.ResultListener() {
            @Override
            public void onPageLoaded() {
            }

            @Override
            public void onFinished() {
                // Both callbacks reset the view before clearing the flag, so the next animation
                // starts from a reset view.
                webView.reset();
                receivingChip = false;
            }

            @Override
            public void onCancel() {
                webView.reset();
                receivingChip = false;
            }
        });
    }

    /**
     * Guards against overlapping chip animations; runChipWebView sets it and the web view
     * callbacks clear it.
     */
    private boolean receivingChip;

    /** チップ表示処理
     *
     * チップメッセージからチップを表示する
     */
    private void processPendingChip() {
        // Only handlePendingChip calls this, right after setting pendingChip, so null means there
        // is nothing to show.
        if (null == pendingChip) {
            return;
        }

        final VideoFragment vf = getVideoFragment();
        int wait = 0;
        // Without a video fragment, pendingChip is not cleared, so drainPendingChips returns
        // early until something clears it.
        if (null != vf) {
            // bitmapItemsから見つける事が出来れば取得数カウントを増やす
            if (bitmapItems != null) {
                for (ItemBase item : bitmapItems) {
                    if (item.chipId == pendingChip.chipId) {
                        // Only the first bitmapItems entry with the same chip id is counted, once
                        // per chip shown; these counts feed the result dialog.
                        item.count++;
                        break;
                    }
                }
            }

            // VideoFragmentでチップを表示させる
            int chipId = pendingChip.chipId;
            ChatData chatData = chatDataById.get(chipId);
            // showChipEffect receives the chip's ChatData together with the notice's enabled flag.
            getVideoFragment().showChipEffect(chatData, pendingChip.enabled);
            if (pendingChip.enabled) {
                // 表示有効チップの場合は次の処理を遅らせる
                wait = 1000;
            }
            // Clearing pendingChip reopens the gate that drainPendingChips and handlePendingChip
            // check.
            pendingChip = null;
        }

        // pendingCommentsに残っているチップの表示を再開する
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drainPendingChips();
            }
        }, wait);

    }

    /** Socket連結
     *
     * コメント一覧にソケットを渡し、ルームのイベントを登録する
     */
    protected void attachSocket(Socket socket) {
        // The comment list receives the socket on every call, including repeat and null calls;
        // only the room listeners below are guarded.
        if (commentList != null) {
            commentList.connectSocket(socket);
        }

        // Attaching the same socket again returns here, so each listener is registered at most
        // once per socket.
        if (socket == null || socket == this.socket) {
            return;
        }
        this.socket = socket;

        // view ↔ broadcaster
        socket.on("room_join", roomJoinListener);
        socket.on("room_leave", roomLeaveListener);

        // view ↔ guest
        socket.on("room_join_guest", roomJoinGuestListener);
        socket.on("room_leave_guest", roomLeaveGuestListener);

        // チップ表示用処理
        socket.on("room_chip", roomChipListener);
        socket.on("comment_chip", commentChipListener);
        socket.on("comment_chip_done", commentChipDoneListener);

        // 延長アナウンス・通知
        socket.on("room_extend", roomExtendListener);
        socket.on("room_notify", roomNotifyListener);

        // 共通エラーハンドリング
        socket.on("error", errorListener);
        socket.on("disconnect", disconnectListener);
    }

    /**
     * Removes the exact listener instances registered in attachSocket, which is why they are held
     * in final fields. Listeners are removed from whatever socket is passed, but this.socket is
     * forgotten only when it is the same socket.
     */
    protected void detachSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        socket.off("room_join", roomJoinListener);
        socket.off("room_leave", roomLeaveListener);
        socket.off("room_join_guest", roomJoinGuestListener);
        socket.off("room_leave_guest", roomLeaveGuestListener);
        socket.off("room_chip", roomChipListener);
        socket.off("comment_chip", commentChipListener);
        socket.off("comment_chip_done", commentChipDoneListener);
        socket.off("room_extend", roomExtendListener);
        socket.off("room_notify", roomNotifyListener);
        socket.off("error", errorListener);
        socket.off("disconnect", disconnectListener);

        if (socket == this.socket) {
            this.socket = null;
        }
    }

    /** Socket 処理
     *
     * runOnUi() でメインスレッドに切り替えて処理する
     */
    private final Emitter.Listener roomJoinListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Every listener reads args[0] and parses it on the socket's thread, then does its
            // state and view work inside runOnUi, so the log line can run before that work.
            String body = args[0].toString();
            final SafeJsonObject message = SafeJsonObject.fromString(body);
            final User user = new User(message);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    joinUser(user);
                }
            });
            Logger.log(logTag, " _onRoomJoin: " + body);
        }
    };

    private final Emitter.Listener roomLeaveListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            JSONObject message = SafeJsonObject.fromString(body);
            final String userId = message.optString("user_id");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    leaveUser(userId);
                }
            });
            Logger.log(logTag, "_onRoomLeave: " + userId);
        }
    };

    private final Emitter.Listener roomJoinGuestListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            JSONObject message = SafeJsonObject.fromString(body);
            final String guestId = message.optString("guest_id");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    joinGuest(guestId);
                }
            });
            Logger.log(logTag, " _onRoomJoinGuest: " + guestId);
        }
    };

    private final Emitter.Listener roomLeaveGuestListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            JSONObject message = SafeJsonObject.fromString(body);
            final String guestId = message.optString("guest_id");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    leaveGuest(guestId);
                }
            });
            Logger.log(logTag, "_onRoomLeaveGuest: " + guestId);
        }
    };

    private final Emitter.Listener roomChipListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Room chips go through queueChipForUser and then pendingChips, so they are shown one
            // at a time with their effect.
            String body = args[0].toString();
            Logger.log(logTag, "_onRoomChip: " + body);
            SafeJsonObject message = SafeJsonObject.fromString(body);
            final ChipNotice chip = new ChipNotice(message);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    queueChipForUser(chip);
                }
            });
        }
    };

    private final Emitter.Listener commentChipListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            Logger.log(logTag, "_onCommentChip: " + body);
            SafeJsonObject message = SafeJsonObject.fromString(body);
            // Comment chips become CommentNotice objects and are handed to the comment list's own
            // queue, not to pendingChips.
            final CommentNotice notice = new CommentNotice(message);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addCommentNotice(notice);
                }
            });
        }
    };

    private final Emitter.Listener commentChipDoneListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            Logger.log(logTag, "_onCommentChipDone: " + body);
            SafeJsonObject message = SafeJsonObject.fromString(body);
            // The done event is parsed the same way as comment_chip and ends up in the same
            // comment list queue.
            final CommentNotice notice = new CommentNotice(message);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addCommentNoticeDone(notice);
                }
            });
        }
    };

    private final Emitter.Listener roomExtendListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            Logger.log(logTag, "_onRoomExtend: " + body);
            final JSONObject message = SafeJsonObject.fromString(body);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handleExtend(message);
                }
            });
        }
    };

    private final Emitter.Listener roomNotifyListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String body = args[0].toString();
            Logger.log(logTag, "_onRoomNotify: " + body);
            final JSONObject message = SafeJsonObject.fromString(body);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showMessage(message);
                }
            });
        }
    };

    private final Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only the first argument is logged; the UI-thread work is delegated to the
            // overridable onSocketError.
            String error = args[0].toString();
            Logger.log(logTag, "_onError: " + error);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onSocketError();
                }
            });
        }
    };

    private final Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The first argument is logged as the disconnect reason before onSocketDisconnect runs
            // on the UI thread.
            String error = args[0].toString();
            Logger.log(logTag, "_onDisconnect: " + error);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onSocketDisconnect();
                }
            });
        }
    };


    //
    // コメントに関わる処理 ----------------------------------------

    private void addCommentNotice(CommentNotice notice) {
        // Comment chips never pass through drainPendingChips, so they do not wait behind room
        // chips.
        commentList.queueChip(notice);
    }

    private void addCommentNoticeDone(CommentNotice notice) {
        commentList.queueChip(notice);
    }

    /** 利用可能チップ探し
     *
     * pendingCommentsから表示可能なチップを探して表示する
     * 表示可能なチップがなかった場合は先頭のチップの準備を行う
     */
    protected void drainPendingChips() {
        // At most one chip is in progress: while pendingChip is set the drain stops, and
        // processPendingChip schedules the next drain after clearing it.
        if (pendingChip != null) {
            return;
        }

        // Cheap check outside the lock; the size is checked again after the lock is taken.
        if (pendingChips.size() <= 0) {
            return; // コメント + チップ完了済なので何もしない
        }

        synchronized (pendingChips) {
            if (pendingChips.size() <= 0) {
                return; // コメント + チップ完了済なので何もしない 再読込
            }

            // Scans in arrival order and shows the oldest ready chip, so a later chip can overtake
            // an older one that is still downloading. For example, queue [A loading, B ready]
            // shows B and leaves A at the head.
            for (int i = 0; i <  pendingChips.size(); ++i) {
                ChipNotice chip = pendingChips.get(i);
                if (isChipReady(chip.chipId)) {
                    // 時系列順から取り出す
                    pendingChips.remove(i);
                    handlePendingChip(chip);
                    if (chip.enabled) {
                        // Only enabled chips are also added to the comment list; handlePendingChip
                        // plays the effect for every chip it accepts.
                        commentList.addComment(chip);
                    }
                    return;
                }
            }

            // 表示可能なチップがなかったので先頭のチップを準備する
            prepareChip(pendingChips.get(0));
        }
    }

    /**
     * Reports whether the chip can be shown now. The first call for an id creates the entry,
     * applies the shop item, starts the downloads and returns false; later calls only return
     * hasBitmaps.
     */
    public boolean prepareChip(ChipNotice message) {
        ChatData data = chatDataById.get(message.chipId);
        int chipId = message.chipId;

        if (null == data) {
            data = new ChatData();
            chatDataById.put(chipId, data);
            updateChip(chipId);

            // チップ名が無い場合はチップ一覧から取得する
            if (data.chipLabel == null) {
                if (bitmapItems != null) {
                    // The loop has no break, so when ids repeat, the name of the last matching
                    // item is kept.
                    for (ItemBase item : bitmapItems) {
                        if (item.chipId == chipId) {
                            data.chipLabel = item.name;
                        }
                    }
                }
            }

            return false;
        }
        return data.hasBitmaps();
    }

    // チップ表示処理
    protected void handlePendingChip(ChipNotice chip) {
        // Returns without showing anything when the fragment is detached, a chip is already in
        // progress or the chip is null.
        if (!isAdded()) {
            return;
        }
        if (pendingChip != null) {
            return; // Still showing the previous chip => wait
        }
        if (chip == null) {
            return; // invalid
        }

        // 表示開始
        pendingChip = chip;
        // processPendingChip clears pendingChip when a video fragment exists, so the gate reopens
        // for the next drain.
        processPendingChip();

        // When called from drainPendingChips, the entry exists because isChipReady has checked
        // it.
        ChatData chatData = chatDataById.get(chip.chipId);
        // The animation starts only for an enabled chip with HTML while no other animation is
        // running; a chip arriving during one gets only the video effect.
        if (! receivingChip && chip.enabled && CommonUtils.isNotEmpty(chatData.html)) {
            runChipWebView(chatData.html);
        }
    }

    /** チップ保存処理 */
    protected void saveChipState() {
        BroadcastState state = BroadcastState.getInstance();
        // Stores the counting list and the id-to-data map in the shared BroadcastState, which
        // onCreate does once the chip list arrives.
        state.setChips(bitmapItems, chatDataById);
    }

    /** 終了時の処理
     *
     * 結果ダイアログを表示し、閉じたら終了処理を行う
     */
    protected void showNextLive() {
        showNextLiveDialog(null);
    }
    protected void showNextLiveDialog(String message) {
        // Room events are detached before the result dialog opens, so no further chips or joins
        // arrive behind it.
        detachSocket(SocketManager.getInstance().getSocket());
        BroadcastState state = BroadcastState.getInstance();
        ChipResultDialog dialog = ChipResultDialog.newInstance(
                        state.hasSettings(), state.commentCount, bitmapItems);
        dialog.setDismissListener(new ChipResultDialog.DismissListener() {
            @Override
            public void onNextLive() {
                // nextAction is set before finishIfNeeded, so it has its new value when
                // onLiveFinished runs.
                nextAction = NextAction.START_NEXT_LIVE;
                finishIfNeeded();
            }

            @Override
            public void onClosed() {
                finishIfNeeded();
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    protected void refreshVideo() {
        VideoFragment vf = getVideoFragment();
        // Skipped while the fragment is detached or the subclass has no video fragment.
        if (isAdded() && vf != null) {
            vf.refreshViewers();
        }
    }

    private void finishIfNeeded() {
        Activity activity = getActivity();
        // Proceeds only if finishing has not already happened, the activity exists and is not
        // finishing, and the fragment is attached. The work is posted, so onLiveFinished runs
        // after the dismiss callback returns.
        if (!dismissed && activity != null && !activity.isFinishing() && isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLiveFinished();
                    dismissed = true;
                }
            });
        }
    }

    /** 配信終了時に画面遷移する */
    protected abstract void onLiveFinished();

    /** バックグラウンドでタイムアウトした時 */
    protected abstract void onPauseTimeout();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        topNotification = (TopNotificationView) getView().findViewById(R.id.Top_Notifications);
        commentList = (LiveCommentFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Comment_List);
        newCommentFragment = (LiveNewCommentFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_NewComment);
        // This fragment receives the input's send and empty-comment callbacks.
        newCommentFragment.setSendListener(this);

        View margin = getView().findViewById(R.id.View_MarginNewComment);
        // Posted so the input fragment has been laid out and its height is known; the margin view
        // then takes that same height.
        margin.post(new Runnable() {
            @Override
            public void run() {
                View MarginNewComment = getView();
                // The fragment's view can already be gone by the time the posted task runs.
                if (MarginNewComment == null) {
                    return;
                }
                View view = MarginNewComment.findViewById(R.id.View_MarginNewComment);
                int height = newCommentFragment.getView().getHeight();

                // コメント入力欄の高さに合わせる
                LinearLayout.LayoutParams target = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (target != null) {
                    target.height = height;
                } else {
                    // Without existing params, new ones are made with width 1 and the input's
                    // height.
                    target = new LinearLayout.LayoutParams(1, height);
                }
                view.setLayoutParams(target);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // チップ一覧を受信する bitmapItems は利用済チップカウントに使う
        bitmapItems = null;
        // bitmapItems is reset to null first, so chip counting and label lookup are skipped until
        // this response is handled.
        cancelHandle = ShopItem.fetchItemList(app.getApiClient(), "4", null, new ShopItem.ItemsCallback() {
            @Override
            public void onItems(ShopItem[] items) {
                cancelHandle = null;
                // A null result leaves shopItems and bitmapItems unset, so updateChip finds no
                // shop data afterwards.
                if (items == null) {
                    return;
                }
                ArrayList<ShopItem> chipList = new ArrayList<>();
                ArrayList<BitmapItem> bitmapList = new ArrayList<>();
                for (ShopItem item : items) {
                    chipList.add(item);
                    bitmapList.add(new BitmapItem(item));
                }
                shopItems = chipList;
                // Both lists are assigned before saveChipState, so BroadcastState receives the
                // filled list.
                bitmapItems = bitmapList;
                LiveRoomFragment.this.saveChipState();
            }

            @Override
            public void onError(JSONObject res) {
                // An error only drops the handle; the lists keep whatever they held before.
                cancelHandle = null;
            }
        });

        // The queue and map are created before any socket is attached here, so the listeners and
        // queueChip never see them as null.
        pendingChips = new ArrayList<>();
        chatDataById = new SparseArray<>();
        httpTask = null;
        pendingPauseTask = null;

        // Attaches only to a socket that is already connected; attaching later is left to
        // attachSocket callers.
        if (SocketManager.isConnected()) {
            attachSocket(SocketManager.getInstance().getSocket());
        }
    }

    @Override
    public void onDestroy() {
        if (cancelHandle != null) {
            cancelHandle.cancel();
            cancelHandle = null;
        }
        if (httpTask != null) {
            httpTask.cancel();
            httpTask = null;
        }
        if (pendingPauseTask != null) {
            handler.removeCallbacks(pendingPauseTask);
            pendingPauseTask = null;
        }
        // Detaches whatever socket SocketManager currently holds, clearing this.socket when it is
        // the same one.
        detachSocket(SocketManager.getInstance().getSocket());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the first pause schedules the task; a task that is already pending is kept, so
        // repeated pauses do not restart the 60 second countdown.
        if (this.pendingPauseTask == null) {
            this.pendingPauseTask = new Runnable() {
                @Override
                public void run() {
                    onPauseTimeout();
                }
            };
            handler.postDelayed(this.pendingPauseTask, 60000L);    // 60s後にonPauseTimeoutが呼ばれる
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming before the 60 seconds pass cancels the timeout, so onPauseTimeout never runs
        // for that pause.
        if (this.pendingPauseTask != null) {
            handler.removeCallbacks(this.pendingPauseTask);
            this.pendingPauseTask = null;
        }
    }
}
