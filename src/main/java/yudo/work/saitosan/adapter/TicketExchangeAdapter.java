/*
 * Lists exchange options with an icon, a name, a cost and an exchange button that is enabled only
 * when the option is exchangeable. A press on an enabled button passes that row's option to the
 * ExchangeListener given at construction; the adapter does nothing else to carry out the exchange.
 * Callers replace the whole list through setItems, and getCount reports zero while that list is
 * null.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.ExchangeOption;

import java.util.ArrayList;
import java.util.List;

import yudo.work.saitosan.R;

public class TicketExchangeAdapter extends BaseAdapter {

	public List<ExchangeOption> items = new ArrayList<ExchangeOption>();
	public Picasso imageLoader;
	public LayoutInflater inflater;
	/**
	 * Receives the option whose button was pressed; it is set once in the constructor.
	 */
	public ExchangeListener listener;

	public TicketExchangeAdapter(Context context, ExchangeListener onExchange){
		listener = onExchange;
		imageLoader = Picasso.get();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ArrayListのセッター
	public void setItems(ArrayList<ExchangeOption> items) {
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
			convertView = inflater.inflate(R.layout.row_ticket_exchange, null);

		final ExchangeOption item = items.get(position);

		final ImageButton button = convertView.findViewById(R.id.Button_Exchange);
		// Each time an exchangeable option is bound, a new click listener replaces the one left on
		// the recycled button. The listener captures item, the final local for this position, so a
		// press reports the option currently shown.
		if (item.exchangeable) {
			button.setEnabled(true);
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					listener.onExchange(item);
				}
			});
		}
		else {
			// A disabled button does not deliver clicks, so any listener left from the row's
			// earlier use is not called.
			button.setEnabled(false);
		}

		// チップアイコン
		ImageView iv = convertView.findViewById(R.id.Image_Chip);
		final RequestCreator request = imageLoader.load(item.icon);
		// Loads a 100x100 image; with onlyScaleDown, smaller source images keep their own size.
		request.resize(100, 100); request.onlyScaleDown(); 
		request.into(iv);
		
		// チップ名
		TextView tv = convertView.findViewById(R.id.Text_ItemName);
		tv.setText(item.name);
		// チップ数
		tv = (TextView)convertView.findViewById(R.id.Text_Cost);
		// The cost is shown as a plain number, with no format resource.
		tv.setText(String.valueOf(item.cost));
		
		return convertView;
	}
	
	/**
	 * Implemented by whoever constructs the adapter; called once for each press on an enabled
	 * exchange button.
	 */
	public interface ExchangeListener {
		public void onExchange(ExchangeOption item);
	}
}
