/*
 * Lists karaoke room members followed by anonymous guest rows, all taken from RoomSession each
 * time notifyDataSetChanged runs. Positions below the member count show a member with a role
 * label: you, room master, both, or none. The rows after them are guests with no data, shown with
 * a generic name and a reset avatar. The role label compares member ids with the cached self id
 * and host id.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.karaoke.live.RoomSession;

import app.model.user.User;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class KaraokeMemberListAdapter extends AvatarBaseAdapter {

    public Context context;
    public Resources resources;
    public LayoutInflater inflater;
    public ArrayList<User> members;
    /**
     * Count of guest rows added after the members; set from RoomSession's activeCount.
     */
    public int guestCount;
    /**
     * Text form of RoomSession's hostUid, so it can be compared with the string ids of members.
     */
    public String masterUserId;
    public String myUserId;
    public KaraokeMemberListAdapter(Context context) {
        super(context);
        this.context = context;
        resources = context.getResources();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        members = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // Members and guests share one index range. With 3 members and a guestCount of 2, the
        // count is 5 and positions 3 and 4 are guests.
        return members.size() + guestCount;
    }

    @Override
    public Object getItem(int position) {
        if (position < members.size() ) {
            return members.get(position);
        } else {
            // Guest rows have no backing object; getView relies on this null to pick the guest
            // layout.
            return null; // ゲスト
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_karaoke_member, parent, false);
        }

        ImageView avatarImage = view.findViewById(R.id.Image_Avatar);
        ProgressBar avatarProgress = view.findViewById(R.id.Progress_Avatar);
        TextView textName = view.findViewById(R.id.Text_Name);

        User user = (User)this.getItem(position);
        if (user != null) {
            textName.setText(user.displayName(context.getResources()));
            bindGroupAvatar(user, avatarImage, avatarProgress);

        } else {
            textName.setText(resources.getString(R.string.karaoke_room_member_guest));
            TextView textComment = view.findViewById(R.id.Text_Rule);
            // Clears any role text left from a recycled member row.
            textComment.setText("");
            resetAvatar(avatarImage, avatarProgress);
            // セル背景の色
            view.setBackgroundResource(R.drawable.kara_select_song_item_bg_on);
            return view;
        }

        // Restores the member background, since this view may have been used for a guest row with
        // a different background.
        view.setBackgroundResource(R.drawable.karaoke_select_song_list_item_bg);

        // マスター、自分、それ以外で表示を分ける
        User someone = (User)this.getItem(position);
        // 役割
        TextView textRule = view.findViewById(R.id.Text_Rule);
        // The own-user check comes first, so when the current user is also the host they get the
        // combined label, not the plain master label.
        if (myUserId != null && myUserId.equals(someone.id)) {
            if (myUserId.equals(masterUserId)) {
                textRule.setText(resources.getString(R.string.karaoke_room_master_yourself)); // 自分かつマスター
            } else {
                textRule.setText(resources.getString(R.string.you)); // 自分
            }
        } else {
            // Compares masterUserId against the member's id; a member who is neither the user nor
            // the host gets an empty label.
            if (masterUserId.equals(someone.id)) {
                textRule.setText(resources.getString(R.string.karaoke_room_master)); // マスター
            } else {
                textRule.setText(""); // 一般
            }
        }


        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        RoomSession room = RoomSession.getInstance();
        // Refreshes every cached field from the room before redrawing, so getView always sees one
        // consistent snapshot of members and guests.
        masterUserId = String.valueOf(room.hostUid);
        myUserId = room.selfId;
        members = room.getSortedMembers();
        guestCount = room.activeCount;

        super.notifyDataSetChanged();
    }

}
