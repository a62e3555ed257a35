/*
 * Adapter listing user profiles built from JSON, with block and report buttons on each row.
 * Callers fill it through addItem or addItems and shrink it through clear or removeByUserId; none
 * of these notify the list, so the caller must call notifyDataSetChanged afterwards. getView binds
 * the avatar through the inherited bindUserAvatar, fills name, age and gender labels from the
 * profile, and passes the row position to ActionListener when a button is clicked. getItemAt is
 * the range-checked way to map that position back to a profile.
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

import app.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class KeywordRoomAdapter extends AvatarBaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public Resources resources;

    public ArrayList<UserProfile> items;

    /**
     * Called directly from button clicks with no null check, so it must be non-null by the time a
     * row is clicked.
     */
    public ActionListener listener;

    public interface ActionListener {
        void onBlock(int index);
        void onReport(int index);
    }

    public KeywordRoomAdapter(Context context, ActionListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        resources = context.getResources();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

    /**
     * 単一アイテムを追加する
     */
    public void addItem(JSONObject object) {
        // The object goes straight to the UserProfile constructor with no null or field checks
        // here.
        UserProfile profile = new UserProfile(object);
        items.add(profile);
    }

    /**
     * アイテム配列を追加する
     */
    public void addItems(JSONArray results) {
        // A null or empty array leaves the items unchanged.
        if (results == null || results.length() <= 0) {
            return;
        }

        for (int i = 0; i < results.length(); i++) {
            // An element that isn't a JSON object is skipped and the loop goes on; three elements
            // with a non-object in the middle add two profiles.
            try {
                JSONObject object = results.getJSONObject(i);
                UserProfile profile = new UserProfile(object);
                items.add(profile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the base class; every row uses the single row_keyword_room layout.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Recycled rows are reused as is, since there is only one layout.
        if (view == null) {
            view = inflater.inflate(R.layout.row_keyword_room, parent, false);
        }

        UserProfile itemProfile = (UserProfile) getItem(position);

        ImageView imageAvatar = view.findViewById(R.id.Image_Avatar);
        ProgressBar progressAvatar = view.findViewById(R.id.Progress_Avatar);

        // The inherited helper takes the profile, image and progress bar and handles the avatar
        // load.
        bindUserAvatar(itemProfile, imageAvatar, progressAvatar);

        TextView textName = view.findViewById(R.id.Text_Name);
        String name = itemProfile.getDisplayName(resources);
        textName.setText(name);

        TextView textAge = view.findViewById(R.id.Text_Age);
        String age = itemProfile.getAgeLabel(resources);
        textAge.setText(age);

        TextView textGender = view.findViewById(R.id.Text_Gender);
        String gender = itemProfile.getGenderLabel(resources);
        textGender.setText(gender);

        View blockButton = view.findViewById(R.id.Button_Block);
        // position is captured at bind time, so the index passed to the listener is the row's
        // place in items when it was last drawn.
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBlock(position);
            }
        });

        View reportButton = view.findViewById(R.id.Button_Report);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReport(position);
            }
        });

        return view;
    }

    /**
     * 全てのアイテムをクリアする
     */
    public void clear() {
        items.clear();
    }

    /**
     * 選択アイテムを返す
     */
    public UserProfile getItemAt(int position) {
        // Out-of-range positions return null instead of throwing as getItem does.
        if (position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    /**
     * 指定userIdに該当するユーザをリストから削除する
     */
    public void removeByUserId(String userId) {
        // A null or empty id removes nothing.
        if (userId == null || userId.length() <= 0) {
            return;
        }

        // Removing through the iterator drops every profile with the id, not just the first,
        // without a ConcurrentModificationException.
        Iterator<UserProfile> iterator = items.iterator();
        while (iterator.hasNext()) {
            UserProfile profile = iterator.next();
            if (userId.equals(profile.id)) {
                iterator.remove();
            }
        }
    }
}
