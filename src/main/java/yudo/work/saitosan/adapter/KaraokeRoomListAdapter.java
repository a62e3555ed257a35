/*
 * Adapter for the karaoke room list that works out a display state for each room from the
 * logged-in user's profile and binds one row per room. getView chooses the normal or special row
 * layout and fills the title, up to four member avatars and the member count. It then hands the
 * row to bindRoomView, which draws the thumbnail for the state from getRoomState, or to
 * bindSpecialView, which wires the time-table button to TimeTableListener. bindRoomView keeps
 * "position,state" in the row's tag so a reused row can tell whether it is redrawing the same room
 * in the same state. startRefresh and stopRefresh run a five-second Timer that redraws the list
 * through the handler, and the overridden notifyDataSetChanged pushes the next timed redraw back.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.RoomType;
import app.model.UserProfile;
import app.model.Visibility;
import app.karaoke.model.Room;
import app.model.user.User;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.CommonUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.view.AvatarIconView;

public class KaraokeRoomListAdapter extends BaseAdapter {
    public Context context;
    public Handler handler;
    public Picasso picasso;
    public LayoutInflater inflater;
    public Resources resources;
    /**
     * Replaced by reference in setRooms, so the adapter shares the list the caller passed in.
     */
    public ArrayList<Room> rooms;
    /**
     * Null whenever no timer is running; startRefresh uses that as its guard and stopRefresh
     * resets it.
     */
    public Timer refreshTimer;
    /**
     * Read once at construction; when null, getRoomState returns Lock for every room and
     * isJoinable accepts only lockType 0.
     */
    public UserProfile session;
    /**
     * Wall-clock milliseconds before which a timer tick skips its redraw; it starts at 0, so the
     * first tick always redraws.
     */
    public long nextRefreshTime;
    public TimeTableListener listener;

    public KaraokeRoomListAdapter(Context context, SaitoApplication application, Handler handler) {
        this.context = context;
        this.handler = handler;
        resources = context.getResources();
        picasso = Picasso.get();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rooms = new ArrayList<>();

        session = application.getLoginUser();
        picasso = Picasso.get();
    }

    /**
     * getRoomState tests these in a fixed order, so a room can match several states and the first
     * one checked wins.
     */
    public enum RoomState {
        Lock,
        Boshu,
        Waiting,
        Friend,
        Friend_Thumb,
        Saito_Days_7,
        Saito_Days_30,
        Thumb,
        ChatRoom,
    }

    /**
     * ルームの状態を返す
     */
    public final RoomState getRoomState(Room room) {
        // 有効なセッションが取得できない時は、ロックのみとする
        if (session == null) {
            return RoomState.Lock;
        }

        // lockType 1 returns Lock before ownership is checked, so even the owner sees it locked
        // here.
        if (room.lockType == 1) {
            return RoomState.Lock;
        }

        int registDays = session.getRegistDays();
        boolean isOwner = session.isSelf(room.ownerId);
        boolean isFriendOwner = session.isFriendId(room.ownerId);

        // lockType 2 stays locked only when the owner is neither the viewer nor a friend. Either
        // relation lets the viewer past it.
        if (room.lockType == 2 && (!isOwner && !isFriendOwner)) {
            return RoomState.Lock;
        }

        // The registration-day gates come after the lock checks, so locked rooms never reach them;
        // with 5 registered days a Saito_Days_7 room returns Saito_Days_7, and from day 7 on it
        // falls through.
        if (room.publicScope == Visibility.Saito_Days_7 && registDays < 7) {
            return RoomState.Saito_Days_7;
        }

        if (room.publicScope == Visibility.Saito_Days_30 && registDays < 30) {
            return RoomState.Saito_Days_30;
        }

        // Chat rooms return here before the thumbnail test, so they never get a Thumb state.
        if (room.roomType == RoomType.ChatRoom) {
            return RoomState.ChatRoom;
        }

        // A thumbnail counts only when the room has a performance whose thumbUrl is non-empty.
        boolean hasThumb = (room.performance != null && CommonUtils.isNotEmpty(room.performance.thumbUrl));
        if (hasThumb) {
            // Only a friend-owned lockType 2 room gets the friend badge; any other room with a
            // thumbnail gets plain Thumb.
            return (room.lockType == 2 && isFriendOwner) ? RoomState.Friend_Thumb : RoomState.Thumb;
        }

        if (room.lockType == 2 && isFriendOwner) {
            return RoomState.Friend;
        }
        // A room with no thumbnail and zero members shows the recruiting state; one or more
        // members gives Waiting.
        if (room.memberCount == 0) {
            return RoomState.Boshu;
        }

        return RoomState.Waiting;
    }

    /**
     * Linear scan that returns the first room with the id, or null when none matches.
     */
    public Room findRoom(int roomId) {
        for (int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);
            if (room.roomId == roomId) {
                return room;
            }
        }
        return null;
    }

    /**
     * lockType 0 is open to everyone. Like getRoomState, a missing session allows only open
     * rooms.
     */
    public final boolean isJoinable(Room room) {
        if (room.lockType == 0) {
            return true;
        }

        if (session == null) {
            return false;
        }

        if (session.isSelf(room.ownerId)) {
            return true;
        }

        // lockType 2 also admits the owner's friends, while any other non-zero lock type admits
        // only the owner.
        if (room.lockType == 2 && session.isFriendId(room.ownerId)) {
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A position past the end of the list returns the recycled view unchanged, which may be
        // null.
        final Room room = position < rooms.size() ? rooms.get(position) : null;
        if (room == null) {
            return view;
        }

        // The adapter reports one view type, so the list may hand back a row of the other layout;
        // the Text_Info or Image_Thumb lookup detects that case and inflates a fresh row.
        if (room.roomType == RoomType.Special) {
            if (view == null || view.findViewById(R.id.Text_Info) == null) {
                view = inflater.inflate(R.layout.row_karaoke_room_list_sp, parent, false);
            }
        } else if (view == null || view.findViewById(R.id.Image_Thumb) == null) {
            view = inflater.inflate(R.layout.row_karaoke_room_list, parent, false);
        }

        Room data = position < rooms.size() ? rooms.get(position) : room;
        if (data == null) {
            return view;
        }

        TextView textTitle = view.findViewById(R.id.Text_Title);
        textTitle.setText(data.roomName);

        // 参加メンバーのアバターを最大4人分表示する
        AvatarIconView[] avatars = new AvatarIconView[]{
                (AvatarIconView) view.findViewById(R.id.View_Avatar_1),
                (AvatarIconView) view.findViewById(R.id.View_Avatar_2),
                (AvatarIconView) view.findViewById(R.id.View_Avatar_3),
                (AvatarIconView) view.findViewById(R.id.View_Avatar_4)
        };

        // Slots past the number of representatives are unloaded and hidden so a recycled row shows
        // no faces from its previous room; with 2 representatives, slots 1–2 show and 3–4 are
        // gone.
        for (int i = 0; i < 4; i++) {
            if (i < data.representatives.size()) {
                User user = data.representatives.get(i);
                avatars[i].setVisibility(View.VISIBLE);
                if (CommonUtils.isNotEmpty(user.avatarUrl)) {
                    avatars[i].setPicasso(picasso);
                    avatars[i].loadAvatar(user.avatarUrl);
                } else {
                    avatars[i].showPlaceholder();
                }
            } else {
                avatars[i].unloadImage();
                avatars[i].setVisibility(View.GONE);
            }
        }

        TextView textMembers = view.findViewById(R.id.Text_MemberCount);
        if (textMembers != null) {
            // Rooms the viewer can't join show "?" instead of the count; the string resource is a
            // format with one placeholder, so 3 members in an open room gives the label with "3".
            String memberText = isJoinable(data) ? String.valueOf(data.memberCount) : "?";
            String label = String.format(resources.getString(R.string.karaoke_list_room_member_count), memberText);
            textMembers.setText(label);
        }

        if (data.roomType == RoomType.Special) {
            bindSpecialView(view, data, position);
        } else {
            bindRoomView(view, data, position);
        }

        return view;
    }

    public void release() {
    }

    /**
     * Removes only the first match and doesn't notify; the caller must call notifyDataSetChanged
     * to redraw.
     */
    public void removeRoom(int roomId) {
        for (int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);
            if (room.roomId == roomId) {
                rooms.remove(i);
                break;
            }
        }
    }

    public void setListener(TimeTableListener listener) {
        this.listener = listener;
    }

    public interface TimeTableListener {
        /**
         * タイムテーブルのクリックをする
         */
        void onTimeTableClick(int roomId);
    }

    /**
     * A null argument empties the list currently held, which may itself be a list an earlier
     * caller passed in.
     */
    public void setRooms(ArrayList<Room> rooms) {
        if (rooms != null) {
            this.rooms = rooms;
        } else {
            this.rooms.clear();
        }
    }

    public final void bindRoomView(View view, Room room, int position) {
        final RoomState state = getRoomState(room);
        // A row with no tag counts as previously locked at position -1, so the position
        // comparisons below always treat it as new.
        RoomState lastState = RoomState.Lock;

        // タグには「位置,状態」を保持する
        int lastPosition = -1;
        // A tag such as "3,Waiting" gives lastPosition 3 and lastState Waiting; an unknown state
        // name falls back to Lock.
        Object tag = view.getTag();
        if (tag != null) {
            String rowInfo = (String) tag;
            String[] infoArray = rowInfo.split(",");
            lastPosition = Integer.valueOf(infoArray[0]);
            try {
                lastState = RoomState.valueOf(infoArray[1]);
            } catch (Exception e) {
                lastState = RoomState.Lock;
                e.printStackTrace();
            }
        }
        // The new tag is written before drawing so the next bind of this row compares against what
        // is about to be shown.
        view.setTag(position + "," + state);

        final View wantedView = view.findViewById(R.id.View_Wanted);
        View friendView = view.findViewById(R.id.Image_Friend);
        final ImageView thumbView = view.findViewById(R.id.Image_Thumb);
        // The badge, recruiting view and thumbnail are reset on every bind because a recycled row
        // keeps whatever the last room set.
        friendView.setVisibility(View.GONE);
        wantedView.setVisibility(View.INVISIBLE);
        thumbView.setVisibility(View.VISIBLE);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The old bitmap is cleared only when the row now shows another position or state, so
        // same-room redraws from the timer keep the image on screen.
        if (lastPosition != position || lastState != state) {
            thumbView.setImageBitmap(null);
        }
        RequestCreator request;
        switch (state) {
            case Lock:
                picasso.load(R.drawable.room_list_lock).into(thumbView);
                break;
            case Waiting:
                thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // On a same-position redraw the placeholder and fade are dropped so the 160x90
                // image replaces itself without flicker.
                if (lastPosition != position) {
                    request = picasso.load(R.drawable.room_list_waiting);
                    request.resize(160, 90);
                    request.into(thumbView);
                } else {
                    request = picasso.load(R.drawable.room_list_waiting);
                    request.resize(160, 90);
                    request.noPlaceholder();
                    request.noFade();
                    request.into(thumbView);
                }
                break;
            case Friend:
                picasso.load(R.drawable.room_list_friend).into(thumbView);
                break;
            case Saito_Days_7:
                thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                picasso.load(R.drawable.room_list_saito_date7).into(thumbView);
                break;
            case Saito_Days_30:
                thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                picasso.load(R.drawable.room_list_saito_date30).into(thumbView);
                break;
            // The recruiting state hides the thumbnail entirely and shows the wanted view instead.
            case Boshu:
                wantedView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
                break;
            // Only the badge is set here; the image for Friend_Thumb and Thumb is loaded after the
            // switch.
            case Friend_Thumb:
                friendView.setVisibility(View.VISIBLE);
                break;
            case ChatRoom:
                picasso.load(R.drawable.no_live).into(thumbView);
                break;
        }

        // Thumbnails skip Picasso's memory cache for both reading and storing, so each bind
        // requests the URL again rather than reusing a bitmap held in memory.
        if (state == RoomState.Friend_Thumb || state == RoomState.Thumb) {
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (lastPosition != position) {
                request = picasso.load(room.performance.thumbUrl);
                request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                request.into(thumbView);
            } else {
                request = picasso.load(room.performance.thumbUrl);
                request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                request.noPlaceholder();
                request.noFade();
                request.into(thumbView);
            }
        }
    }

    /**
     * スペシャルタイプのルーム情報を表示する
     */
    public final void bindSpecialView(View view, Room room, int position) {
        // The wanted view shows only when the room has no representatives.
        final View wantedView = view.findViewById(R.id.View_Wanted);
        if (room.representatives.size() == 0) {
            wantedView.setVisibility(View.VISIBLE);
        } else {
            wantedView.setVisibility(View.INVISIBLE);
        }

        TextView textInfo = view.findViewById(R.id.Text_Info);
        textInfo.setText(room.statusText);
        // The status text is filled in but the view stays hidden.
        textInfo.setVisibility(View.GONE);

        // The room id is captured at bind time, while listener is read at click time, so a
        // listener set later still receives clicks and a null listener ignores them.
        final int roomId = room.roomId;
        View timeTableButton = view.findViewById(R.id.Button_TimeTable);
        timeTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTimeTableClick(roomId);
                }
            }
        });
    }

    /**
     * Calling again while running does nothing; TimerTask runs on the timer's own thread, so each
     * tick posts refreshTask to the handler, first after 5 s and then every 5 s.
     */
    public void startRefresh() {
        if (refreshTimer != null) {
            return;
        }

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(refreshTask);
            }
        }, 5000, 5000);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any redraw outside the timer pushes the next timer redraw at least 5 s away. A notify at 12 s sets 17 s,
        // so a tick at 15 s is skipped and one at 20 s redraws.
        nextRefreshTime = System.currentTimeMillis() + 5000;
    }

    public void stopRefresh() {
        if (refreshTimer != null) {
            // The field is nulled after cancel so a later startRefresh can create a new Timer.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() >= nextRefreshTime) {
                // Calling super directly leaves nextRefreshTime where it is, so a timer redraw
                // doesn't postpone the next tick's redraw.
                KaraokeRoomListAdapter.super.notifyDataSetChanged();
            }
        }
    };
}
