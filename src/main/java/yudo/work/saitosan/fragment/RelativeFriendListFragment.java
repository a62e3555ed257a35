/*
 * Shows one user's friends as a list that loads page by page through the "friend_relation" API
 * call. setProfile must supply the user first. onActivityCreated then wires the adapter, writes
 * the title and starts the first load, and onScroll asks for the next page whenever the list nears
 * its end. loadFriends is the single entry point for requests: the inherited pendingRequest field
 * allows one call at a time, and the pagination object from the latest response gives the next
 * offset and says whether more pages remain. Tapping a row opens that friend's profile.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.net.JsonClient;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;
import j.a.f.g.paging.OffsetPaging;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.FriendListAdapter;

public class RelativeFriendListFragment extends UserActionFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
    public UserProfile profile;
    /**
     * Null until the first response arrives; each response replaces it, so it describes the most
     * recently loaded page.
     */
    public OffsetPaging pagination;
    public FriendListAdapter friendAdapter;

    /**
     * Must be called before onActivityCreated, which reads profile.name, and before any load,
     * which sends profile.id.
     */
    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_relative_friend_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getView().findViewById(R.id.List_View);
        friendAdapter = new FriendListAdapter(getActivity());
        listView.setAdapter(friendAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        TextView nameText = getView().findViewById(R.id.Text_Name);
        String title = getString(R.string.friend_list_title);
        String name = profile.name;
        if (name == null)
            name = getString(R.string.name_noname);
        // friend_list_title is a format string whose placeholder receives the user's name, or the
        // no-name text when the profile has none.
        nameText.setText(String.format(title, name));

        loadFriends();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows come from friendAdapter, so the item at the clicked position is cast back to the
        // UserProfile it holds.
        UserProfile profile = (UserProfile) friendAdapter.getItem(position);
        openProfile(profile.id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (friendAdapter == null)
            return;

        // Example: with 19 rows, first visible 10 and 8 visible, 18 >= 18 and a load starts. On an
        // empty list 0 >= -1 also holds. Repeated scroll callbacks are absorbed because
        // loadFriends returns while a request is pending or once no further page exists.
        boolean reachedEnd = firstVisibleItem + visibleItemCount >= friendAdapter.getCount() - 1;
        if (reachedEnd) {
            loadFriends();
        }
    }

    public final void loadFriends()
    {
        // One request at a time; the callbacks clear pendingRequest on success, error and cancel
        // so later scrolls can load again.
        if (pendingRequest != null)
            return;

        if (pagination != null && !pagination.hasNext)
            return;

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "friend_relation");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onSuccess(JSONObject response) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                try {
                    JSONObject data = response.getJSONObject("data");
                    // optJSONObject yields null when "pagination" is missing, and that null is
                    // passed to OffsetPaging as is.
                    pagination = new OffsetPaging(data.optJSONObject("pagination"));
                    friendAdapter.addFriends(data.getJSONArray("list"), false);
                    friendAdapter.notifyDataSetChanged();

                    // The count label pairs the number of rows the adapter now holds with the
                    // "limit" value from the "friend" object.
                    JSONObject counts = data.optJSONObject("friend");
                    ((TextView) getView().findViewById(R.id.Friend_Count)).setText(
                            String.format(getString(R.string.friend_count),
                                    friendAdapter.getCount(),
                                    counts.optInt("limit")));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                // Server-side failures are handled exactly like network errors.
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
                setProgressVisibility(View.GONE);
            }
        });

        // The first request starts at offset 0; later ones continue from the end offset reported
        // with the previous page.
        int offset = 0;
        if (pagination != null)
            offset = pagination.endOffset();
        pendingRequest.putString("user_id", profile.id);
        pendingRequest.putInt("offset", offset);
        pendingRequest.execute(false);
    }
}
