/*
 * Loads the exchangeable items from "chip_exchange_list" together with a notice text, and keeps
 * the response's "chip" array as BitmapItems in items. Tapping an item opens
 * ExchangeCostListActivity with that item and the collected chips, using request code 1, and an OK
 * result from it reloads everything. requestItems empties the adapter and the chip list before
 * each request. On success, row images load one after another, and the progress indicator stays
 * visible until that chain passes the last row. A header button opens the exchange history screen.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.fragment.live.BaseListFragment;
import app.model2.BitmapItem;
import app.model2.ShopItem;
import app.model.ExchangeWithImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.ExchangeCostListActivity;
import yudo.work.saitosan.adapter.ExchangeItemAdapter;

public class ExchangeItemListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	public ListView listView;
	public ExchangeItemAdapter itemAdapter;
	/**
	 * Holds the chips from the latest response; they are handed to the cost screen and emptied on
	 * each reload.
	 */
	public ArrayList<BitmapItem> items;

	public static ExchangeItemAdapter getItemAdapter(ExchangeItemListFragment fragment) {
		return fragment.itemAdapter;
	}

	/**
	 * Static accessor with a raw ArrayList type, used from the anonymous callback to reach the
	 * chip list.
	 */
	public static ArrayList getItems(ExchangeItemListFragment fragment) {
		return fragment.items;
	}

	public static void runLoadItemIcon(ExchangeItemListFragment fragment, int index) {
		fragment.loadItemIcon(index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The chip list and adapter are created before requestItems, which clears and fills both.
		items = new ArrayList<>();
		itemAdapter = new ExchangeItemAdapter(getActivity());
		setListAdapter(itemAdapter);
		listView = getListView();
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		
		requestItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exchange_item_list, container, false);
		view.findViewById(R.id.Button_ExchangeHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_exchange_history_list,
						getString(R.string.exchange_history_title), 4);
				ExchangeItemListFragment.this.startActivity(intent);
			}
		});
		return view;
	}
	
	// Loads the item images one after another and hides the progress when all are done
	public final void loadItemIcon(final int index) {
		if (itemAdapter.getCount() <= index) {
			setProgressVisibility(View.GONE);
			return;
		}
		ExchangeWithImage item = (ExchangeWithImage) itemAdapter.getItem(index);
		item.loadImage(handler, new ShopItem.BitmapCallback() {
			@Override
			public void onLoaded(Bitmap image) {
				getItemAdapter(ExchangeItemListFragment.this).notifyDataSetChanged();
				runLoadItemIcon(ExchangeItemListFragment.this, index + 1);
			}
		});
	}
	
	public final void requestItems() {
		if (pendingRequest != null) {
			return;
		}

		// Clearing before the request means a reload after an exchange shows no stale rows and
		// does not add the chips a second time.
		itemAdapter.clearItems();
		itemAdapter.notifyDataSetChanged();
		items.clear();
		
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "chip_exchange_list");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json) {
				// Progress is not hidden on success; loadItemIcon hides it once the last image has
				// loaded.
				pendingRequest = null;
				SaitoApplication.logDebug("chip_exchange_list", json.toString());
				try {
					SafeJsonObject sjson = SafeJsonObject.fromJsonObject(json.getJSONObject("data"));
					getItemAdapter(ExchangeItemListFragment.this).loadItems(sjson.getJSONArray("list"));
					getItemAdapter(ExchangeItemListFragment.this).notifyDataSetChanged();
					
					// The chips are read after the item list is loaded, so a missing "chip" or
					// "notice" key still leaves the items shown while the catch below reports an
					// error.
					JSONArray array = sjson.getJSONArray("chip");
					for (int i = 0; i < array.length(); i++) {
						SafeJsonObject item = SafeJsonObject.fromJsonObject(array.getJSONObject(i));
						BitmapItem b = new BitmapItem(item);
						getItems(ExchangeItemListFragment.this).add(b);
					}
					
					TextView t = getView().findViewById(R.id.Text_Notification);
					t.setText(sjson.getString("notice"));

					// This also runs for an empty list, where loadItemIcon(0) hides the progress
					// straight away.
					runLoadItemIcon(ExchangeItemListFragment.this, 0);
				} catch (JSONException e) {
					e.printStackTrace();
					setProgressVisibility(View.GONE);
					showNetworkError(null);
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				// A failure response is handled like a connection error, without showing the
				// server's message.
				onError();
			}

			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkError(null);
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
			}
		});
		pendingRequest.execute(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ExchangeWithImage item = (ExchangeWithImage) itemAdapter.getItem(position);
		if (item == null) {
			return;
		}
		// The chip list from the last response travels with the chosen item, so the cost screen
		// works from the same data.
		startActivityForResult(ExchangeCostListActivity.createIntent(getActivity(), item, items), 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1 == requestCode && Activity.RESULT_OK == resultCode) {
			// Request code 1 with RESULT_OK comes back from the cost screen, and the full list and
			// chips are fetched again.
			requestItems(); // refresh chips
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
