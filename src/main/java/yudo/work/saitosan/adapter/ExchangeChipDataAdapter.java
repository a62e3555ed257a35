/*
 * Shows the items an exchange needs, each row with an icon loaded through Picasso and a line
 * giving the amount required and the amount the user holds. setItems swaps in the list, and
 * getView renders each Exchange, using HTML so that a shortfall can be colored.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.model2.ItemInfo;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class ExchangeChipDataAdapter extends BaseAdapter {

	public Context context;
	public LayoutInflater inflater;
	public Picasso imageLoader;
	public ArrayList<ItemInfo.Exchange> items;

	public ExchangeChipDataAdapter(Context context, Handler handler) {
		this.context = context;
		imageLoader = Picasso.get();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<ItemInfo.Exchange>();
	}

	/**
	 * Stores the caller's list reference, so the adapter and the caller share one list.
	 */
	public void setItems(ArrayList<ItemInfo.Exchange> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_item_cost_having, null);
			convertView.setClickable(false);
		}

		ItemInfo.Exchange item = items.get(position);

		String fmtHave = "";
		int numHave = item.userHold;
		// The held amount stays plain when it covers the requirement and is wrapped in a font tag
		// otherwise; with count 3 and userHold 1, the second format argument becomes the
		// font-tagged 1.
		if (numHave >= item.count) {
			fmtHave = String.valueOf(numHave);
		} else {
			fmtHave = String.format("<font color=#c8584b>%d</font>", numHave);
		}

		String fmt = context.getString(R.string.item_require_having_amount);
		String text = String.format(fmt, item.count, fmtHave);

		TextView amount = convertView.findViewById(R.id.Text_ItemPrice);
		// Html.fromHtml turns the font tag into colored text.
		amount.setText(Html.fromHtml(text));

		final View spinner = convertView.findViewById(R.id.progress_bar);

		ImageView icon = convertView.findViewById(R.id.Image_Icon);
		// Either callback hides the spinner, so a failed load leaves the icon area with no loading
		// indicator.
		imageLoader.load(item.url).into(icon, new Callback() {
			@Override public void onSuccess() {
				spinner.setVisibility(View.GONE);
			}
			@Override public void onError(Exception e) {
				spinner.setVisibility(View.GONE);
			}
		});

		return convertView;
	}
}
