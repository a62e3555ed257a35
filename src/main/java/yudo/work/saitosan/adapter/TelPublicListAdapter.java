/*
 * Lists phone users with a name, a phone number and an avatar. Users come in one at a time through
 * addItem, or in bulk from a JSON array through addFromJson, which skips any user id already
 * recorded in seenUserIds. clear empties both the list and that record, so the same ids can be
 * added again afterwards. getView returns the row unfilled for a position past the end of the
 * list.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.SafeJsonObject;

import app.model.PhoneUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import yudo.work.saitosan.R;

public class TelPublicListAdapter extends AvatarBaseAdapter {

	public LayoutInflater inflater;
	public ArrayList<PhoneUser> items;
	public Resources resources;
	/**
	 * Holds the ids added through addFromJson; only the presence of a key matters, since every
	 * stored value is true. addItem does not record ids here.
	 */
	public HashMap<String, Boolean> seenUserIds;

	public TelPublicListAdapter(Context context) {
		super(context);
		resources = context.getResources();
		seenUserIds = new HashMap<String, Boolean>();
		items = new ArrayList<PhoneUser>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/** ユーザーを１件追加する */
	public void addItem(PhoneUser user) {
		items.add(user);
	}
	
	/** JSONから直接追加する場合：既に追加済みのユーザーIDは追加しない */
	public void addFromJson(JSONArray userArray, Resources res, SharedPreferences pref) {
		if (userArray == null) return;
		for (int i = 0, len = userArray.length(); i < len; ++i) {
			try {
				SafeJsonObject u = SafeJsonObject.fromJsonObject(userArray.getJSONObject(i));
				// The id given to PhoneUser is the "user_id" field, read with optString; the
				// duplicate check below uses the resulting user.id.
				PhoneUser user = new PhoneUser(u, u.optString("user_id"));
				// get returns null for an id not seen yet, so each id enters items only once; for
				// example, entries with ids a, b, a add two users.
				if (seenUserIds.get(user.id) == null) {
					seenUserIds.put(user.id, true);
					items.add(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// An entry that is not a JSON object stops the loop. Entries before it stay added,
				// and those after it are skipped.
				break;
			}
		}
	}

	public void clear() {
		items.clear();
		seenUserIds.clear();
	}
	
	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem(int position) {
		if (items.size() <= position)
			return null;
		else
			return items.get(position);
	}

	@Override public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_tel_public_list, parent, false);
		}
		// Returns the inflated or recycled row without filling it when the position is past the
		// end of the list.
		if (items.size() <= position) return convertView;

		// 見つかるのがわかっている場合はアノテで省略可能
		ImageView imgAvatar = convertView.findViewById(R.id.Image_Avatar);
		TextView txtName = convertView.findViewById(R.id.Text_Name);
		TextView txtTel = convertView.findViewById(R.id.Text_Tel);
		ProgressBar progressAvatar = convertView.findViewById(R.id.Progress_Avatar);	
		
		PhoneUser user = items.get(position);
		txtName.setText(user.getDisplayName(resources));
		txtTel.setText(user.telNumber);
		bindUserAvatar(user, imgAvatar, progressAvatar);
		
		return convertView;
	}
}
