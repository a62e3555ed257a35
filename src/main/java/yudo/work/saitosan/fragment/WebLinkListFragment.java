/*
 * Fetches a list of web links from the API once the hosting activity is created, shows them in a
 * ListView and opens a tapped link's URL with an ACTION_VIEW intent. loadWebLinkList ignores calls
 * while pendingRequest is set; on success the whole response goes to showWebLinks, which builds a
 * new adapter from its "data" array.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.net.JsonClient;
import app.fragment.live.UserActionFragment;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.WebLinkListAdapter;

public class WebLinkListFragment extends UserActionFragment
implements WebLinkListAdapter.LinkClickListener {


	public ListView listView;
	public WebLinkListAdapter linkAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_weblink_list, container, false);
		listView = (ListView)rootView.findViewById(R.id.List_View);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here, after onCreateView has set listView, which showWebLinks needs.
		loadWebLinkList();
	}

	public final void loadWebLinkList() {
		if (pendingRequest != null) {
			return;
		}
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "get_weblink_list");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onFailure(JSONObject json) {
				// Server failures are handled like network errors.
				onError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showWebLinks(json);
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
				// Progress is hidden on cancel too, so the spinner never outlives the request.
				setProgressVisibility(View.GONE);
			}

		});
		pendingRequest.execute(false);
	}

	public final void showWebLinks(JSONObject json) {
		try {
			// getJSONArray throws when "data" is missing or not an array; the catch below reports
			// that as a network error.
			linkAdapter = new WebLinkListAdapter(getActivity(), json.getJSONArray("data"));
			linkAdapter.setLinkListener(this);
			listView.setAdapter(linkAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
			showNetworkErrorDialog(null);
		}
	}

	@Override
	public void onLinkClick(int index) {
		Uri uri = Uri.parse(linkAdapter.getLink(index).url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// startActivity throws ActivityNotFoundException when no app can open the URI; it is
		// caught and logged, so the tap simply does nothing.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
