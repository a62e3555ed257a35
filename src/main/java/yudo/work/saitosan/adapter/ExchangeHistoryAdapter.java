/*
 * Lists past exchanges parsed from a JSON array, each row showing an image, a name, a company and
 * the registration date. loadHistories appends parsed entries, and getView formats each entry's
 * registerTime as a year/month/day date.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class ExchangeHistoryAdapter extends BaseAdapter {

	public ArrayList<ExchangeWithImage> histories;
	public LayoutInflater inflater;
	public SimpleDateFormat dateFormat;

	public ExchangeHistoryAdapter(Context context) {
		super();
		histories = new ArrayList<ExchangeWithImage>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the default locale and time zone, so the day shown follows the device's settings.
		dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	}

	/**
	 * Appends after existing entries and stops at the first entry that fails to parse, keeping
	 * those before it; a null array is ignored.
	 */
	public void loadHistories(JSONArray array) {
		if(array == null){
			return;
		}

		int len = array.length();
		JSONObject object;
		SafeJsonObject sObj;
		ExchangeWithImage history;
		for(int i = 0; i < len; i++){
			try {
				object = array.getJSONObject(i);
				sObj = SafeJsonObject.fromJsonObject(object);
				history = new ExchangeWithImage(sObj);
				histories.add(history);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return histories.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing.
		if(histories.size() <= position){
			return null;
		}
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if( convertView == null ){
			convertView = inflater.inflate(R.layout.row_exchange_history_list, parent, false);
		}

		if(histories.size() <= position){
			return convertView;
		}

		ImageView icon = convertView.findViewById(R.id.Image_Icon);
		TextView name = convertView.findViewById(R.id.Text_Name);
		TextView company = convertView.findViewById(R.id.Text_Company);
		TextView date = convertView.findViewById(R.id.Text_Date);

		final ExchangeWithImage history = histories.get(position);
		// registerTime is in seconds and Date takes milliseconds; the long 1000L keeps the product
		// in long arithmetic, so a value such as 1,700,000,000 becomes 1,700,000,000,000 without
		// int overflow.
		final Date d = new Date(1000L * history.registerTime);

		icon.setImageBitmap(history.getImage());
		name.setText(history.name);
		company.setText(history.company);
		date.setText(dateFormat.format(d));

		return convertView;
	}
}
