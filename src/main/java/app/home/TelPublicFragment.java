/*
 * Shows a paged list of users for a telephone feature. The list is either a timeline fetched
 * twenty entries at a time or the single result of a lookup by user id or saitosan id. The current
 * SearchFilter picks the path in loadFirstPage, and both scrolling near the list's end and
 * confirming the search dialog go back through it. Only one request runs at a time, held in
 * pendingRequest, which every callback here clears. A countdown driven by refreshTask shows how
 * long filtered searching stays available, and isSearchAvailable decides whether the timeline call
 * sends the filter at all.
 */
package app.home;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.CloudAlertDialog;
import app.dialog.TelSearchDialog;
import app.fragment.live.UserActionFragment;
import app.model.PhoneUser;
import app.model.SearchFilter;
import app.model2.CancelHandle;
import app.state.ExpiryRegistry;
import app.state.TimeLimit;
import app.net.JsonClient;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TelPublicListAdapter;

/**
 * テレフリ_会員検索フラグメント
 */
@SuppressLint("ValidFragment")
public class TelPublicFragment extends UserActionFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public CancelHandle pendingRequest2;

    public SearchFilter searchState;
    public TextView filterText;
    public TextView timeText;
    public ListView listView;
    public TextView emptyText;

    public TelPublicListAdapter adapter;
    /**
     * Next timeline position to request; 0 or less marks a first load, which shows the progress
     * view and may trigger the first-use notice.
     */
    public int offset;
    /**
     * Total reported by the server; -1 means not yet known, so loadTimeline does not stop on it.
     */
    public int maxCount;
    /**
     * Runnable that calls updateCountdown; it is posted on the handler, removed before each
     * refresh, and removed again in onPause so only one countdown loop runs.
     */
    public Runnable refreshTask;

    /**
     * Constructor
     */
    public TelPublicFragment() {
        super();
    }

    /**
     * リストを再読み込み
     */
    public final void resetList() {
        // The list is emptied before the first page is requested, so that results for an old
        // filter never mix with new ones.
        adapter.clear();
        adapter.notifyDataSetChanged();

        offset = 0;
        // Resetting to -1 lifts the end-of-list guard in loadTimeline for the new search.
        maxCount = -1;
        loadFirstPage();
    }

    /**
     * 残り秒数
     */
    public final long getRemainingSeconds() {
        // The registry's remaining time is used first; only when it reports nothing positive is
        // the stored end time consulted.
        long remainSeconds = ExpiryRegistry.getInstance().remainingSeconds(10);
        if (0L < remainSeconds) {
            return remainSeconds;
        }
        // The end time is kept in seconds, as the comparison with the current time divided by 1000
        // shows; a missing value of 0 gives a negative difference.
        long endTime = prefs.getLong("KEY_TEL_PUBLIC_SEARCH_END_TIME", 0L);
        long currentTime = System.currentTimeMillis() / 1000;
        remainSeconds = endTime - currentTime;
        // Clamped at zero, e.g. end 1000 and now 1030 gives -30, returned as 0.
        return 0 > remainSeconds ? 0L : remainSeconds;
    }

    /**
     * 検索可能か
     */
    public final boolean isSearchAvailable() {
        // Premium users and an active TimeLimit can search without any countdown; otherwise
        // searching is open only while time remains.
        if (app.isPremium()) {
            return true;
        }

        TimeLimit timeLimit = TimeLimit.getInstance();
        if (timeLimit.active) {
            return true;
        }

        long remainSeconds = getRemainingSeconds();
        return 0 < remainSeconds;
    }

    /**
     * 検索条件に応じて読み込み
     */
    public final void loadFirstPage() {
        // A user id takes precedence over a saitosan id, and only when both are empty is the paged
        // timeline loaded.
        if (CommonUtils.isNotEmpty(searchState.userId)) {
            searchByUserId(searchState.userId);
        } else if (CommonUtils.isNotEmpty(searchState.saitoId)) {
            searchBySaitosanId(searchState.saitoId);
        } else {
            loadTimeline();
        }
    }

    /**
     * タイムラインの次のページを読み込み
     */
    public final void loadTimeline() {
        // A request already in flight blocks a second one; scroll callbacks can call this many
        // times in a row.
        if (null != pendingRequest) {
            return;
        }
        // Once the total is known, loading stops when all items are present or the offset has
        // passed it. For example, with max 45, pages start at 0, 20 and 40, after which offset 60
        // > 45 ends the paging.
        if (0 <= maxCount && (adapter.getCount() >= maxCount || offset > maxCount)) {
            return;
        }

        // The progress view is shown only on the first page; later pages load silently under the
        // list.
        if (0 >= offset) {
            setProgressVisibility(View.VISIBLE);
        }

        boolean isSearchState = isSearchAvailable();

        // Without search rights the plain timeline is called and no filter values are sent.
        String apiName = isSearchState ? "search_tel_timeline" : "get_tel_timeline";
        pendingRequest = app.getApiClient().newApiCall(handler, apiName);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                setProgressVisibility(View.GONE);
                pendingRequest = null;
            }

            @Override
            public void onFailure(JSONObject result) {
                // Reuses onError() so the loading view is hidden and the request slot is freed.
                onError();
            }

            @Override
            public void onSuccess(JSONObject result) {
                setProgressVisibility(View.GONE);

                // Read before offset is advanced below, so it still reflects whether this response
                // is the first page.
                boolean isFirstLoad = 0 >= offset;

                try {
                    JSONObject data = result.getJSONObject("data");

                    JSONArray list = data.getJSONArray("list");
                    adapter.addFromJson(list, getResources(), prefs);
                    adapter.notifyDataSetChanged();

                    if (0 == adapter.getCount()) {
                        emptyText.setText(R.string.tel_search_user_not_found);
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }

                    JSONObject page = data.getJSONObject("page");

                    // The next page starts after the one just received, e.g. offset 20 with limit
                    // 20 becomes 40.
                    offset = page.getInt("offset") + page.getInt("limit");
                    maxCount = page.getInt("max");

                    // The notice is shown once per install: the flag is saved before the dialog
                    // opens, so later first pages skip it.
                    if (isFirstLoad && !prefs.getBoolean("KEY_IS_PUBLIC_LIST_ALREADY", false)) {
                        // 初回利用
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("KEY_IS_PUBLIC_LIST_ALREADY", true);
                        editor.apply();

                        CloudAlertDialog //
                                .configure( //
                                        new CloudAlertDialog(), //
                                        getString(R.string.notice_from_saitosan), //
                                        getString(R.string.tel_public_first), //
                                        getString(R.string.ok), //
                                        null) //
                                .showDialog(getFragmentManager(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared after the try block, so a malformed response still frees the slot for
                // the next request.
                pendingRequest = null;
            }

        });
        // The page size of 20 must agree with how onSuccess advances offset from the returned
        // limit.
        pendingRequest.putInt("offset", offset);
        pendingRequest.putInt("limit", 20);
        if (isSearchState) {
            int primaryValueId = searchState.getPrimaryValueId();
            int secondaryValueId = searchState.getSecondaryValueId();
            Logger.debug(tag, searchState.primaryValue + " => " + primaryValueId + ", " + searchState.secondaryValue + " => " + secondaryValueId);
            // When both filters are of the same non-zero kind, they are merged into one parameter
            // under the primary label.
            if (0 != searchState.primaryKind && searchState.primaryKind == searchState.secondaryKind) {
                // Two distinct valid ids are sent together as "3,7"; equal ids or one missing id
                // fall through to sending a single value, and -1 marks an unresolved value.
                if (-1 != primaryValueId && -1 != secondaryValueId && primaryValueId != secondaryValueId) {
                    pendingRequest.putString(searchState.getPrimaryLabel(), primaryValueId + "," + secondaryValueId);
                } else if (-1 != primaryValueId) {
                    pendingRequest.putInt(searchState.getPrimaryLabel(), primaryValueId);
                } else if (-1 != secondaryValueId) {
                    pendingRequest.putInt(searchState.getSecondaryLabel(), secondaryValueId);
                }
            } else {
                // Kinds that differ go under their own labels, each only if its kind is set and
                // its value resolved.
                if (0 != searchState.primaryKind && -1 != primaryValueId) {
                    pendingRequest.putInt(searchState.getPrimaryLabel(), primaryValueId);
                }
                if (0 != searchState.secondaryKind && -1 != secondaryValueId) {
                    pendingRequest.putInt(searchState.getSecondaryLabel(), secondaryValueId);
                }
            }

        }
        pendingRequest.execute(false);
    }

    public final void showSearchDialog() {
        TelSearchDialog dialog = TelSearchDialog.newInstance();

        dialog.setSearchListener(new TelSearchDialog.SearchListener() {
            @Override
            public void onSearchConfirmed(SearchFilter filter) {
                // A running request is cancelled so that its callback cannot append results for
                // the old filter after the list is reset.
                searchState = filter;
                if (null != pendingRequest) {
                    pendingRequest.cancel();
                    pendingRequest = null;
                }
                refreshFilterText();
                resetList();
            }
        });

        dialog.showDialog(getFragmentManager(), null);
    }

    public final void searchBySaitosanId(String saitosanId) {
        String apiName = "user_search_find_by_saitosan_id";
        String key = "saitosan_id";
        String value = saitosanId;
        searchUser(apiName, key, value);
    }

    public final void searchUser(String apiName, String key, String value) {
        if (null != pendingRequest) {
            return;
        }

        // A lookup shows at most one user, so the list is emptied first and the empty text hidden
        // until the answer arrives.
        adapter.clear();
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(View.GONE);
        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, apiName);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onFailure(JSONObject result) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                // The failure reason chooses the message, and any unknown reason is reported as
                // not found.
                String reason = result.optString("reason");
                if ("SEARCH_NOT_APPROVED".equals(reason)) {
                    emptyText.setText(R.string.tel_search_user_search_off);
                } else if ("USER_ALREADY_WITHDRAWAL".equals(reason)) {
                    emptyText.setText(R.string.error_user_already_withdrawal);
                } else {
                    emptyText.setText(R.string.tel_search_user_not_found);
                }

                emptyText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONObject result) {
                setProgressVisibility(View.GONE);

                try {
                    // A missing "user" object in a successful reply is treated the same as not
                    // found.
                    JSONObject jsonUser = result.optJSONObject("user");
                    if (null != jsonUser) {
                        SafeJsonObject jsonUserSafe = SafeJsonObject.fromJsonObject(jsonUser);
                        PhoneUser user = new PhoneUser(jsonUserSafe, jsonUserSafe.optString("user_id"));
                        adapter.addItem(user);
                        adapter.notifyDataSetChanged();
                        emptyText.setVisibility(View.GONE);
                    } else {
                        emptyText.setText(R.string.tel_search_user_not_found);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared outside the try block, so a parse error does not leave lookups blocked.
                pendingRequest = null;
            }
        });
        pendingRequest.putString(key, value);
        pendingRequest.execute(false);
    }

    public final void searchByUserId(String userId) {
        String apiName = "user_search_find_by_user_id";
        String key = "user_id";
        String value = userId;
        searchUser(apiName, key, value);
    }

    public final void refreshFilterText() {
        // The pending countdown tick is removed first, so that the post below does not start a
        // second loop.
        handler.removeCallbacks(refreshTask);

        TimeLimit timeLimit = TimeLimit.getInstance();
        long remainSeconds = getRemainingSeconds();

        // Premium users get a fixed label, and neither timeText nor the countdown is touched.
        if (app.isPremium()) {
            // 検索フィルタ文字列
            filterText.setText(R.string.tel_search_free_by_subscription);
        } else if (!timeLimit.active && 0 >= remainSeconds) {
            // 検索フィルタ文字列
            timeText.setVisibility(View.GONE);
            filterText.setVisibility(View.VISIBLE);
            filterText.setText(R.string.tel_search_hint);
        } else {

            // 検索フィルタ文字列またはヒント文字列
            String filterString = searchState.buildLabel(getResources());
            // Text built from the filter wins; otherwise the hint depends on whether TimeLimit is
            // active.
            if (CommonUtils.isNotEmpty(filterString)) {
                filterText.setText(filterString);
            } else if (timeLimit.active) {
                filterText.setText(R.string.tel_search_free_by_point_box);
            } else {
                filterText.setText(R.string.tel_search_hint);
            }
            filterText.setVisibility(View.VISIBLE);

            // 残り時間
            if (timeLimit.active) {
                timeText.setVisibility(View.GONE);
            } else {
                timeText.setVisibility(View.VISIBLE);
                // Starts the once-per-second countdown; updateCountdown reposts itself until the
                // time runs out.
                handler.post(refreshTask);
            }
        }
    }

    public final void updateCountdown() {
        // A tick that arrives after the fragment is detached or paused ends the loop instead of
        // touching views.
        if (!isAdded() || !isResumed()) {
            return;
        }

        long remainSeconds = getRemainingSeconds();

        // When time is up, refreshFilterText moves to the expired branch, which hides timeText and
        // stops reposting.
        if (0 >= remainSeconds) {
            refreshFilterText();
        } else {
            long remain = remainSeconds;
            String unit;
            // Up to 60 seconds is shown in seconds, e.g. 45 as 45 seconds.
            if (60 >= remainSeconds) {
                unit = getString(R.string.time_second);
            } else if (60 * 60 >= remainSeconds) {
                // Minutes are rounded up by adding one, e.g. 90 seconds gives 2 and exactly 3600
                // gives 61.
                remain = remainSeconds / 60 + 1;
                unit = getString(R.string.time_minute);
            } else {
                // Hours are rounded the same way, e.g. 3601 seconds gives 2 hours.
                remain = remainSeconds / (60 * 60) + 1;
                unit = getString(R.string.time_hour);
            }
            String timeString = String.format("%s%d%s", getString(R.string.time_remain_prifix), remain, unit);
            timeText.setText(timeString);
            timeText.setVisibility(View.VISIBLE);
            // Schedules the next tick one second later, so that the label counts down while the
            // fragment is resumed.
            handler.postDelayed(refreshTask, 1000);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paging state starts unknown here because the adapter is created fresh on each activity
        // creation.
        offset = 0;
        maxCount = -1;
        adapter = new TelPublicListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setScrollingCacheEnabled(false);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        // The task must exist before refreshFilterText, which removes and posts it.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                updateCountdown();
            }
        };
        // The label is set before loading, and resetList then fetches the first page for the
        // default filter.
        refreshFilterText();
        resetList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty filter from the start means loadFirstPage begins with the plain timeline.
        searchState = new SearchFilter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tel_public_list, container, false);

        // 検索フィルタ文字
        filterText = view.findViewById(R.id.Text_Filter);

        // 残り時間
        timeText = view.findViewById(R.id.Text_Time);

        // リスト
        listView = view.findViewById(R.id.List_View);

        // 該当なし
        emptyText = view.findViewById(R.id.Text_ListEmpty);
        emptyText.setVisibility(View.GONE);

        // 説明ボタン
        ImageView ruleButton = view.findViewById(R.id.Image_Banner);
        AndroidUtils.enableTouchFeedback(ruleButton);
        ruleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTitledDialog(getString(R.string.tel_public_rule_title), getString(R.string.tel_public_rule_message));
            }
        });

        // 検索ボタン
        view.findViewById(R.id.Button_Search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PhoneUser item = (PhoneUser) adapter.getItem(position);
        openProfile(item.id);
    }

    @Override
    public void onPause() {
        // Stops the countdown while paused; onResume starts it again through refreshFilterText.
        handler.removeCallbacks(refreshTask);

        if (null != pendingRequest2) {
            pendingRequest2.cancel();
            pendingRequest2 = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes label and countdown, since time may have run out or rights changed while
        // paused.
        refreshFilterText();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int itemCount = adapter.getCount();
        // The parameter is reused to hold the position just past the last visible row.
        totalItemCount = firstVisibleItem + visibleItemCount;
        // Lists of three or fewer items never trigger more loading; otherwise loading starts two
        // rows early. For example, with 20 items it begins when rows up to index 17 are visible.
        if (3 < itemCount) {
            itemCount -= 2;
            if (totalItemCount >= itemCount) {
                loadFirstPage();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing.
    }

}
