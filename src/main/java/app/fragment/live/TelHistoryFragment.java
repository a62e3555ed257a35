/*
 * Shows the call history. It loads the log from the "tel_log_list" call into a
 * TelHistoryListAdapter and opens a user's profile when a row is tapped. For non-premium users the
 * list shows an ad adapter that wraps the history adapter, and adAdapter is null otherwise.
 * toAdjustedPosition and refreshHistory use that null check to pick which adapter to go through.
 * Each resume refreshes the rows' time texts and redraws the list.
 */
package app.fragment.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import lib.ads.imobile.support.AdsHelper;

import app.ads.config.AdsIds;
import app.model.CallLog;
import app.net.JsonClient;

import java.util.ArrayList;

import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeInfeedAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TelHistoryListAdapter;

/**
 * Fragment representing the call-history screen.
 *
 * Retrieves the call log from the server and displays it in a {@link ListView}
 * via {@link TelHistoryListAdapter}.  Selecting a row opens the profile for
 * that user.
 */
public class TelHistoryFragment extends UserActionFragment implements AdapterView.OnItemClickListener {

	public ListView historyList;
	public TelHistoryListAdapter historyAdapter;
	public ImobileSdkAdsNativeInfeedAdapter<ListAdapter> adAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// historyList is set in onCreateView, which runs before onActivityCreated.
		historyList.setScrollingCacheEnabled(false);
		historyList.setOnItemClickListener(this);
		historyAdapter = new TelHistoryListAdapter(getActivity());
		// Premium users get the plain history adapter, and adAdapter stays null.
		if (!app.isPremium()) {
			AdsIds.ImobileId nativeHistory = AdsIds.getImobileId("NATIVE_CALL_HISTORY_LIST");
			AdsHelper.initialize(getActivity(), nativeHistory.publisherId, nativeHistory.mediaId,
					nativeHistory.spotId);
			AdsHelper.loadAd(nativeHistory.spotId);
			adAdapter = AdsHelper.createNativeAdapter(
					getActivity(),
					nativeHistory.spotId,
					historyAdapter,
					R.layout.row_talk_his_list_ad_imobile);
			historyList.setAdapter(adAdapter);
		} else {
			historyList.setAdapter(historyAdapter);
		}

		fetchTelLog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tel_history, container, false);
		historyList = (ListView) view.findViewById(R.id.List_View_History);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is converted before it indexes historyAdapter.
		position = toAdjustedPosition(position);
		Object obj = historyAdapter.getItem(position);
		CallLog log = (CallLog) obj;
		openProfile(log.id);
	}

	@Override
	public void onResume() {
		super.onResume();
		historyAdapter.invalidateTimeTexts();
		refreshHistory();
	}

	public final void fetchTelLog() {
		// Only one fetch runs at a time, and a call made during a fetch is dropped.
		if (pendingRequest != null) {
			return;
		}

		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "tel_log_list");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onCancel() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
			}

			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				ArrayList<CallLog> callLog = new ArrayList<CallLog>();
				JSONArray loglistJson = json.optJSONArray("list");
				// A missing list key yields an empty history, which clears any rows already shown.
				if (loglistJson != null) {
					for (int i = 0; i < loglistJson.length(); i++) {
						callLog.add(new CallLog(loglistJson.optJSONObject(i)));
					}
				}
				historyAdapter.setItems(callLog);
				historyAdapter.invalidateTimeTexts();
				refreshHistory();
			}

			@Override
			public void onFailure(JSONObject json) {
				// A failure response is handled the same way as a network error.
				this.onError();
			}

		});
		pendingRequest.execute(false);
	}

	public final int toAdjustedPosition(int position) {
		// Without an ad adapter (premium users) the position is returned unchanged.
		if (adAdapter != null) {
			return adAdapter.e(position);
		}
		return position;
	}

	public final void refreshHistory() {
		// Notifies whichever adapter is attached to the list, so the wrapper refreshes the rows it
		// shows.
		if (adAdapter != null) {
			adAdapter.notifyDataSetChanged();
		} else {
			historyAdapter.notifyDataSetChanged();
		}
	}
}
