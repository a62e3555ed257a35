/*
 * Lists exchangeable items parsed from a JSON array, each row with an image, a name, a company,
 * and either an arrow or a sold-out label. loadItems appends parsed items, clearItems empties the
 * list, and getView reads them by position. None of these notify observers.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.SafeJsonObject;

import app.model.ExchangeWithImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class ExchangeItemAdapter extends BaseAdapter {

	public ArrayList<ExchangeWithImage> items;
	public LayoutInflater inflater;

	public ExchangeItemAdapter(Context context) {
		super();
		items = new ArrayList<ExchangeWithImage>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends after existing items and stops at the first entry that fails to parse, keeping those
	 * parsed before it; a null array is ignored.
	 */
	public void loadItems(JSONArray array) {
		if(array == null){
			return;
		}

		int len = array.length();
		JSONObject object;
		SafeJsonObject sObj;
		ExchangeWithImage item;
		for(int i = 0; i < len; i++){
			try {
				object = array.getJSONObject(i);
				sObj = SafeJsonObject.fromJsonObject(object);
				item = new ExchangeWithImage(sObj);
				items.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Pairs with loadItems, which otherwise appends to the list.
	 */
	public void clearItems() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if(items.size() <= position){
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if( convertView == null ){
			convertView = inflater.inflate(R.layout.row_exchange_item_list, parent, false);
		}

		// Out-of-range positions return the row unfilled.
		if(items.size() <= position){
			return convertView;
		}

		ImageView icon = convertView.findViewById(R.id.Image_Icon);
		ImageView arrow = convertView.findViewById(R.id.Image_Arrow);
		TextView name = convertView.findViewById(R.id.Text_Name);
		TextView company = convertView.findViewById(R.id.Text_Company);
		TextView sold = convertView.findViewById(R.id.Text_SoldOut);

		final ExchangeWithImage item = items.get(position);

		icon.setImageBitmap(item.getImage());
		// Both views are set on every bind because a recycled row may carry the opposite state
		// from its previous item; sold-out items hide the arrow and show the label.
		if(item.soldOut){
			arrow.setVisibility(View.GONE);
			sold.setVisibility(View.VISIBLE);
		}else{
			arrow.setVisibility(View.VISIBLE);
			sold.setVisibility(View.GONE);
		}
		name.setText(item.name);
		company.setText(item.company);

		return convertView;
	}
}
