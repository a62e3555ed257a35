/*
 * Wraps another ListAdapter and mixes ad rows in among its rows. Positions divisible by interval
 * are ad rows, and every other position maps back to a wrapped-adapter index as position -
 * position / interval - 1. Counts, items, view types, views and clicks all go through that
 * mapping. interval must be set to a nonzero value before use, because each mapping divides by it.
 */
package yudo.work.saitosan.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class AdsNativeInfeedAdapterBase extends BaseAdapter implements AdapterView.OnItemClickListener {

	public interface OnPositionClickListener {
		public void onPositionClick(int position);
	}
	public int interval;
	public ListAdapter adapter;
	public OnPositionClickListener listener;

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// With 8 wrapped rows and interval 5 this gives 8 + 1 + 1 = 10 rows, with ads at positions
		// 0 and 5.
		return count + count / interval + 1;
	}

	@Override
	public Object getItem(int position) {
		return (position % this.interval == 0) ? null : adapter.getItem(position - position / this.interval - 1);
	}

	// every interval-th row is an ad row (type 0)
	@Override
	public int getItemViewType(int position) {
		return (position % this.interval == 0) ? 0 : adapter.getItemViewType(position - position / this.interval - 1) + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
        if(type > 0){
            // The wrapped adapter receives the data position with ad rows removed.
            return adapter.getView(position - position / this.interval - 1, convertView, parent);
        }
		return getAdView(position, convertView, parent);
	}

	/**
	 * Ad rows are built here; because the method is public and non-final, a subclass can override
	 * it.
	 */
	public View getAdView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount() + 1;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if(this.listener != null && position % this.interval != 0){
			// With interval 5, position 7 is reported as 5.
			this.listener.onPositionClick(position - position / this.interval - 1);
		}
	}
}
