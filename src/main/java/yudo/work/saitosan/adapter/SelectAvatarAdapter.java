/*
 * Fills a grid of nine avatar cells. Each cell asks IconCache for the bitmap for mAvatarKey at its
 * position and shows a placeholder when none comes back.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.util.IconCache;

import yudo.work.saitosan.R;

public class SelectAvatarAdapter extends BaseAdapter {
	public Context mContext;
	public IconCache mAvatarLoader;
	public LayoutInflater mInflater;
	public String mAvatarKey;
	/**
	 * One flag per cell, sized to match getCount. It records whether the last bind of that
	 * position found a bitmap.
	 */
	public final boolean[] mAvatarLoaded = new boolean[9];
	
	public SelectAvatarAdapter(Context context, String avatarKey) {
		mAvatarKey = avatarKey;
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAvatarLoader = new IconCache();
	}
	
	public boolean isSelected(int position) {
		// Only reflects cells already bound by getView. A position not yet drawn reads false, and
		// a position outside 0 to 8 throws.
		return mAvatarLoaded[position];
	}

	@Override
	public View getView(int position, View convertedView, ViewGroup parent) {
		if (convertedView == null) {
			convertedView = mInflater.inflate(R.layout.cell_select_avatar, parent, false);
		}
		ImageView imgAvatar = convertedView.findViewById(R.id.Image_Avatar);
		Bitmap avatar = mAvatarLoader.loadIconBitmap(mContext, mAvatarKey, position, false);
		if (avatar != null) {
			mAvatarLoaded[position] = true;
			imgAvatar.setImageBitmap(avatar);
		} else {
			mAvatarLoaded[position] = false;
			imgAvatar.setImageResource(2131230981);
		}
		return convertedView;
	}

	@Override
	public int getCount() {
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
