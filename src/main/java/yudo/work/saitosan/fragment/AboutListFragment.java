/*
 * Shows an about screen: a list whose rows, chosen by position, either fetch a text document from
 * the API and open it in TextDetailActivity, or open the local license text without a network
 * call. The header shows the app version and the logged-in user id. Fetches go through
 * openAboutPage, which uses the inherited pendingRequest field as a busy flag and clears it and
 * hides the progress indicator on success and on error.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.net.JsonClient;
import app.fragment.live.BaseListFragment;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.TextDetailActivity;
import yudo.work.saitosan.adapter.AboutListAdapter;

public class AboutListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	
	public ListView listView;
	public AboutListAdapter aboutAdapter;
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The list view exists only once super.onActivityCreated has run, so the listener and
        // adapter are attached here rather than in onCreateView.
        listView = getListView();
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(this);
        
        aboutAdapter = new AboutListAdapter(getActivity());
        setListAdapter(aboutAdapter);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_list, container, false);
        
        TextView txtVersion = view.findViewById(R.id.Text_AppVersion);
        txtVersion.setText(app.getVersionName());
        TextView txtMembership = view.findViewById(R.id.Text_Membership);
        txtMembership.setText(app.getLoginUserId());
        
        return view;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position is turned into a menu constant by its ordinal, so adapter rows and
		// MenuItem2 constants are matched purely by position.
		switch (AboutListAdapter.MenuItem2.fromOrdinal(position)) {
		case TERMS:
			// Each call passes the row title, the API method that returns that document, and a log
			// name.
			openAboutPage(getString(R.string.about_terms), "get_aup", "about_terms");
			break;
		case PP:
			openAboutPage(getString(R.string.about_pp), "get_pp", "about_policy");
			break;
		case TOKUSHO:
			openAboutPage(getString(R.string.about_tokusho), "get_asct", "about_special");
			break;
		case LICENSE:
			// The license screen gets its body from a string resource, so it opens at once with no
			// progress indicator or pending request.
			Intent intent = TextDetailActivity.createIntent(getActivity(),
					getString(R.string.about_license),
					null, null, getString(R.string.license_text));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	public final void openAboutPage(final String title, String method, String logName) {
		// A tap while an earlier fetch is still set is dropped, so repeated taps never start a
		// second request.
		if (pendingRequest != null) {
			return;
		}
		
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(
				handler, method);
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onSuccess(JSONObject result) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				try {
					JSONObject data = result.getJSONObject("data");
					
					// The general about title and the tapped row's title are passed as the first
					// two strings, and the response's data.content becomes the body.
					Intent intent = TextDetailActivity.createIntent(getActivity(),
							getString(R.string.menu_about),
							title, null, data.getString("content"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
					// A response lacking data or content is reported like a network error, and
					// onError also clears the pending request again.
					onError();
				}
				
			}
			
			@Override
			public void onFailure(JSONObject result) {
				// A server-reported failure is shown to the user the same way as a transport
				// error.
				onError();
			}
			
			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkError(null);
			}
			
			@Override
			public void onCancel() {}
		});
		pendingRequest.execute(false);
	}
}
