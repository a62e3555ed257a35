/*
 * Requests the user's exchange history from "chip_exchange_history" as soon as the list is set up
 * and fills the adapter from the response's data.list array. After that, loadHistoryIcon loads
 * each row's image in order, starting the next load only from the previous one's callback. An
 * empty history shows an alert whose dismissal closes the activity, and tapping a row opens
 * ExchangeResultActivity for that entry. API failures, connection errors and malformed responses
 * all end in the same network error message, and pendingRequest prevents overlapping requests.
 */
package yudo.work.saitosan.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.dialog.BaseDialog;
import app.dialog.CloudAlertDialog;
import app.fragment.live.BaseListFragment;
import app.model2.ShopItem;
import app.model.ExchangeWithImage;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.ExchangeResultActivity;
import yudo.work.saitosan.adapter.ExchangeHistoryAdapter;

@SuppressLint("ValidFragment")
public class ExchangeHistoryListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	public ListView listView;
	public ExchangeHistoryAdapter historyAdapter;

	public static ExchangeHistoryAdapter getHistoryAdapter(ExchangeHistoryListFragment fragment) {
		return fragment.historyAdapter;
	}

	public static void runLoadHistoryIcon(ExchangeHistoryListFragment fragment, int index) {
		fragment.loadHistoryIcon(index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is built here rather than in onCreate, so a fresh empty adapter replaces the
		// old one each time onActivityCreated runs.
		historyAdapter = new ExchangeHistoryAdapter(getActivity());
		setListAdapter(historyAdapter);
		listView = getListView();
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		
		// The history is fetched as soon as the list is ready; the screen has no other trigger for
		// loading it.
		requestHistory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exchange_history_list, container, false);
	}
	
	// Loads the item images one after another and hides the progress when all are done
	public final void loadHistoryIcon(final int index) {
		if (historyAdapter.getCount() <= index) {
			setProgressVisibility(View.GONE);
			return;
		}
		ExchangeWithImage item = (ExchangeWithImage) historyAdapter.getItem(index);
		item.loadImage(handler, new ShopItem.BitmapCallback() {
			@Override
			public void onLoaded(Bitmap image) {
				getHistoryAdapter(ExchangeHistoryListFragment.this).notifyDataSetChanged();
				runLoadHistoryIcon(ExchangeHistoryListFragment.this, index + 1);
			}
		});
	}
	
	public final void requestHistory() {
		if (pendingRequest != null) {
			return;
		}
		
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "chip_exchange_history");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				// Progress is hidden as soon as the response arrives, so the image loading that
				// follows runs without the indicator.
				setProgressVisibility(View.GONE);
				SaitoApplication.logDebug("chip_exchange_history", json.toString());
				try {
					// getJSONObject throws JSONException when "data" is missing, and so does a
					// missing "list"; both land in the catch below.
					JSONObject sjson = SafeJsonObject.fromJsonObject(json.getJSONObject("data"));
					getHistoryAdapter(ExchangeHistoryListFragment.this).loadHistories(sjson.getJSONArray("list"));
					getHistoryAdapter(ExchangeHistoryListFragment.this).notifyDataSetChanged();
					// The image chain starts only when there is at least one row;
					// loadHistoryIcon(0) on an empty list would only hide the already hidden
					// progress.
					if (getHistoryAdapter(ExchangeHistoryListFragment.this).getCount() > 0) {
						runLoadHistoryIcon(ExchangeHistoryListFragment.this, 0);
					}
					else {
						// Nothing exchanged yet: tell the user and close the screen
						BaseDialog dialog = CloudAlertDialog.configure(null, null, getString(R.string.exchange_no_history), getString(R.string.ok), null);
						dialog.setDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								getActivity().finish();
							}
						});
						// The dialog is shown with no tag, and its dismiss listener is what ends
						// the screen.
						dialog.showDialog(getFragmentManager(), null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showNetworkError(null);
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				// A failure response is handled exactly like a connection error; the server's JSON
				// message is not shown.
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
				// Unlike the login screens, cancelling here also hides the progress indicator.
				setProgressVisibility(View.GONE);
			}
		});
		pendingRequest.execute(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ExchangeWithImage item = (ExchangeWithImage) historyAdapter.getItem(position);
		// Guards against the adapter returning no entry for the tapped position.
		if (item == null) {
			return;
		}
		startActivity(ExchangeResultActivity.createIntent(getActivity(), item));
	}
}
