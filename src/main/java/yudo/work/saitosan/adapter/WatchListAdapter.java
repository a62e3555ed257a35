/*
 * Keeps a list of user profiles parsed from JSON and renders each one as a row with a display name
 * and an avatar. addUsers appends to the list, removeUser deletes from it, and getCount, getItem
 * and getView all read that same list, so row positions follow its current order. Avatar loading
 * is handed to the inherited bindUserAvatar with the row's image and progress views.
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

import app.model.User;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import yudo.work.saitosan.R;

/**
 * 見てるユーザー表示用アダプタ。
 */
public class WatchListAdapter extends AvatarBaseAdapter {

    public ArrayList<UserProfile> users;
    public Context context;
    public LayoutInflater inflater;
    public Resources resources;

    public WatchListAdapter(Context context) {
        super(context);
        this.context = context;
        this.resources = context.getResources();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        users = new ArrayList<UserProfile>();
    }


    /**
     * Only appends and never clears, so calling it twice with the same array adds every user
     * twice. A null or empty array does nothing. An element that is not a JSON object makes
     * getJSONObject throw, and that element alone is skipped while the rest are still added.
     */
    public void addUsers(JSONArray users) {
        if (users == null || users.length() <= 0) {
            return;
        }

        for (int i = 0; i < users.length(); i++) {
            try {
                SafeJsonObject user = SafeJsonObject.fromJsonObject(users.getJSONObject(i));
                UserProfile prof = new UserProfile(user, user.getString("user_id"));
                this.users.add(prof);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever users are added or removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated only when none is offered, and
        // every field is rebound below either way.
        if (view == null) {
            view = inflater.inflate(R.layout.row_watch_list, parent, false);
        }

        TextView name = view.findViewById(R.id.Text_Name);
        ImageView avatar = view.findViewById(R.id.Image_Avatar);
        ProgressBar progress = view.findViewById(R.id.Progress_Avatar);

        // The stored item is a UserProfile but is used as a User; the display name is resolved
        // with the adapter's Resources.
        User userinfo = (UserProfile) getItem(position);
        name.setText(userinfo.getDisplayName(resources));

        bindUserAvatar(userinfo, avatar, progress);
        return view;
    }


    /**
     * A null or empty id is ignored.
     */
    public void removeUser(String userId) {

        if (userId == null || userId.length() <= 0) {
            return;
        }

        // Removes every entry whose id matches, not just the first. It goes through the iterator
        // so the list can shrink during the loop without a ConcurrentModificationException.
        for (Iterator<UserProfile> ite = users.iterator(); ite.hasNext();) {
            UserProfile user = ite.next();
            if (userId.equals(user.id)) {
                ite.remove();
            }
        }
    }
}
