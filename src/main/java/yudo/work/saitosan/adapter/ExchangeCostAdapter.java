/*
 * Lists exchange costs, each row showing an item's bitmap, name and limit, plus a gauge with text
 * saying whether the held count reaches the limit. addCost appends items one at a time and getView
 * reads them by position. Nothing here notifies observers.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.BitmapItem;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.ChipIconGaugeView;

public class ExchangeCostAdapter extends BaseAdapter {

	public ArrayList<BitmapItem> costs;
	public LayoutInflater inflater;
	public Context context;

	public ExchangeCostAdapter(Context context) {
		this.context = context;
		costs = new ArrayList<BitmapItem>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Null costs are dropped, so every stored entry is non-null.
	 */
	public void addCost(BitmapItem cost) {
		if(cost != null){
			costs.add(cost);
		}
	}

	@Override
	public int getCount() {
		return costs.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing.
		if(costs.size() <= position){
			return null;
		}
		return costs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if( convertView == null ){
			convertView = inflater.inflate(R.layout.row_exchange_cost_list, parent, false);
		}

		// Out-of-range positions get the bare inflated or recycled row unchanged.
		if(costs.size() <= position){
			return convertView;
		}

		ChipIconGaugeView gauge = convertView.findViewById(R.id.View_Gauge);
		ImageView icon = convertView.findViewById(R.id.Image_Icon);
		TextView name = convertView.findViewById(R.id.Text_Name);
		TextView cost = convertView.findViewById(R.id.Text_Cost);
		TextView gaugeText = convertView.findViewById(R.id.Text_Gauge);

		final BitmapItem item = costs.get(position);

		icon.setImageBitmap(item.getBitmap());
		name.setText(item.name);
		cost.setText(String.valueOf(item.limit));

		// The cast requires the gauge's parent to be a LinearLayout; the size is fixed at 220 by
		// 54 pixels whether or not params already existed.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gauge.getLayoutParams();
		if(params == null) {
			params = new LinearLayout.LayoutParams(220, 54);
		}else{
			params.width = 220;
			params.height = 54;
		}
		gauge.setLayoutParams(params);

		gauge.setIcon(item.getBitmap());
		gauge.updateGaugeWidth(item.count, item.limit);

		int remaining = item.getRemaining();
		// A remaining amount of zero or less counts as enough; otherwise the amount fills the
		// format, so a remaining amount of 2 shows the not-enough text with 2.
		if(remaining <= 0){
			gaugeText.setText(R.string.exchange_gauge_enough);
		}else{
			String fmt = context.getString(R.string.exchange_gauge_notenough);
			gaugeText.setText(String.format(fmt, remaining));
		}

		return convertView;
	}

}
