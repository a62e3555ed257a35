/*
 * Lists users parsed from a JSON array, each row showing an avatar and a display name. loadUsers
 * appends parsed users and removeUser drops them by id. Neither method notifies observers, so
 * changes appear only after notifyDataSetChanged is called.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.SafeJsonObject;

import app.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import yudo.work.saitosan.R;

public class BlockListAdapter extends AvatarBaseAdapter {

	public LayoutInflater inflater;
	public ArrayList<UserProfile> users;
	public Context context;

	public BlockListAdapter(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		users = new ArrayList<UserProfile>();
	}

	/**
	 * Appends to the existing list rather than replacing it; a null or empty array changes
	 * nothing.
	 */
	public void loadUsers(JSONArray array) {
		if (array == null || array.length() <= 0) {
			return;
		}

		final int len = array.length();
		UserProfile user;
		SafeJsonObject o;
		for (int i = 0; i < len; i++) {
			// An entry that throws JSONException is skipped and the loop goes on, so a bad entry
			// loses only itself.
			try {
				o = SafeJsonObject.fromJsonObject(array.getJSONObject(i));
				// The user_id field supplies the id that removeUser later matches against.
				user = new UserProfile(o, o.getString("user_id"));
				users.add(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every entry with that id, not just the first; removing through the iterator avoids a
	 * ConcurrentModificationException during the scan.
	 */
	public void removeUser(String userId) {
		if (userId == null || userId.length() <= 0) {
			return;
		}

		Iterator<UserProfile> it = users.iterator();
		while (it.hasNext()) {
			if (userId.equals(it.next().id)) {
				it.remove();
			}
		}
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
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
		if (convertView == null) {
			LayoutInflater inflater = this.inflater;
			convertView = inflater.inflate(R.layout.row_block_list, parent, false);
		}

		UserProfile user = (UserProfile)getItem(position);

		ImageView avatar = convertView.findViewById(R.id.Image_Avatar);
		ProgressBar spinner = convertView.findViewById(R.id.Progress_Avatar);
		TextView name = convertView.findViewById(R.id.Text_Name);

		// Binding on every call clears avatar state left over from the recycled row's previous
		// user.
		bindUserAvatar(user, avatar, spinner);
		name.setText(user.getDisplayName(context.getResources()));

		return convertView;
	}
}
