/*
 * Lists the chips of a user whose id must be set through setUserId before the activity is created.
 * On activity creation it requests get_user_chips for that id, and the callback loads the returned
 * data array into the adapter. Tapping a row opens a ChipInfoDialog for that item. The exchange
 * button, which opens the exchange item list, is shown only when the id equals the logged-in
 * user's id.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.net.JsonClient;
import app.dialog.ChipInfoDialog;
import app.fragment.live.UserActionFragment;
import app.model2.BitmapItem;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.adapter.ChipListAdapter;

public class ChipListFragment extends UserActionFragment implements AdapterView.OnItemClickListener {
	
	public ChipListAdapter chipAdapter;
	public View exchangeButton;
	
	public String userId;
	
	/**
	 * Success, failure and error each clear pendingRequest and hide the progress indicator, while
	 * cancel only clears pendingRequest.
	 */
	private class MyCallback extends JsonClient.JsonCallback {

		MyCallback() {
			super(ChipListFragment.this);
		}

		@Override
		public void onSuccess(JSONObject response) {
			pendingRequest = null;
			setProgressVisibility(View.GONE);
			try {
				chipAdapter.loadChips(response.getJSONArray("data"));
				// The list redraws only after the whole array has been loaded into the adapter.
				chipAdapter.notifyDataSetChanged();
			}
			catch (JSONException ex) {
				ex.printStackTrace();
				// A response without a data array is reported like a network error.
				onError();
			}
		}

		@Override
		public void onFailure(JSONObject response) {
			onError();
		}

		@Override
		public void onError() {
			pendingRequest = null;
			setProgressVisibility(View.GONE);
			showNetworkErrorDialog(null);
		}

		@Override
		public void onCancel() {
			pendingRequest = null;
		}
		
	}
	
	public final void loadChips() {
		// A load already in progress makes repeat calls no-ops.
		if (pendingRequest != null) {
			return;
		}
		
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(
				handler, "get_user_chips");
		pendingRequest.setCallback(new MyCallback());
		// The user id is added as a request parameter before execute sends it.
		pendingRequest.putString("user_id", userId);
		pendingRequest.execute(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// userId must be non-null here or equals throws. Viewing one's own chips shows the
		// exchange button, and viewing anyone else's leaves it hidden.
		if (userId.equals(app.getLoginUserId())) {
			exchangeButton.setVisibility(View.VISIBLE);
		}
		loadChips();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_chip_list, container, false);
		
		chipAdapter = new ChipListAdapter(getActivity());
		ListView chipListView = contentView.findViewById(R.id.List_View);
		chipListView.setAdapter(chipAdapter);
		chipListView.setOnItemClickListener(this);
		
		exchangeButton = contentView.findViewById(R.id.Button_Exchange);
		// Hidden by default, since onCreateView runs before onActivityCreated decides whether to
		// show it.
		exchangeButton.setVisibility(View.GONE);
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_exchange_item_list,
						getString(R.string.exchange_item_title), 4);
				startActivity(intent);
			}
		});
		return contentView;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes the adapter directly, and the item is cast to BitmapItem for
		// the dialog.
		BitmapItem item = (BitmapItem)chipAdapter.getItem(position);
		
		ChipInfoDialog.newInstance(item).showDialog(getFragmentManager(), null);
	}
}
