/*
 * Lists the users the current user watches, page by page; tapping a row opens that profile and a
 * confirmed long press removes the watch. Scrolling near the end of the list calls loadNextPage,
 * which derives the next offset from the last OffsetPaging received and hands it to loadWatchList.
 * Each response appends users and refreshes the watch count, the limit and the watcher count.
 * loadWatchList and deleteWatch share the inherited pendingRequest field, so only one runs at a
 * time and a call made while another is in flight is dropped. A purchase from the limit button
 * raises the local limit by one.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.net.JsonClient;
import app.model.User;
import app.model.UserProfile;
import j.a.f.g.paging.OffsetPaging;
import app.dialog.BuyItemDialog;
import app.fragment.live.UserActionFragment;
import app.model2.ShopItem;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.WatchListAdapter;

public class MyWatchListFragment extends UserActionFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
    public OffsetPaging pagination;
    public WatchListAdapter watchAdapter;

    /**
     * limit and watchCount are set from each list response's watch_user object, then adjusted
     * locally by purchases and deletions; updateLimitText renders both.
     */
    public int limit;
    public int watchCount;
    public TextView watcherCountText;
    public TextView limitText;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_watch_list, container, false);
        watcherCountText = (TextView) view.findViewById(R.id.Text_Watcher);
        limitText = (TextView) view.findViewById(R.id.Text_Limit);

        listView = (ListView) view.findViewById(R.id.List_View);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);

        // Left blank until the first response supplies count and limit.
        limitText.setText("");
        view.findViewById(R.id.Button_UpperLimit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuyItemDialog d = BuyItemDialog.newInstance(72);
                d.show(getFragmentManager());
                d.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
                    @Override
                    public void onPurchased(ShopItem item) {
                        // Only the local copy is raised; the server value replaces it on the next
                        // list response.
                        limit++;
                        updateLimitText();
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        watchAdapter = new WatchListAdapter(getActivity());

        listView.setAdapter(watchAdapter);
        loadNextPage();


    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User user = (UserProfile) watchAdapter.getItem(position);
        if(user == null){
            return;
        }
        openProfile(user.id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final UserProfile user = (UserProfile) watchAdapter.getItem(position);
        if(user == null){
            return false;
        }
        // The delete runs only when the positive button is pressed; returning true consumes the
        // long press so no item click follows.
        showDialog(null, getString(R.string.confirm), getString(R.string.watch_delete_confirm), getString(R.string.yes), getString(R.string.no)).setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteWatch(user.id);
            }
        });
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(watchAdapter == null){
            return;
        }
        // Fires when the last visible row reaches the second-to-last item: with 20 items, first 15
        // and 5 visible gives 20 >= 19, so the next page is requested. This runs on every scroll
        // callback, so the guards in loadWatchList are what stop repeated requests.
        if(firstVisibleItem + visibleItemCount >= (watchAdapter.getCount() - 1)){
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * With no page loaded yet, the first page starts at 0. Otherwise the next offset is offset
     * plus limit, e.g. offset 20 with limit 20 requests 40. When the server reported no further
     * page, nothing is loaded.
     */
    public final void loadNextPage(){
        if(pagination == null){
            loadWatchList(0);
            return;
        }
        if(!pagination.hasNext){
            return;
        }
        loadWatchList(pagination.offset + pagination.limit);
    }

    public final void loadWatchList(int offset){
        if(pendingRequest != null){
            return;
        }
        // skip offsets that are already covered by the loaded pages
        if(pagination != null && offset < pagination.endOffset()){
            return;
        }
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "watch_list");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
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

            @Override
            public void onSuccess(JSONObject jsonObject) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                try{
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject pagingData = data.optJSONObject("pagination");
                    // Replaced on each response, so hasNext and the next offset describe the
                    // latest page received.
                    pagination = new OffsetPaging(pagingData);

                    watchAdapter.addUsers(data.optJSONArray("list"));
                    watchAdapter.notifyDataSetChanged();

                    JSONObject entryData = data.optJSONObject("watch_user");
                    watchCount = entryData.optInt("count");
                    limit = entryData.optInt("limit");
                    updateLimitText();

                    // optInt yields 0 when watcher is missing, so the label shows zero instead of
                    // failing.
                    int watcher = data.optInt("watcher");
                    watcherCountText.setText(String.format(getString(R.string.watcher_count), watcher));
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                onError();
            }
        });
        // The first page is requested without an offset parameter.
        if(offset > 0) {
            pendingRequest.putInt("offset", offset);
        }
        pendingRequest.execute(false);
    }

    /**
     * Deletes one watch by uid. On success the row is removed locally and watchCount is
     * decremented instead of reloading the list, so pagination offsets are not recalculated.
     */
    public final void deleteWatch(final String uid){
        if(pendingRequest != null){
            return;
        }
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "watch_delete");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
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

            @Override
            public void onSuccess(JSONObject jsonObject) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                watchAdapter.removeUser(uid);
                watchAdapter.notifyDataSetChanged();
                watchCount--;
                updateLimitText();
                // Marks the hosting activity's result OK so the caller that started it can tell a
                // watch was removed.
                getActivity().setResult(Activity.RESULT_OK);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                onError();
            }
        });

        pendingRequest.putString("uid", uid);
        pendingRequest.execute(false);
    }

    /**
     * Fills the format_limit string with watchCount and then limit, in that order; called after
     * each change to either value.
     */
    public final void updateLimitText(){
        limitText.setText(String.format(getString(R.string.format_limit), watchCount, limit));
    }
}
