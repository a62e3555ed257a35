/*
 * Shows the user's message threads in three tabs (all, friend, favorite), loading each tab page by
 * page from the API and keeping per-tab state in ThreadTab objects. The looping pager picks a tab;
 * selectTab binds that tab's list to the shared MessageThreadAdapter and calls loadMore, which
 * requests the tabNames entry at the tab's next offset and merges results by thread id. Delete,
 * favorite toggling and loading share the single pendingRequest slot. Non-premium users see the
 * list wrapped in an ad infeed adapter, and a push receiver, registered only between onResume and
 * onPause, reorders or reloads the list.
 */
package app.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.list.RankingTabAdapter;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.model.MessageThread;
import app.ads.config.AdsIds;
import j.a.f.g.paging.OffsetPaging;
import app.net.JsonClient;

import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeInfeedAdapter;
import jp.yudo.common.looppager.AutoLoopPager;

import ads.g_2;
import app.log.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.receiver.FcmReceiveBase;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.MessageListActivity;
import yudo.work.saitosan.activity.ReportActivity;
import yudo.work.saitosan.adapter.MessageThreadAdapter;

import java.util.ArrayList;

/**
 * メッセージスレッドの一覧を表示するフラグメント
 */
@SuppressLint("ValidFragment")
public class MessageThreadFragment extends UserActionFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        MessageThreadAdapter.OnMenuClickListener,
        AdapterView.OnItemLongClickListener, ViewPager.OnPageChangeListener {

    /** スレッドのデータ */
    public MessageThreadAdapter threadAdapter;
    /** タブのデータ */
    public RankingTabAdapter tabAdapter;

    /** タブを格納するビュー */
    public AutoLoopPager tabPager;

    /** プッシュ通知受信用のフレームワーク */
    public FcmReceiveBase pushReceiver;
    /** プッシュ通知受信用のフレームワーク */
    public LocalBroadcastManager broadcastManager;

    /** スレッドリストのビュー */
    public ListView threadListView;
    /** リストが無いときに表示するテキスト */
    public TextView emptyText;

    /** スレッドリストタブの配列 */
    public ThreadTab[] threadTabs;

    /** タブごとのリクエストタイプ */
    public final String[] tabNames = new String[] {
            "message_thread_list",
            "message_thread_friend",
            "message_thread_favorite",
    };

    /** 現在選択中のタブ インデックス値 */
    public int selectedTab = -1;

    /** 広告表示用アダプタ */
    public ImobileSdkAdsNativeInfeedAdapter<ListAdapter> adAdapter;

    /**
     * タブ1つの内部情報
     */
    public class ThreadTab {

        /** ページ情報 */
        public OffsetPaging pagination;
        /** 再読み込みが必要かを示すフラグ */
        public boolean loaded;
        /** スレッドのリスト */
        public ArrayList<MessageThread> threads;

        /**
         * A new tab has an empty list and null pagination, so hasMore reports true and
         * getNextOffset returns 0 until the first response arrives.
         */
        public ThreadTab() {
            // スレッドリスト用のバッファを生成
            threads = new ArrayList<MessageThread>();
        }

        /**
         * JsonObjectをパースする
         *
         * @param list スレッド一覧のリスト
         */
        public final void addFromJson(JSONArray list) {
            // A missing "list" array adds nothing; entries that are not JSON objects come back
            // null from optJSONObject and are still handed to SafeJsonObject.fromJsonObject.
            if (list == null) {
                return;
            }
            int count = list.length();
            for (int i = 0; i < count; i++) {
                SafeJsonObject json = SafeJsonObject.fromJsonObject(list.optJSONObject(i));
                MessageThread thread = new MessageThread(json);
                // Going through addThread means a thread already present by id is replaced in
                // place rather than duplicated, so refetching a page doesn't double its entries.
                addThread(thread);
            }
        }

        /**
         * リストに追加する
         *
         * @param t スレッドデータ
         */
        public final void addThread(MessageThread t) {
            // リスト内の位置を調べる
            int index = indexOfThread(t.id);
            // Example: with ids [7, 3] loaded, an incoming thread 3 replaces index 1 and keeps its
            // position, while thread 9 is appended at index 2.
            if (index < 0) {
                // リストに追加
                threads.add(t);
            } else {
                // リストを更新
                threads.set(index, t);
            }
        }

        /**
         * @return 取得開始位置を返す
         */
        public int getNextOffset() {
            // No pagination means no page has been received yet, so the first request starts at
            // offset 0.
            if (pagination == null) {
                return 0;
            }

            // The loaded flag is set when the tab must be refetched (see updateFavorite); the
            // request then repeats the current page's offset instead of moving past it, and
            // loadMore clears the flag on success.
            if (loaded) {
                return pagination.offset;
            }
            // Normal paging continues from the end of the last received page as given by
            // OffsetPaging.endOffset.
            return pagination.endOffset();
        }

        /**
         * @return 追加読み込みができるかを返す
         */
        public boolean hasMore() {
            // Before any response nothing says the list is exhausted, so loading is allowed.
            if (pagination == null) {
                return true;
            }
            return pagination.hasNext;
        }

        /**
         * IDの一致するスレッドを探す
         *
         * @param threadId スレッドID
         * @return インデックス値
         */
        public final int indexOfThread(int threadId) {
            // Linear search by id; -1 means absent, which callers use to choose append versus
            // replace, or to do nothing.
            int size = threads.size();
            for (int i = 0; i < size; i++) {
                MessageThread test = threads.get(i);
                if (test.id == threadId) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * スレッドを削除する
         *
         * @param threadId スレッドID
         * @return 削除したかを返す
         */
        public boolean removeThread(int threadId) {
            int index = indexOfThread(threadId);
            if (index < 0) {
                return false;
            }
            // index is an int, so this is remove by position, not remove by object.
            threads.remove(index);
            return true;
        }

        /**
         * スレッドのお気に入りを更新する
         *
         * @param threadId スレッドID
         * @param favorite お気に入りフラグ
         */
        public final void setFavoriteFlag(int threadId, boolean favorite) {
            int index = indexOfThread(threadId);
            // Unknown ids are ignored; the flag is changed on the stored object and shows after
            // the next adapter refresh.
            if (index < 0) {
                return;
            }
            MessageThread t = threads.get(index);
            t.favorite = favorite;
        }
    }

    /**
     * スレッドを削除する
     *
     * @param thread スレッドデータ
     */
    public final void deleteThread(final MessageThread thread) {
        if (thread == null) {
            return;
        }
        // リクエスト中ならキャンセルする
        if (pendingRequest != null) {
            // Unlike loadMore and toggleFavorite, which give up while a request is pending, delete
            // cancels whatever is in flight and takes the slot over.
            pendingRequest.cancel();
            pendingRequest = null;
        }

        setProgressVisibility(View.VISIBLE);

        // 成功時は即座にリストから削除
        pendingRequest = app.getApiClient().newApiCall(handler, "message_thread_delete");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                finishDelete(false);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject json) {
                // Routing failure to onError means a server rejection and a network error both end
                // with finishDelete(false) and the network error dialog.
                onError();
            }

            @Override
            public void onSuccess(JSONObject json) {
                // 各タブから全て削除
                removeFromTabs(thread.id);
                // The thread is removed from all three tabs before finishDelete refreshes the
                // adapter, so it disappears whichever tab is shown.
                finishDelete(true);
                // 即座にトーストを表示
                Toast.makeText(getActivity(), R.string.message_delete_success, Toast.LENGTH_SHORT).show();
            }

            /**
             * 削除リクエストの後始末をする
             *
             * @param success 削除できたかを表すフラグ
             */
            public final void finishDelete(boolean success) {
                // Clearing the slot here lets the next loadMore or toggleFavorite start.
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                if (success) {
                    refreshAdapter();
                }
            }
        });
        pendingRequest.putInt("thread_id", thread.id);
        pendingRequest.execute(false);
    }

    /**
     * 削除の確認ダイアログを表示する
     *
     * @param thread スレッドデータ
     */
    public final void confirmDelete(final MessageThread thread) {
        final CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                getString(R.string.confirm), getString(R.string.message_delete_confirm),
                getString(R.string.yes), getString(R.string.no));
        // Only the positive button calls deleteThread, with the thread captured when the menu was
        // opened.
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteThread(thread);
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    /**
     * メニュー操作を実際に実行する
     *
     * @param position 項目順
     * @param thread スレッドデータ
     */
    public final void handleMenuAction(int position, final MessageThread thread) {
        // パートナーIDが"1"かで処理を分ける
        if (thread.partner.id.equals("1")) {
            // Threads whose partner id is "1" get the short menu (profile, delete, cancel), so
            // position 1 means delete here; position 2 is cancel and matches no case.
            switch (position) {
            case 0:
                // プロフィールを開く
                openProfile(thread.partner.id);
                break;
            case 1:
                // 削除する
                confirmDelete(thread);
                break;
            }
            return;
        }

        // それ以外の処理
        switch (position) {
        // Positions follow the six labels built in showItemMenu: 0 profile, 1 favorite toggle, 2
        // report, 3 block, 4 delete, while 5 is cancel and falls to default; reordering the labels
        // there needs the same change here.
        case 0:
            // プロフィールを開く
            openProfile(thread.partner.id);
            break;
        case 1:
            // お気に入りを追加／解消する
            toggleFavorite(thread);
            break;
        case 2:
            // 通報する
            startActivity(ReportActivity.createProfileReportIntent(getActivity(), thread.partner.id));
            break;
        case 3:
            // ブロックする
            confirmBlockUser(thread.partner);
            break;
        case 4:
            // 削除
            confirmDelete(thread);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        threadAdapter = new MessageThreadAdapter(getActivity());
        threadAdapter.setMenuListener(this);

        // Premium users get threadAdapter directly; others get it wrapped in
        // ImobileSdkAdsNativeInfeedAdapter, and storing the wrapper in adAdapter makes
        // refreshAdapter and toItemPosition go through it.
        if (!app.isPremium()) {
            // Imobile
            AdsIds.ImobileId adsId = AdsIds.getImobileId("NATIVE_MESSAGE_THREAD_LIST");
            // 広告表示
            g_2.u(getActivity(), adsId.publisherId, adsId.mediaId, adsId.spotId);
            g_2.C(adsId.spotId);
            ImobileSdkAdsNativeInfeedAdapter<ListAdapter> adapter
                    = new ImobileSdkAdsNativeInfeedAdapter<ListAdapter>(threadAdapter);
            adAdapter = adapter;
            // threadListView is already set, because onCreateView runs before onActivityCreated.
            threadListView.setAdapter(adapter);
        } else {
            threadListView.setAdapter(threadAdapter);
        }
        refreshAdapter();

        // タブを切り替えておく
        selectedTab = prefs.getInt("KEY_TAB_SELECTED", 0);
        // The saved tab index (default 0) is restored on the pager, then selectTab binds its data
        // and starts the first load; onPageSelected writes the index back on each change.
        tabPager.setCurrentPosition(selectedTab);
        selectTab(selectedTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Three tabs, in the same order as tabNames and the titles added in onCreateView; the rest
        // of the code indexes them as 0 to 2.
        threadTabs = new ThreadTab[3];
        threadTabs[0] = new ThreadTab();
        threadTabs[1] = new ThreadTab();
        threadTabs[2] = new ThreadTab();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is only created here; onResume registers it and onPause unregisters it.
        pushReceiver = new FcmReceiveBase(getActivity(), getFragmentManager(), prefs) {
            @Override
            public void onSendMessage(String message, String threadId) {
                // スレッドインデックスを検索
                boolean atTop = threadAdapter.bumpThread(threadId);
                // When bumpThread returns true the local list is re-sorted and redrawn with no
                // network call; otherwise loadMore asks the server, which does nothing while
                // another request is pending.
                if (atTop) {
                    // リストを並び替える
                    threadAdapter.sortThreads();
                    refreshAdapter();
                } else {
                    // 読み込みを実行する
                    loadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_thread, container, false);
        tabAdapter = new RankingTabAdapter(getActivity());
        // Titles are added in the same order as tabNames, so a pager position equals a tab index.
        tabAdapter.addTitle(getString(R.string.message_tab_all));
        tabAdapter.addTitle(getString(R.string.message_tab_friend));
        tabAdapter.addTitle(getString(R.string.message_tab_favorite));
        tabPager = (AutoLoopPager)v.findViewById(R.id.ViewPager_Tabs);
        tabPager.setAdapter(tabAdapter);
        tabPager.setOnPageChangedListener(this);
        tabPager.setIndicatorAnimed(true);
        tabPager.setAutoPlay(false);

        // スレッドリストを生成
        threadListView = (ListView)v.findViewById(R.id.List_View_Msg_Thread);
        threadListView.setScrollingCacheEnabled(false);
        threadListView.setOnScrollListener(this);
        threadListView.setOnItemClickListener(this);
        threadListView.setOnItemLongClickListener(this);
        emptyText = (TextView)v.findViewById(R.id.Text_ListEmpty);
        emptyText.setVisibility(View.GONE);

        // タブビューの左端のボタンが押下された
        v.findViewById(R.id.Button_Left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = tabAdapter.getCount();
                if (count > 0) {
                    // Wraps around to the left: with 3 tabs and item 0 shown, next becomes -1 and
                    // is set to 2.
                    int next = tabPager.getCurrentItem() - 1;
                    if (next < 0) {
                        next = count - 1;
                    }
                    tabPager.moveToPage(next);
                }
            }
        });

        // タブビューの右端のボタンが押下された
        v.findViewById(R.id.Button_Right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = tabAdapter.getCount();
                if (count > 0) {
                    // Wraps around to the right: from item 2 of 3, next becomes 3 and is reset to
                    // 0.
                    int next = tabPager.getCurrentItem() + 1;
                    if (next >= count) {
                        next = 0;
                    }
                    tabPager.moveToPage(next);
                }
            }
        });

        return v;
    }

    /**
     * リストの位置モデル位置に変換する
     *
     * @param position リストの位置
     * @return リストの位置 広告位置分だけずれる
     */
    public final int toItemPosition(int position) {
        // Without the ad wrapper, list positions and adapter positions are the same.
        if (adAdapter != null) {
            // 広告位置が省略されるのでその分スライドする
            return adAdapter.e(position);
        }
        return position;
    }

    /**
     * アダプターの更新をする
     * 広告表示用にセットを切り替える
     */
    public final void refreshAdapter() {
        // Only one of the two adapters is attached to the ListView, so the change notice goes to
        // whichever one it holds.
        if (adAdapter != null) {
            // 広告用のアダプターが設定されているので広告用のラッパークラスに変更通知を出す
            adAdapter.notifyDataSetChanged();
        } else {
            // 独自設定のアダプタのままなので そのままアダプタに変更通知を出す
            threadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * アイテムの操作メニューを表示する
     *
     * @param thread スレッドデータ
     */
    public final void showItemMenu(final MessageThread thread) {
        // Threads with no partner get no menu at all.
        if (thread == null || thread.partner == null) {
            return;
        }
        String[] labels;
        // The length and order of this label array define the positions handleMenuAction receives.
        if (thread.partner.id.compareTo("1") == 0) {
            // パートナーIDが"1"の場合の項目
            labels = new String[3];
            labels[0] = getString(R.string.menu_profile);
            labels[1] = getString(R.string.delete);
            labels[2] = getString(R.string.cancel);
        } else {
            // それ以外のスレッド
            labels = new String[6];
            labels[0] = getString(R.string.menu_profile);
            // The favorite label follows the current flag, so the same position 1 both adds and
            // removes.
            labels[1] = getString(thread.favorite ? R.string.favorite_delete : R.string.favorite_add);
            labels[2] = getString(R.string.report_start);
            labels[3] = getString(R.string.block_start);
            labels[4] = getString(R.string.delete);
            labels[5] = getString(R.string.cancel);
        }
        // ダイアログのテーマを指定
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
        // ダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle(thread.partner.getDisplayName(getResources()));
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // 指定の操作を実行
                handleMenuAction(position, thread);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * スレッドを全てのタブから削除する
     *
     * @param threadId スレッドID
     */
    public final void removeFromTabs(int threadId) {
        // removeThread returns false for tabs that don't hold the id, and that result is ignored.
        for (ThreadTab tab : threadTabs) {
            tab.removeThread(threadId);
        }
    }

    /**
     * スレッドのお気に入りを更新する
     *
     * @param threadId スレッドID
     * @param favorite お気に入りかを示すフラグ
     */
    public final void updateFavorite(int threadId, boolean favorite) {
        // 各タブに対して
        for (int i = 0; i < 2; i++) {
            // Only tabs 0 and 1 (all and friend) have the flag updated in place; the favorite tab
            // 2 is handled below.
            ThreadTab tab = threadTabs[i];
            tab.setFavoriteFlag(threadId, favorite);
        }
        // お気に入りタブに対して
        if (favorite) {
            // タブを更新する必要がある
            threadTabs[2].loaded = true;
        } else {
            // Unfavoriting drops the thread from tab 2 at once, while favoriting only flags tab 2
            // for refetch, because the thread isn't in its list; the refetch runs on the next
            // selectTab or loadMore for that tab.
            threadTabs[2].removeThread(threadId);
        }
    }

    /**
     * 選択したタブを表示する
     *
     * @param index タブ インデックス値
     */
    public final void selectTab(int index) {
        // Indexes past the tab count are ignored and selectedTab stays unchanged.
        if (index >= tabAdapter.getCount()) {
            // 現在のインデックス値がタブ数以上ならば何もしない
            return;
        }
        selectedTab = index;

        // タブのスレッドをアダプタに設定する
        ThreadTab data = threadTabs[index];
        // The adapter is pointed at the tab's own list, so later changes to that list show after
        // refreshAdapter.
        threadAdapter.setThreads(data.threads);
        refreshAdapter();
        // A tab is fetched when flagged for reload or empty; for example, a first visit to tab 1
        // finds 0 threads, so loadMore runs with offset 0.
        if (data.loaded || data.threads.size() == 0) {
            // 再読み込みが必要か空なので読み込む
            loadMore();
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * 追加の情報を読み込む
     */
    public final void loadMore() {
        // リクエスト中の場合は無視する
        if (pendingRequest != null) {
            return;
        }

        // With no logged-in user, onWithdrawalDone is called instead of sending a request.
        if (app.getLoginUser() == null) {
            // ユーザーが取得できなかった
            onWithdrawalDone();
            return;
        }

        // データを含むタブを選択
        ThreadTab data = threadTabs[selectedTab];
        // Goes on when a reload is flagged or more pages remain; a fully loaded tab only updates
        // the empty text.
        if (data.loaded || data.hasMore()) {
        } else {
            // ロード済みかつ次がない場合は何もしない
            emptyText.setVisibility(data.threads.size() == 0 ? View.VISIBLE : View.GONE);
            return;
        }

        // データを含むタブを選択
        final int selectedTabFinal = selectedTab;
        // リクエストタイプ
        final String requestType = tabNames[selectedTabFinal];

        // The tab index was captured above so the response can be checked against the tab shown
        // when it arrives.
        setProgressVisibility(View.VISIBLE);

        // リクエストを開始
        pendingRequest = app.getApiClient().newApiCall(handler, requestType);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                // 終了する
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // 終了する
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                // If the user switched tabs while waiting, the response is dropped, leaving both
                // tabs' lists and pagination untouched.
                if (selectedTabFinal != selectedTab) {
                    // タブを既に移動しているので何もしない
                    return;
                }

                ThreadTab data = threadTabs[selectedTab];
                // Clearing the flag makes the next request continue from endOffset instead of
                // repeating this page.
                data.loaded = false;

                // 取得したスレッドを追加
                JSONObject json_data = json.optJSONObject("data");
                // Each response replaces the pagination, so getNextOffset and hasMore follow the
                // latest page.
                data.pagination = new OffsetPaging(json_data.optJSONObject("pagination"));
                // addFromJson merges by id, so a refetch after a favorite change updates existing
                // entries and appends new ones.
                data.addFromJson(json_data.optJSONArray("list"));

                // リストを表示する
                threadAdapter.setThreads(data.threads);
                // スレッドの時刻表示を更新
                threadAdapter.refreshTimes();

                refreshAdapter();
                if (data.threads.size() <= 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
        });
        // The offset comes from the tab chosen at the start of this call, read when the request is
        // built.
        pendingRequest.putInt("offset", data.getNextOffset());
        pendingRequest.execute(false);
    }

    /**
     * スレッドのお気に入りフラグを更新する
     *
     * @param thread スレッドデータ
     */
    public final void toggleFavorite(final MessageThread thread) {
        // リクエスト中の場合には何もしない
        if (pendingRequest != null) {
            return;
        }
        // リクエストタイプを変える
        String requestType = (thread.favorite ? "message_favorite_remove"
                : "message_favorite_add");

        // The request type was picked from the flag at call time, so onSuccess can derive the new
        // state by inverting it.
        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, requestType);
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
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                // スレッドのお気に入りフラグを更新
                MessageThread t = thread;
                // Example: a thread with favorite false sent message_favorite_add, so favorite
                // becomes true here.
                boolean favorite = !t.favorite;
                // 各タブのお気に入り状態をそろえる
                updateFavorite(t.id, favorite);

                // When the favorite tab is shown, its list is handed to the adapter again before
                // refreshing; on other tabs refreshAdapter alone shows the changed flag.
                if (selectedTab == 2) {
                    ThreadTab tab = threadTabs[2];
                    threadAdapter.setThreads(tab.threads);
                }
                refreshAdapter();
            }
        });
        pendingRequest.putInt("thread_id", thread.id);
        pendingRequest.execute(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // selectTab runs first, then the raw pager position is saved for onActivityCreated to
        // restore.
        selectTab(position);
        // 選択したタブを記憶する
        prefs.edit().putInt("KEY_TAB_SELECTED", position).apply();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration at the end of onResume, so no push is
        // handled while paused.
        broadcastManager.unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // スレッドの時刻表示を更新
        threadAdapter.refreshTimes();
        // リストを表示する
        refreshAdapter();

        // Only local broadcasts with this action reach pushReceiver.
        IntentFilter msgFilter = new IntentFilter("LB_EVENT_RECEIVE_PUSH_NOTIFICATION");
        broadcastManager.registerReceiver(pushReceiver, msgFilter);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick
     * (android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position goes through toItemPosition before threadAdapter is indexed.
        position = toItemPosition(position);
        // 指定のスレッドのデータを取得
        MessageThread thread = (MessageThread)threadAdapter.getItem(position);
        if (thread == null) {
            return;
        }
        if (thread.editing) {
            // 編集モードのため何もしない
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // 他にも未読スレッドがあるかを保存する
        boolean anyNewMessage = threadAdapter.hasOtherSelected(thread);
        editor.putBoolean(getString(R.string.received_new_message), anyNewMessage);
        editor.apply();

        // アクティビティを開始
        int requestCode = (thread.isNew() ? 2 : 1);
        // Request code 2 marks a thread isNew reported as new and 1 any other; markRead runs only
        // after the activity is started, once the request code and the preference have used the
        // unread state.
        startActivityForResult(MessageListActivity.createIntent(
                getActivity(), thread.partner.id, false, true), requestCode);

        // 既読にする
        thread.markRead();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick
     * (android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the same item menu as the adapter's menu button; returning true consumes the long
        // press so no click follows it.
        onMenuClick(toItemPosition(position));
        return true;
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 選択中のタブ インデックス値を調べる
        if (selectedTab < 0) {
            // selectedTab stays -1 until onActivityCreated restores it, so scroll callbacks before
            // that are ignored.
            return;
        }

        // データを含むタブを選択
        ThreadTab data = threadTabs[selectedTab];
        // Loads when the visible rows reach the second-to-last item: first 5, visible 4, total 10
        // gives 9 >= 9, so loadMore runs, returning at once if a request is pending.
        if (data.hasMore() && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
            // 続きを読み込む
            loadMore();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /*
     * (非 Javadoc)
     * @see MessageThreadAdapter.OnMenuClickListener#onMenuClick(int)
     */
    @Override
    public void onMenuClick(int position) {
        // スレッドを取得
        final MessageThread thread = (MessageThread)threadAdapter.getItem(position);
        // onMenuClick indexes threadAdapter directly; the long-click path converts its position
        // with toItemPosition before calling here.
        if (thread == null) {
            return;
        }
        // メニュー表示をする
        showItemMenu(thread);
    }

}
