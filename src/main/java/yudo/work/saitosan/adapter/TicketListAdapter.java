/*
 * Builds rows for items parsed from a JSON array. Each row shows a name, one of two fixed texts
 * for whether the item can be exchanged, a count formatted through a string resource, and an icon
 * loaded by Picasso. addFromJson only appends, so repeated calls grow the list, and this class has
 * no removal or duplicate check. getItem returns null for a position outside the list's range.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.SafeJsonObject;

import app.model2.ExchangeableItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import yudo.work.saitosan.R;

public class TicketListAdapter extends BaseAdapter {

	/**
	 * Grows only through addFromJson; the list starts empty in the constructor.
	 */
	public ArrayList<ExchangeableItem> items;
	public LayoutInflater inflater;
	public Picasso imageLoader;
	public Resources resources;
	
	public TicketListAdapter(Context context) {
		resources = context.getResources();
		imageLoader = Picasso.get();
		items = new ArrayList<ExchangeableItem>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/** JSONから直接追加する場合： */
	public void addFromJson(JSONArray array) {
		if (array == null) return;
		for (int i = 0, len = array.length(); i < len; ++i) {
			try {
				SafeJsonObject json = SafeJsonObject.fromJsonObject(array.getJSONObject(i));
				// ExchangeableItem reads its own fields from the wrapped JSON object.
				ExchangeableItem item = new ExchangeableItem(json);
				items.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
				// Stops at the first entry that is not a JSON object; entries before it stay in
				// the list.
				break;
			}
		}
	}

	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= items.size()) return null;
		return items.get(position);
	}

	@Override public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_ticket_list, parent, false);
		}
		// 見つかるのがわかっている場合はアノテで省略可能
		ImageView imgIcon = convertView.findViewById(R.id.Image_Icon);
		TextView txtName = convertView.findViewById(R.id.Text_Name);
		TextView txtDetail = convertView.findViewById(R.id.Text_Detail);
		TextView txtCount = convertView.findViewById(R.id.Text_Count);

		ExchangeableItem item = items.get(position);
		txtName.setText(item.name);
		// Passing a resource id to setText picks one of two string resources, so the text follows
		// the app's localized strings.
		txtDetail.setText(item.exchangeable ? 					// 交換可能かどうか
				R.string.ticket_list_exchangeable : R.string.ticket_list_not_exchangeable);
		// The chip_count_format resource supplies the format, and its placeholder must accept the
		// type of item.count.
		txtCount.setText(String.format(resources.getString(R.string.chip_count_format), item.count));

		final RequestCreator request = imageLoader.load(item.getIcon());
		request.resize(150, 150);
		// centerInside fits the whole image within 150x150 and keeps its aspect ratio;
		// onlyScaleDown leaves smaller images at their own size.
		request.onlyScaleDown(); request.centerInside();
		request.into(imgIcon);
		
		return convertView;
	}
}
