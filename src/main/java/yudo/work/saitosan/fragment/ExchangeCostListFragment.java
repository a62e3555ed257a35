/*
 * Lists the costs that can be paid for one exchange item and opens an exchange request dialog for
 * the tapped cost. A caller passes the item and its costs to bindItem once the view exists;
 * bindItem fills the header views and the adapter, then starts loadCostIcon at index 0. Each
 * icon's load callback refreshes the list and starts the next index, so icons load one at a time
 * in list order, and the progress indicator hides once the index runs past the last row.
 */
package yudo.work.saitosan.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.ExchangeRequestDialog;
import app.fragment.live.BaseListFragment;
import app.model2.BitmapItem;
import app.model2.ShopItem;
import app.model2.ItemBase;
import app.model.ExchangeItem;
import app.model.ExchangeWithImage;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.ExchangeCostAdapter;

public class ExchangeCostListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	public ListView listView;
	public ExchangeCostAdapter adapter;

	public ExchangeWithImage item;

	/**
	 * Static accessors like this one let the anonymous bitmap callback reach the fragment's
	 * members.
	 */
	public static ExchangeCostAdapter getAdapter(ExchangeCostListFragment fragment) {
		return fragment.adapter;
	}

	public static void runLoadCostIcon(ExchangeCostListFragment fragment, int index) {
		fragment.loadCostIcon(index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = getListView();
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is made in onCreate, so it already exists when onActivityCreated configures
		// the list view.
		adapter = new ExchangeCostAdapter(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exchange_cost_list, container, false);
	}
	
	/**
	 * getView() must be non-null here, so this is only usable after onCreateView; each cost is
	 * wrapped in a BitmapItem before it reaches the adapter.
	 */
	public void bindItem(ExchangeItem item, ArrayList<ItemBase> cost) {
		this.item = new ExchangeWithImage(item);
		for (ItemBase b : cost) {
			adapter.addCost(new BitmapItem(b));
		}
		((ImageView) getView().findViewById(R.id.Image_ItemIcon)).setImageBitmap(this.item.getImage());
		((TextView) getView().findViewById(R.id.Text_ItemName)).setText(this.item.name);
		((TextView) getView().findViewById(R.id.Text_ItemCompany)).setText(this.item.company);
		if (this.item.soldOut) {
			getView().findViewById(R.id.Text_SoldOut).setVisibility(View.VISIBLE);
		}
		else {
			getView().findViewById(R.id.Text_SoldOut).setVisibility(View.GONE);
		}

		setProgressVisibility(View.VISIBLE);
		// Example: with three costs, indexes 0, 1 and 2 load in turn and the call with index 3
		// hides the progress; with no costs the first call hides it at once.
		loadCostIcon(0);
	}
	
	// Loads the cost icons one after another and hides the progress when all are done
	public final void loadCostIcon(final int index) {
		if (adapter.getCount() <= index) {
			setProgressVisibility(View.GONE);
			return;
		}
		BitmapItem cost = (BitmapItem) adapter.getItem(index);
		cost.loadBitmap(handler, new ShopItem.BitmapCallback() {
			@Override
			public void onLoaded(Bitmap image) {
				// Refreshing after every bitmap lets each row show its icon as soon as it arrives
				// instead of waiting for the whole chain.
				getAdapter(ExchangeCostListFragment.this).notifyDataSetChanged();
				runLoadCostIcon(ExchangeCostListFragment.this, index + 1);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BitmapItem item = (BitmapItem) adapter.getItem(position);
		if (item == null) {
			return;
		}
		// The field this.item is the exchange item, while the local item, which shadows it, is the
		// tapped cost; both go to the dialog.
		ExchangeRequestDialog dialog = ExchangeRequestDialog.newInstance(this.item, item);
		dialog.showDialog(getFragmentManager(), ExchangeRequestDialog.class.toString());
	}
}
