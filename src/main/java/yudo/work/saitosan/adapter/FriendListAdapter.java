/*
 * Shows a friend list whose rows come from JSON arrays of user records that addFriends appends to
 * the in-memory list. Each parsed entry becomes a UserProfile marked confirmed or not. getView
 * binds the name, a colour for withdrawn accounts, an optional NEW badge and the avatar for each
 * row. The avatar goes through the inherited bindUserAvatar.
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

import app.log.SafeJsonObject;

import app.model.UserProfile;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import yudo.work.saitosan.R;

public class FriendListAdapter extends AvatarBaseAdapter {

    public Context context;
    public Resources resources;
    public LayoutInflater inflater;
    public ArrayList<UserProfile> friends;
    /**
     * Starts true, so no row shows the NEW badge until a caller sets this to false.
     */
    public boolean newBadgeHidden = true;

    public FriendListAdapter(Context context) {
        super(context);
        this.context = context;
        Picasso.get();
        resources = context.getResources();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        friends = new ArrayList<UserProfile>();
    }

    /**
     * Appends rather than replaces, so calling it twice with the same array lists those users
     * twice. An entry whose object cannot be read as JSON, or which lacks "user_id", is logged and
     * skipped. The remaining entries are still added.
     */
    public void addFriends(JSONArray array, boolean confirmed) {
        if (array == null || array.length() <= 0) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                SafeJsonObject json = SafeJsonObject.fromJsonObject(array.getJSONObject(i));
                UserProfile friend = new UserProfile(json, json.getString("user_id"));
                // Every entry from one call gets the same status: 1 when confirmed is true,
                // otherwise 0.
                friend.friendStatus = confirmed ? 1 : 0;
                friends.add(friend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)  {
            view = inflater.inflate(R.layout.row_friend_list, parent, false);
        }

        View imageNew = view.findViewById(R.id.Image_New);
        TextView textName = view.findViewById(R.id.Text_Name);

        UserProfile friend = (UserProfile)getItem(position);
        textName.setText(friend.getDisplayName(resources));
        // Both branches set a colour because a recycled row may still carry the red colour of a
        // withdrawn user.
        if (friend.withdrawn) {
            textName.setTextColor(resources.getColor(R.color.text_meat_red));
        } else {
            textName.setTextColor(resources.getColor(R.color.text_blue_title));
        }

        // NEW
        if (newBadgeHidden || friend.isFriend()) {
            imageNew.setVisibility(View.INVISIBLE);
        } else {
            imageNew.setVisibility(View.VISIBLE);
        }

        // from AvatarBaseAdapter
        ImageView imageAvatar = view.findViewById(R.id.Image_Avatar);
        ProgressBar progressAvatar = view.findViewById(R.id.Progress_Avatar);

        bindUserAvatar(friend, imageAvatar, progressAvatar);

        return view;
    }
}
