/*
 * Shows call-log rows with a status icon, the caller's avatar, a display name and a relative time
 * text. Each row's time text is computed once by Globals.formatTimeLag against the shared
 * reference time refreshTime and stored in the log's memo field, so later redraws reuse it.
 * invalidateTimeTexts moves refreshTime to now and clears every memo, so the next getView call
 * recomputes all the texts. Avatar loading is handed to bindUserAvatar from AvatarBaseAdapter.
 */
package yudo.work.saitosan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.CallLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class TelHistoryListAdapter extends AvatarBaseAdapter {

	public LayoutInflater inflater;
	public ArrayList<CallLog> items;
	public SimpleDateFormat dateFormat;
	public Resources resources;
	
	/**
	 * Reference time in whole seconds since the epoch. Time texts are measured against this value,
	 * not against the clock at draw time.
	 */
	public int refreshTime;
	
	@SuppressLint("SimpleDateFormat")
	public TelHistoryListAdapter(Context context) {
		super(context);
		resources = context.getResources();
		items = new ArrayList<CallLog>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The lint suppression on the constructor covers building this formatter without an
		// explicit locale.
		dateFormat = new SimpleDateFormat("yyyy年M月d日");
		// Dividing milliseconds by 1000 gives seconds; for example, 1700000000123 ms becomes
		// 1700000000.
		refreshTime = (int)(System.currentTimeMillis() / 1000);
	}
	
	public void setItems(ArrayList<CallLog> _items) {
		// A null argument empties the current list instead of storing null, so getCount and the
		// loop in invalidateTimeTexts always have a list to read. A non-null list is stored as
		// given.
		if (_items == null)
			items.clear();
		else
			items = _items;
	}
	
	/** 表示更新用：基準時刻を更新し、キャッシュした時刻表示を破棄する */
	public void invalidateTimeTexts() {
		refreshTime = (int)(System.currentTimeMillis() / 1000);
		// Clearing memo on each log forces getView to rebuild that log's text against the new
		// refreshTime.
		for (CallLog item : items)
			item.memo = null;
	}

	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= items.size()) return null;
		return items.get(position);
	}

	@Override public long getItemId(int position) { return position; }
	@Override public int getViewTypeCount() { return 1; }
	@Override public int getItemViewType(int position) { return 0; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_tel_history_list, parent, false);
		}
		// 見つかるのがわかっている場合はアノテで省略可能
		ImageView imgStatus = convertView.findViewById(R.id.Image_Call_Status);
		ImageView imgAvatar = convertView.findViewById(R.id.Image_Avatar);
		TextView txtName = convertView.findViewById(R.id.Text_Name);
		TextView txtTime = convertView.findViewById(R.id.Text_Time);
		ProgressBar progressAvatar = convertView.findViewById(R.id.Progress_Avatar);
		
		CallLog log = (CallLog)getItem(position);
		imgStatus.setImageResource(log.getStatusIconRes());
		bindUserAvatar(log, imgAvatar, progressAvatar);
		txtName.setText(log.getDisplayName(resources));
		
		// memo caches the formatted time on the model object itself, so the cached text survives
		// row recycling.
		if (log.memo == null) {
			// createdAt is converted to seconds to match refreshTime; for example, a log at
			// 1700000000500 ms gives 1700000000.
			int logTime = (int)(log.createdAt.getTime() / 1000);
			log.memo = Globals.formatTimeLag(dateFormat, resources, logTime, refreshTime);
			txtTime.setText(log.memo);
		}
		else
			txtTime.setText(log.memo);
				
		return convertView;
	}
}
