/*
 * Backs a list of message threads, one row per thread, ordered so threads whose isNew() is true
 * come first and the rest follow by most recent updatedAt. setThreads adopts and sorts the
 * caller's list. bumpThread and refreshTimes change thread state, but none of these methods calls
 * notifyDataSetChanged. Each row's time text is cached in the thread's draft field and measured
 * against the single snapshot mNow, so refreshTimes both moves that snapshot and clears every
 * cache. Taps on a row's menu icon reach OnMenuClickListener with the row position.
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

import app.model.MessageThread;
import app.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class MessageThreadAdapter extends AvatarBaseAdapter {
	public ArrayList<MessageThread> mThreads;
	public MessageThread mHeaderItem;
	public LayoutInflater mInflater;
	public Resources mResources;
	public SimpleDateFormat mDateFormat;
	/**
	 * Reference time in epoch seconds. It is set only at construction and in refreshTimes, so
	 * every row's time lag is measured from the same instant.
	 */
	public int mNow;
	public OnMenuClickListener mMenuListener;

	public MessageThreadAdapter(Context context) {
		super(context);
		mResources = context.getResources();
		mHeaderItem = new MessageThread();
		mHeaderItem.editing = true;
		mThreads = new ArrayList<>();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = new SimpleDateFormat("yyyy年M月d日");
		mNow = (int) (System.currentTimeMillis() / 1000);
	}
	
	/**
	 * Compares by reference, so item itself is skipped even when it is new. Returns true as soon
	 * as any other thread reports isNew(), and false for an empty list.
	 */
	public boolean hasOtherSelected(MessageThread item) {
		for (MessageThread thread : mThreads) {
			if (item != thread) {
				if (thread.isNew()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Matches on the partner id, so every thread needs a non-null partner and partner.id. Only the
	 * first match is changed. Clearing draft forces its time text to be reformatted on the next
	 * bind. The list is not re-sorted here; sortThreads must be called to move the bumped thread.
	 */
	public boolean bumpThread(String memberId) {
		for (MessageThread thread : mThreads) {
			if (thread.partner.id.equals(memberId)) {
				thread.unreadCount++;
				thread.updatedAt = (int) (System.currentTimeMillis() / 1000);
				thread.draft = null;
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing. getView casts and dereferences the
		// result, so it must only be asked for positions below getCount().
		if (position >= 0 && position < mThreads.size()) {
			return mThreads.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.row_message_thread, parent, false);

		MessageThread item = (MessageThread) getItem(position);
		ImageView imgFavorite = convertView.findViewById(R.id.Image_Favorite);
		if (item.favorite) {
			imgFavorite.setVisibility(View.VISIBLE);
		} else {
			imgFavorite.setVisibility(View.GONE);
		}

		ImageView imgAct = convertView.findViewById(R.id.Image_New);
		ImageView imgNotOpen = convertView.findViewById(R.id.Image_NotOpen);

		// At most one of the two badges is shown. INVISIBLE rather than GONE keeps the badge
		// space, so row text does not shift between states.
		switch (item.getStatus()) {
		case NOT_OPEN:
			imgAct.setVisibility(View.INVISIBLE);
			imgNotOpen.setVisibility(View.VISIBLE);
			break;
		case NEW:
			imgAct.setVisibility(View.VISIBLE);
			imgNotOpen.setVisibility(View.INVISIBLE);
			break;
		default:
			imgAct.setVisibility(View.INVISIBLE);
			imgNotOpen.setVisibility(View.INVISIBLE);
			break;
		}

		ProgressBar progress = convertView.findViewById(R.id.Progress_Avatar);
		ImageView imgAvatar = convertView.findViewById(R.id.Image_Avatar);
		bindUserAvatar(item.partner, imgAvatar, progress);

		{
			TextView textName = convertView.findViewById(R.id.Text_Name);
			User partner = item.partner;
			String name = partner.getDisplayName(mResources);
			textName.setText(name);
			if (partner.withdrawn) {
				textName.setTextColor(mResources.getColor(R.color.text_meat_red));
			} else {
				textName.setTextColor(mResources.getColor(R.color.text_blue_title));
			}
		}

		// The formatted time is cached on the item until refreshTimes() clears it.
		if (item.draft == null) {
			// The lag is computed against mNow, not the current clock, and stored in draft so
			// later binds of the same thread skip the formatting.
			String lag = Globals.formatTimeLag(mDateFormat, mResources, (int) item.updatedAt, mNow);
			item.draft = lag;
		}

		TextView textTime = convertView.findViewById(R.id.Text_Time);
		textTime.setText(item.draft);

		final View menu = convertView.findViewById(R.id.Image_Menu);
		// The listener is re-attached on every bind so a recycled row reports its current
		// position. mMenuListener is called without a null check and must be set through
		// setMenuListener before any tap.
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMenuListener.onMenuClick(position);
			}
		});
		return convertView;
	}

	public void setThreads(ArrayList<MessageThread> items) {
		// Null clears the current list in place. Any other list is adopted by reference and sorted
		// in place, so the caller's own list is reordered.
		if (items == null) {
			mThreads.clear();
			return;
		}
		mThreads = items;
		sortThreads();
	}

	public void setMenuListener(OnMenuClickListener listener) {
		mMenuListener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return mThreads.size();
	}

	public void sortThreads() {
		Collections.sort(mThreads, new Comparator<MessageThread>() {
			@Override
			public int compare(MessageThread a, MessageThread b) {
				// Example: a is new and b is not, so the result is 0 - 1 = -1 and a sorts first.
				// When both have the same isNew value, updatedAt 200 for a and 100 for b gives 100
				// - 200 = -100, so the newer thread comes first.
				boolean aNew = a.isNew();
				boolean bNew = b.isNew();
				if (aNew != bNew) {
					return (bNew ? 1 : 0) - (aNew ? 1 : 0);
				}
				return (int)(b.updatedAt - a.updatedAt);
			}
		});
	}

	public void refreshTimes() {
		// Threads whose draft is now null recompute their time text from the new mNow in the next
		// getView.
		mNow = (int) (System.currentTimeMillis() / 1000);
		for (MessageThread thread : mThreads) {
			thread.draft = null;
		}
	}

	public interface OnMenuClickListener {
		void onMenuClick(int position);
	}
}
