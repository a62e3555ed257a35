/*
 * Shows the logged-in user's point balances in a list, with a button that opens the in-app shop.
 * Once the activity is created, the adapter is attached and loadPoints calls "get_user". The
 * response updates the login user's points, then passes both point values and the use limit to the
 * adapter. The inherited pendingRequest field tracks the call in flight and is cleared on error or
 * success.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.net.JsonClient;
import app.model.UserProfile;
import app.fragment.live.BaseListFragment;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ShopInAppActivity;
import yudo.work.saitosan.adapter.MyPointListAdapter;

public class MyPointListFragment extends BaseListFragment {
    public ListView listView;
    public MyPointListAdapter pointAdapter;

    /**
     * Runs at most one request at a time: a non-null pendingRequest means a call is still running,
     * so a repeated call returns at once. pointAdapter must already exist, because onSuccess
     * writes into it.
     */
    public final void loadPoints(){
        if(pendingRequest != null){
            return;
        }
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "get_user");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                setProgressVisibility(View.GONE);
                pendingRequest = null;
                showNetworkError(null);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                setProgressVisibility(View.GONE);
                pendingRequest = null;
                try{
                    JSONObject data = jsonObject.getJSONObject("data");
                    UserProfile user = app.getLoginUser();
                    // The profile is updated first so that user.point and user.secondaryPoint hold
                    // the fresh values read on the next line.
                    user.loadPoints(data);
                    pointAdapter.setPoints(user.point, user.secondaryPoint, data.getInt("point_use_limit"));
                    pointAdapter.notifyDataSetChanged();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                // Failure responses from the server take the same path as network errors: hide
                // progress, clear the request and show the error.
                onError();
            }
        });

        pendingRequest.execute(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_point_list, container ,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        view.findViewById(R.id.Button_Inapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ShopInAppActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        pointAdapter = new MyPointListAdapter(getActivity());

        setListAdapter(pointAdapter);
        listView = getListView();
        listView.setScrollingCacheEnabled(false);

        // Called only after pointAdapter is created and attached just above, since the response
        // handler writes into it.
        loadPoints();
    }
}
