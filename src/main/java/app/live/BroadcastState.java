/*
 * Holds one process-wide snapshot of a live room: broadcaster, viewer counts, users keyed by id,
 * chip lists and the countdown deadline. getInstance creates the shared instance on first use, and
 * destroyInstance empties it and drops it. applySettings fills the room fields from a RoomTicket.
 * setStreamState instead takes a socket-supplied stream id and drops the ticket, after which
 * isPermitted returns true and hasSettings returns false. The join and exit handlers only adjust
 * counters, while joinUser and addUser also record the User.
 */
package app.live;

import android.util.SparseArray;

import app.model2.BitmapItem;
import app.model.ChatData;
import app.model.RoomType2;
import app.model.RoomTicket;
import app.model.user.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ライブ配信の状態保持
 */
public class BroadcastState {


    /**
     * Shared instance; null until getInstance runs and null again after destroyInstance.
     */
    public static BroadcastState instance;
    public SparseArray<ChatData> chipImages;
    public ArrayList<BitmapItem> chipItems = new ArrayList<>();
    public User broadcaster;
    public RoomTicket settings;
    public String coverUrl;
    /**
     * Current audience size, kept at 0 or above by the exit handlers, while totalJoins only grows.
     */
    public int viewers;
    public int totalJoins;
    public int streamId;
    public int commentCapacity;
    public int commentCount;
    public String hashedId;
    public RoomType2 liveType;
    /**
     * Absolute end time in epoch seconds, written by setDeadline and read by getRemainingSeconds.
     */
    public long deadline;
    public boolean fromShareLink;
    public int viewCount;
    public HashMap<String, User> usersById = new HashMap<>();


    public static BroadcastState getInstance() {
        if (instance == null) {
            instance = new BroadcastState();
        }
        return instance;
    }


    public static boolean hasInstance() {
        return instance != null;
    }


    public static void destroyInstance() {
        if (instance != null) {
            // clear sets the collections to null, so the instance can't be used afterwards and is
            // dropped on the next line.
            instance.clear();
            instance = null;
        }
    }


    /**
     * 部屋の配信データを設定
     */
    public void applySettings(RoomTicket settings) {
        streamId = settings.roomId;
        liveType = settings.liveType;
        hashedId = settings.hashedId;
        coverUrl = settings.url;
        commentCapacity = settings.commentCapacity;
        this.settings = settings;
        setDeadline(settings.remainingTime);
    }


    /**
     * 残り時間の期限を設定
     */
    public void setDeadline(int countDown) {
        long now = System.currentTimeMillis() / 1000;
        // Example: countDown 300 at epoch second 1000 gives a deadline of 1300, so
        // getRemainingSeconds returns 50 at second 1250.
        this.deadline = now + countDown;
    }


    /**
     * ストリーム状態を設定し、配信データを破棄
     */
    public void setStreamState(int socketStreamId, boolean fromShareLink) {
        streamId = socketStreamId;
        this.fromShareLink = fromShareLink;
        // With no ticket, isPermitted allows comments and hasSettings reports false.
        settings = null;
    }


    /**
     * メッセージとギフトの一覧を設定
     */
    public void setChips(ArrayList<BitmapItem> chipItems, SparseArray<ChatData> chipImages) {
        this.chipItems = chipItems;
        this.chipImages = chipImages;
    }


    /**
     * コメント可能かどうか
     */
    public boolean isPermitted() {
        return settings == null || settings.canComment;
    }


    /**
     * ユーザーの参加
     */
    public boolean joinUser(User user) {
        // Both counters rise on every call, even for a user already in the map; only the return
        // value tells whether this is a first visit.
        ++viewers;
        ++totalJoins;
        return addUser(user);
    }


    /**
     * ユーザーの追加。初めてのユーザーなら true
     */
    public boolean addUser(User user) {
        boolean first = !usersById.containsKey(user.id);
        // A repeated id replaces the stored User and returns false.
        usersById.put(user.id, user);
        return first;
    }


    /**
     * 視聴回数を加算し、残り時間を更新
     */
    public void recordView(int remainingSec) {
        ++viewCount;
        setDeadline(remainingSec);
    }


    public ChatData getChipImage(int id) {
        if (chipImages != null) {
            // Returns null when the id is absent or when no chip list has been set.
            return chipImages.get(id, null);
        }
        return null;
    }


    public int getViewCount() {
        return viewCount;
    }


    public boolean hasSettings() {
        return settings != null;
    }


    public int getRemainingSeconds() {
        long now = System.currentTimeMillis() / 1000;
        // Time past the deadline is clamped; example: deadline 1300 read at second 1400 gives 0,
        // not -100.
        return Math.max(0, (int) (deadline - now));
    }


    public BitmapItem findChipItem(int chipId) {
        for (BitmapItem item : chipItems) {
            if (item.chipId == chipId) {
                return item;
            }
        }
        return null;
    }


    public User findUser(String id) {
        // broadcaster takes precedence over the map entry for the same id.
        if (broadcaster != null && id.equals(broadcaster.id)) {
            return broadcaster;
        }
        return usersById.get(id);
    }

    /**
     * ルームユーザー離室
     */
    public void onUserExit(String guestId) {
        // Example: viewers 0 becomes -1 after the decrement and is clamped back to 0.
        viewers = Math.max(0, --viewers);
    }


    /**
     * ルームユーザーログアウト
     */
    public void onUserLeave(String guestId) {
        viewers = Math.max(0, --viewers);
    }


    /**
     * ルームユーザーログイン
     */
    public void onUserJoin(String guestId) {
        ++viewers;
        ++totalJoins;
    }


    public void setBroadcaster(User user) {
        broadcaster = user;
    }


    /**
     * 保持データの破棄
     */
    public final void clear() {
        // Each collection is emptied and set to null, so a later addUser, findUser or findChipItem
        // on this instance would throw.
        if (usersById != null) {
            usersById.clear();
            usersById = null;
        }
        if (chipImages != null) {
            chipImages.clear();
            chipImages = null;
        }
        if (chipItems != null) {
            chipItems.clear();
            chipItems = null;
        }
    }

}
