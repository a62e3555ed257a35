/*
 * Shows a list of id-name pairs as rows that display only the name. Callers replace the backing
 * list through setItems, and getCount reports zero while that list is null.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.IdName;

import java.util.ArrayList;
import java.util.List;

import yudo.work.saitosan.R;

public class TicketShopAdapter extends BaseAdapter {

	public List<IdName> items = new ArrayList<IdName>();

	public LayoutInflater inflater;

	public TicketShopAdapter(Context context){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ArrayListのセッター
	public void setItems(ArrayList<IdName> items) {
		// Stores the given reference; a null argument is accepted and makes the adapter report
		// zero rows.
		this.items = items;
	}

	@Override
	public int getCount() { return items != null ? items.size() : 0; }

	@Override
	public Object getItem(int position) {
		if (items != null)
			return items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_shop_ticket, null);

		IdName item = items.get(position);

		TextView tv;
		// チップ名
		tv = (TextView)convertView.findViewById(R.id.Text_ItemName);
		// Sets visibility on every bind, so a recycled row shows its name whatever state the view
		// was in before.
		tv.setVisibility(View.VISIBLE);
		tv.setText(item.name);
		
		return convertView;
	}
}
