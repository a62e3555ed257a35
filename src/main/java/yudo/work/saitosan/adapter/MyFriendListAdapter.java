/*
 * Shows the friend list. Each row has the display name, coloured by whether the friend has
 * withdrawn, an avatar bound through the base class, at most one status badge, a last-login phrase
 * bucketed by whole days, and a memo icon whose taps go to OnMemoClickListener with the row
 * position. setFriends replaces the backing list and turns null into an empty list so that
 * getCount can size it.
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

import app.model.OnlineUser;

import java.util.ArrayList;
import java.util.Date;

import yudo.work.saitosan.R;

public class MyFriendListAdapter extends AvatarBaseAdapter {
	public ArrayList<OnlineUser> mFriends;
	/**
	 * Badges are drawn only when this is 0. Any other value leaves every badge hidden.
	 */
	public int mFilterMode;
	public LayoutInflater mInflater;
	public Resources mResources;
	public OnMemoClickListener mMemoListener;

	public MyFriendListAdapter(Context context) {
		super(context);
		mResources = context.getResources();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFriends = new ArrayList<>();
	}

	public void setMemoListener(OnMemoClickListener l) {
		mMemoListener = l;
	}

	public void setFilterMode(int mode) {
		mFilterMode = mode;
	}

	@Override
	public Object getItem(int position) {
		return mFriends.get(position);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.row_my_friend_list, parent, false);

		OnlineUser friend = (OnlineUser) getItem(position);

		{
			TextView textName = convertView.findViewById(R.id.Text_Name);
			String name = friend.getDisplayName(mResources);
			textName.setText(name);
			if (friend.withdrawn) {
				textName.setTextColor(mResources.getColor(R.color.text_meat_red));
			} else {
				textName.setTextColor(mResources.getColor(R.color.text_blue_title));
			}
		}

		ImageView imgAvatar = convertView.findViewById(R.id.Image_Avatar);
		ProgressBar progress = convertView.findViewById(R.id.Progress_Avatar);
		bindUserAvatar(friend, imgAvatar, progress);

		ImageView imgNew = convertView.findViewById(R.id.Image_New);
		// Reset first because rows are recycled; otherwise a badge from the friend previously
		// bound to this view would stay visible.
		imgNew.setVisibility(View.INVISIBLE);

		if (mFilterMode == 0) {
			// Checks run in priority order: karaokeId, then broadcastId, then canTel false. Only
			// the first match is shown, each with its own image.
			if (friend.karaokeId > 0) {
				imgNew.setVisibility(View.VISIBLE);
				imgNew.setImageResource(2131231831);
			} else if (friend.broadcastId > 0) {
				imgNew.setVisibility(View.VISIBLE);
				imgNew.setImageResource(2131231830);
			} else if (!friend.canTel) {
				imgNew.setVisibility(View.VISIBLE);
				imgNew.setImageResource(2131231832);
			}
		}

		TextView textLastLogin = convertView.findViewById(R.id.Text_LastLogin);
		// lastLogin is compared with the current epoch seconds. A value of 0 or less hides the
		// line entirely.
		if (friend.lastLogin > 0) {
			textLastLogin.setVisibility(View.VISIBLE);

			final long milli = new Date().getTime();
			final long sec = milli / 1000;
			final int interval = (int) (sec - friend.lastLogin);
			// Integer division truncates to whole days. For example, 100000 seconds elapsed gives
			// 1, which shows the "yesterday" text. Buckets above 5, and negative results such as
			// -90000 / 86400 = -1, fall to the long-ago text.
			final int day = interval / (60 * 60 * 24);
			String agoStr;

			switch (day) {
			case 0:
				agoStr = mResources.getString(R.string.last_login_today);
				break;
			case 1:
				agoStr = mResources.getString(R.string.last_login_yesterday);
				break;
			case 2:
				agoStr = mResources.getString(R.string.last_login_pass_2);
				break;
			case 3:
				agoStr = mResources.getString(R.string.last_login_pass_3);
				break;
			case 4:
				agoStr = mResources.getString(R.string.last_login_pass_4);
				break;
			case 5:
				agoStr = mResources.getString(R.string.last_login_pass_5);
				break;
			default:
				agoStr = mResources.getString(R.string.last_login_pass_long);
				break;
			}
			// The chosen bucket phrase is inserted into the last_login format string.
			String text = String.format(mResources.getString(R.string.last_login), agoStr);
			textLastLogin.setText(text);
		} else {
			textLastLogin.setVisibility(View.GONE);
		}

		ImageView imgMemo = convertView.findViewById(R.id.Image_Memo);
		imgMemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps with no listener set are ignored.
				if (mMemoListener != null) {
					mMemoListener.onMemoClick(position);
				}
			}
		});
		return convertView;
	}

	public void setFriends(ArrayList<OnlineUser> friends) {
		// The list is adopted by reference, not copied.
		mFriends = friends;
		if (friends == null) {
			mFriends = new ArrayList<>();
		}
	}

	public interface OnMemoClickListener {
		void onMemoClick(int position);
	}

	@Override
	public int getCount() {
		return mFriends.size();
	}
}
