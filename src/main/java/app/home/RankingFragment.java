/*
 * Shows a tabbed user ranking whose lists come from the server one page at a time. On start the
 * fragment asks whether an event ranking exists and builds the tab titles from the answer. Picking
 * a tab or pressing an arrow button calls switchPeriod, which shows a period's cached list or
 * starts a load for it. Scrolling near the end of the list fetches the next page. Every load
 * shares the single pendingRequest slot, so at most one request from this class runs at a time.
 * Each finished load appends to one of four RankingData caches and updates the adapter only when
 * its period is the one on screen.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.net.JsonClient;
import app.ui.list.RankingTabAdapter;
import app.dialog.CloudAlertDialog;
import app.dialog.MvpResultDialog;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import java.util.ArrayList;

import jp.yudo.common.looppager.AutoLoopPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.adapter.RankingListAdapter;

/**
 * ランキングタブの中身。
 */
public class RankingFragment extends UserActionFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

    /**
     * Ranking kinds; getRankApiName maps each to its API name and getRankData maps each to its
     * cache.
     */
    private enum RankPeriod {
        Daily,    // 今日一日のランキング。
        AllDays,  // 累計ランキング。
        Event,    // イベント。
        MVP,      // MVP ランキング。
    }

    /**
     * Created in onCreateView; each tab title is matched back to a RankPeriod by text in
     * onTabSelected.
     */
    private AutoLoopPager tabPager;
    private RankingTabAdapter tabAdapter;
    private RankingListAdapter rankingAdapter;
    private ListView listView;
    private ImageButton infoButton;

    /**
     * 本日のランキング情報。
     */
    private RankingData dailyData;

    /**
     * 累計ランキング情報。
     */
    private RankingData allDaysData;

    /**
     * イベント用ランキング情報。
     */
    private RankingData eventData;

    /**
     * MVP プレイヤーのランキング情報。
     */
    private RankingData mvpData;

    /**
     * The period on screen; starts as Daily, and it can change while a load for another period is
     * still running.
     */
    private RankPeriod period = RankPeriod.Daily;

    /**
     * イベントタブが表示されるなら true。
     */
    private boolean eventAvailable;

    /**
     * 開催中イベントのウェブページ URL。
     */
    private String eventWebUrl;

    /**
     * 前回スクロールで追加読み込みを開始したときの表示末尾位置。
     */
    private int lastLoadedCount;

    /**
     * ランキング情報を保持するデータクラス。
     */
    private class RankingData{
        /**
         * Read from the first page only and handed to the adapter together with highRankBorder.
         */
        String title;
        int myRank = 0;
        /**
         * Compared with the item count in hasMorePages, so the page "max" value is used as an item
         * total.
         */
        int maxPage = 0;
        int highRankBorder = 0;
        ArrayList<UserProfile> items = new ArrayList<UserProfile>();

        /**
         * 次の一覧を取得できるなら true。
         * @return true なら loadRanking() でデータの追加が可能。
         */
        public boolean hasMorePages() {
            // An empty list always counts as having more, so a first load is never skipped; for
            // example, 50 items with maxPage 100 gives true, and 100 items gives false.
            return items.size() == 0 || items.size() < maxPage;
        }

        /**
         * 配列からユーザー情報を追加。
         */
        private void appendItems(JSONArray array) {
            // A missing "list" array adds nothing and leaves the cache as it was.
            if (array == null) return;
            for(int i = 0, imax = array.length(); i < imax ; i++) {
                try {
                    // Each entry is parsed on its own, so a bad entry is logged and skipped
                    // without losing the ones after it.
                    SafeJsonObject json = SafeJsonObject.fromJsonObject(array.getJSONObject(i));
                    UserProfile profile = new UserProfile(json, json.getString("user_id"));
                    profile.chipScore = json.optInt("score");
                    items.add(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ランキング情報を読み込み。
     */
    private void loadRanking(final RankPeriod period) {
        // Only one request runs at a time, shared with checkEventRanking.
        if (pendingRequest != null) return;

        // Each RankingData is created in onActivityCreated, and every caller runs after that
        // point.
        RankingData data = getRankData(period);
        if (!data.hasMorePages()) return;

        setProgressVisibility(View.VISIBLE);

        final String apiName = getRankApiName(period);

        // Stored before execute, so a scroll event or tab switch that comes during the request
        // hits the pendingRequest guard.
        pendingRequest = app.getApiClient().newApiCall(handler, apiName);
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
            public void onFailure(JSONObject result) {
                // A server-side failure is handled like a network error, unlike checkEventRanking,
                // which builds a dialog from the result.
                onError();
            }

            @Override
            public void onSuccess(JSONObject result) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                SaitoApplication.logDebug(apiName, result.toString());

                // Runs for the period that was requested, even if the user has switched tabs
                // since.
                applyRankingData(period, result.optJSONObject("data"));
                RankPeriod current = RankingFragment.this.period;
                // If the user switched to an empty period while this request was running, its load
                // was blocked by the guard, so it starts here once the slot is free.
                if (current != period && getRankData(current).items.size() == 0) {
                    loadRanking(current);
                }
            }
        });

        // The number of items already cached is the paging offset, so each page continues from the
        // last row received.
        pendingRequest.putInt("offset", data.items.size());
        pendingRequest.execute(false);
    }

    /**
     * イベントランキングの表示可否等設定状態を取得。
     */
    private void checkEventRanking() {
        if (pendingRequest != null) return;

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "check_event_ranking");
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
            public void onFailure(JSONObject result) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                // Cleared before buildTabList so the pendingRequest guard in loadRanking lets the
                // first tab load start.
                pendingRequest = null;

                JSONObject root = result.optJSONObject("data");
                eventAvailable = root.optBoolean("event_avaiable");
                eventWebUrl = root.optString("event_web_url");

                // The progress indicator is left visible here because buildTabList selects the
                // first tab, which is Event or MVP and never the initial Daily, so a load starts
                // at once.
                buildTabList(eventAvailable);
            }
        });

        pendingRequest.execute(false);
    }

    /**
     * 期間別ランキングの取得 API 名を取得。
     * @param period ランキング種別。
     * @return 指定種別に対応する API 名が返る。
     */
    private String getRankApiName(RankPeriod period) {
        switch (period) {
            case Daily:
                return "get_daily_ranking";
            case Event:
                return "get_event_ranking";
            case MVP:
                return "get_mvp_ranking";
            default:
                // AllDays is the case that reaches this default.
                return "get_ranking";
        }
    }

    /**
     * 指定期間内のランキング情報を取得。
     */
    private RankingData getRankData(RankPeriod period) {
        switch (period) {
            // A value with no case of its own falls through to Daily.
            default:
            case Daily:
                return dailyData;
            case AllDays:
                return allDaysData;
            case Event:
                return eventData;
            case MVP:
                return mvpData;
        }
    }

    private void applyRankingData(RankPeriod period, JSONObject result) {
        RankingData data = getRankData(period);
        // The border and title are kept from the first page only; later pages just add rows.
        if (data.items.size() == 0) {
            data.highRankBorder = result.optInt("high_rank_border");
            data.title = result.optString("text");
        }

        data.appendItems(result.optJSONArray("list"));
        // maxPage and myRank are overwritten by each response, so they always come from the newest
        // page.
        data.maxPage = result.optJSONObject("page").optInt("max");
        data.myRank = result.optInt("my_rank");

        if (period != this.period) {
            // The adapter may still hold this list while the picked period waits for its first
            // page, so the ListView is told that the list grew.
            rankingAdapter.notifyDataSetChanged();
            return;
        }

        rankingAdapter.setRankings(data.items);
        rankingAdapter.setBorder(data.highRankBorder, data.title);
        rankingAdapter.notifyDataSetChanged();

        updateRankHeader(period);
    }

    /**
     * 自分の順位表示と説明ボタンを更新。
     */
    private void updateRankHeader(RankPeriod period) {
        // Zero or a negative rank is shown as the "unknown" text, with the unit label hidden.
        int myRank = getRankData(period).myRank;
        View header = getView();
        // getView is null before the view is created or after it is destroyed, and then the header
        // is left as it is.
        if (header == null) return;

        if (myRank > 0) {
            ((TextView) header.findViewById(R.id.Text_Rank_Now)).setText(String.valueOf(myRank));
            header.findViewById(R.id.Text_Rank_Unit).setVisibility(View.VISIBLE);
        } else {
            ((TextView) header.findViewById(R.id.Text_Rank_Now)).setText(R.string.ranking_rank_unknow);
            header.findViewById(R.id.Text_Rank_Unit).setVisibility(View.GONE);
        }

        // The icon follows the period on screen, not the period argument; the two match for every
        // caller here.
        if (this.period == RankPeriod.Event) {
            infoButton.setImageResource(R.drawable.button_event_star);
        } else if (this.period == RankPeriod.MVP) {
            infoButton.setImageResource(R.drawable.button_rank_mvp);
        } else {
            infoButton.setImageResource(R.drawable.button_rankbird);
        }

        infoButton.setVisibility(View.VISIBLE);
    }

    /**
     * ランキング種別ごとの説明を表示します。
     */
    private void openRankInfo() {
        if (this.period == RankPeriod.Event) {
            // With no event URL nothing opens.
            if (!CommonUtils.isEmpty(eventWebUrl)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(eventWebUrl));
                startActivity(i);
            }
        } else if (this.period == RankPeriod.MVP) {
            MvpResultDialog dialog = MvpResultDialog.newInstance(this);
            dialog.showDialog(getFragmentManager(), null);
        } else {
            CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                    getString(R.string.ranking_info_title),
                    getString(R.string.ranking_info_message),
                    getString(R.string.ok),
                    null);
            dialog.showDialog(getFragmentManager(), null);
        }
    }

    /**
     * タブの一覧を組み立てる。
     */
    private void buildTabList(boolean eventAvailable) {
        // Tab order is Event (only if available), MVP, Daily, Total; onTabSelected matches by
        // title text, so this order only decides which tab comes first.
        ArrayList<String> titles = new ArrayList<>();
        if (eventAvailable) {
            titles.add(getString(R.string.ranking_tab_event));
        }

        titles.add(getString(R.string.ranking_tab_mvp));
        titles.add(getString(R.string.ranking_tab_daily));
        titles.add(getString(R.string.ranking_tab_total));

        tabAdapter.setTitles(titles);
        tabAdapter.refresh();

        // Item clicks are enabled only after the event check succeeds, so rows tapped before that
        // do nothing.
        listView.setOnItemClickListener(this);

        onTabSelected(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The caches must exist before checkEventRanking, because its success path reaches
        // getRankData through buildTabList.
        dailyData = new RankingData();
        allDaysData = new RankingData();
        eventData = new RankingData();
        mvpData = new RankingData();

        rankingAdapter = new RankingListAdapter(getActivity());
        // listView was set in onCreateView, which runs before onActivityCreated.
        listView.setAdapter(rankingAdapter);
        listView.setScrollingCacheEnabled(false);

        checkEventRanking();
    }

    @Override
    public boolean showSeasonalBackground() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ranking_list, container, false);

        tabAdapter = new RankingTabAdapter(getActivity());
        tabPager = (AutoLoopPager) v.findViewById(R.id.ViewPager_Tabs);
        tabPager.setAdapter(tabAdapter);
        tabPager.setOnPageChangedListener(this);
        tabPager.setIndicatorAnimed(true);
        tabPager.setAutoPlay(false);

        v.findViewById(R.id.Button_Left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = tabAdapter.getCount();
                if (length > 0) {
                    int current = tabPager.getCurrentItem() - 1;
                    // Wraps around; with 4 tabs, going left from tab 0 gives 4 - 1 = 3.
                    if (current < 0) current = length - 1;
                    tabPager.moveToPage(current);
                }
            }
        });

        v.findViewById(R.id.Button_Right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = tabAdapter.getCount();
                if (length > 0) {
                    int current = tabPager.getCurrentItem() + 1;
                    // Wraps around; with 4 tabs, going right from tab 3 gives 4, which resets to
                    // 0.
                    if (current >= length) current = 0;
                    tabPager.moveToPage(current);
                }
            }
        });

        infoButton = (ImageButton) v.findViewById(R.id.Button_Rank_Info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRankInfo();
            }
        });

        listView = (ListView) v.findViewById(R.id.List_View);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are indexes into the adapter's current list, which switchPeriod and
        // applyRankingData keep pointed at the visible period.
        UserProfile profile = (UserProfile) rankingAdapter.getItem(position);
        openProfile(profile.id);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        onTabSelected(position);
    }

    @Override
    public void onPause() {
        // With the listener removed, scrolling while paused cannot start page loads; onResume adds
        // it back.
        listView.setOnScrollListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.setOnScrollListener(this);

        // Posted, so the toggle runs after the current message queue work; the two setEnabled
        // calls leave the state as they found it.
        getView().findViewById(R.id.Button_Rank_Info).post(new Runnable() {
            @Override
            public void run() {
                // 有効状態を一度反転してから元に戻す
                final boolean disabled = getView().findViewById(R.id.Button_Rank_Info).isEnabled();
                getView().findViewById(R.id.Button_Rank_Info).setEnabled(!disabled);
                getView().findViewById(R.id.Button_Rank_Info).setEnabled(disabled);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final int lastItem = firstVisibleItem + visibleItemCount;
        // Fires when the last visible row is within two rows of the end and past the last trigger
        // point; for example, first 10 with 8 visible gives 18, and with 20 total 18 >= 18 starts
        // a load, while later events at 18 do nothing.
        if (lastItem > lastLoadedCount && totalItemCount>0 && lastItem >= totalItemCount - 2) {
            RankingData data = getRankData(period);
            if (data.hasMorePages()) {
                // ページの終端に到達、ローディング開始！
                lastLoadedCount = lastItem;
                loadRanking(period);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * ページ切り替えが発生すると呼ばれます。
     */
    private void onTabSelected(int position) {
        // Guards against a position from the pager that the adapter no longer has.
        if (position >= tabAdapter.getCount()) return;
        String pageTitle = (String) tabAdapter.getTitle(position);
        Logger.debug(tag, "getPageTitle: " + position + " => " + pageTitle);
        // Titles are compared as text with the same string resources buildTabList used.
        if (getString(R.string.ranking_tab_daily).equals(pageTitle)) {
            switchPeriod(RankPeriod.Daily);
        } else if (getString(R.string.ranking_tab_total).equals(pageTitle)) {
            switchPeriod(RankPeriod.AllDays);
        } else if (getString(R.string.ranking_tab_event).equals(pageTitle)) {
            switchPeriod(RankPeriod.Event);
        } else if (getString(R.string.ranking_tab_mvp).equals(pageTitle)) {
            switchPeriod(RankPeriod.MVP);
        }
    }

    /**
     * A tab picked during a load switches the list at once; an empty period is loaded after the
     * running request finishes. Returns early when the period is
     * unchanged, which means the initial Daily value is not loaded until some tab triggers a real
     * change.
     */
    private void switchPeriod(RankPeriod target) {
        if (this.period == target) return;

        cancelPendingLoad();

        this.period = target;
        // Resetting the trigger point lets the new list start loading from its first scroll.
        this.lastLoadedCount = 0;

        RankingData data = getRankData(target);
        // An empty cache means this period has never been loaded, so a load starts, but it waits
        // if another request is still running; otherwise the cached rows are shown without a
        // request.
        if (data.items.size() <= 0) {
            loadRanking(target);
        } else {
            rankingAdapter.setRankings(data.items);
            rankingAdapter.setBorder(data.highRankBorder, data.title);
            rankingAdapter.notifyDataSetChanged();
        }

        // Runs in both branches, so the header shows the cached rank, or the unknown text until
        // the first page arrives.
        updateRankHeader(target);
    }

    private void cancelPendingLoad() {
    }
}
