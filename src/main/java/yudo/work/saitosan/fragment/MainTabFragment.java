/*
 * Hosts a bar of five tab buttons that swaps the body fragment. It also fetches common data from
 * the server, turns parts of the reply into a queue of popups and shows them one at a time.
 * checkCommonData starts a new queue and sends the request. onSharedDataChecked applies the reply
 * to prefs, the point box and the login user, fills the queue and calls checkMasterPendingTask.
 * That method pops one task and shows its dialog, and each dialog's dismiss or back callback calls
 * it again, so popups chain in the order they were queued. setTabs throttles taps through
 * tabSwitchEnabled and switchDelay, and the push and purchase receivers are registered only
 * between onResume and onPause.
 */
package yudo.work.saitosan.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.JsonClient.JsonCallback;
import app.dialog.BaseDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.ComebackBonusDialog;
import app.dialog.GetItemBonusDialog;
import app.dialog.LoginBonusDialog;
import app.dialog.MessageDialog3;
import app.dialog.MvpResultDialog;
import app.dialog.ReleaseNoteDialog;
import app.fragment.live.UserActionFragment;
import app.home.HomeFragment;
import app.home.MenuListFragment;
import app.home.MessageThreadFragment;
import app.home.RankingFragment;
import app.home.ShopFragment;
import app.ad.listener.Callback;
import app.model.LockState;
import app.model.UnlockLevel;
import app.model.UserProfile;
import app.state.TimeLimit;
import app.util.ApiClient;
import app.util.IconCache;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.receiver.FcmReceiveBase;
import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.AccountLockedActivity;
import yudo.work.saitosan.activity.BaseActivity;

/**
 * Fragment that owns the tab buttons, the popup queue and the local receivers; members such as
 * app, prefs, handler, tag and pendingRequest are inherited from UserActionFragment.
 */
@SuppressLint("ValidFragment")
public class MainTabFragment extends UserActionFragment {

    /**
     * Kinds of popup work queued by onSharedDataChecked; checkMasterPendingTask maps each kind to
     * one show method, and display order follows queue order, not declaration order.
     */
    public enum PendingTaskType {
        ComebackBonus,
        PopupInfo,
        TimeBonus,
        LoginBonus,
        NewAppVersion,
        ShowMvpResult,
        AccountLocked,
    }
    /**
     * One queued popup: its kind plus the JSON payload it needs, or null for NewAppVersion,
     * ShowMvpResult and AccountLocked, whose handlers read nothing from data.
     */
    public class PendingTask {
        public PendingTaskType type;
        public Object data;
        public PendingTask(PendingTaskType type,Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Both are created in onActivityCreated and used in onResume and onPause, so those callbacks
     * rely on onActivityCreated having run first.
     */
    public LocalBroadcastManager localBroadcastManager;
    public FcmReceiveBase pushReceiver;

    /**
     * True until the first onResume ends; it stops that resume from sending a second common-data
     * request right after onActivityCreated already sent one.
     */
    public boolean firstResume = true;
    /**
     * Queue of popups for the latest common-data reply, consumed from the front; each
     * checkCommonData call replaces it, so a reload drops tasks not yet shown.
     */
    public ArrayList<PendingTask> pendingTasks;

    /**
     * Reloads common data after a purchase success broadcast, so the point box, bonuses and lock
     * status reflect the new state; only registered while resumed.
     */
    public BroadcastReceiver buyItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered with a filter for this action alone, but the check keeps
            // it from reloading on any other intent.
            if ("LB_EVENT_BUY_ITEM_SUCCESS".equals(action))
                checkCommonData();
        }
    };

    /**
     * Every popup in this fragment is shown under the tag "anyDialog", so finding a fragment by
     * that tag means one of them is still up; onResume uses this to avoid reloading in the middle
     * of a chain.
     */
    public boolean isAnyDialogShowing() {
        return getFragmentManager().findFragmentByTag("anyDialog") != null;
    }

    /**
     * Called from the push receiver; getView is null before onCreateView or after the view is
     * destroyed, so the check avoids touching a view that does not exist.
     */
    private void showNewMessageIndicator() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.Image_NewMessage).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a successful common_data_check reply. For the time bonus, login bonus, news and
     * release note, showAsDialog decides whether the item is queued as a dialog or becomes one
     * banner text; all texts go out together in one LB_EVENT_TOP_NOTIFICATIONS broadcast. A
     * ShowMvpResult task is always queued, and checkShowMvpResult decides later whether anything
     * appears.
     */
    private void onSharedDataChecked(JSONObject jsonResult) {
        // The reply can arrive after the fragment is detached, and getString and getActivity below
        // need an attached fragment.
        if( !isAdded() ) return;
        setProgressVisibility(View.GONE);

        // With the simple top popup setting off (the default) items become dialogs; with it on
        // they become banner texts.
        boolean showAsDialog = !prefs.getBoolean("KEY_SETTING_SIMPLE_TOP_POPUP", false);
        ArrayList<String> messages = new ArrayList<>();

        SafeJsonObject jsonData = SafeJsonObject.fromJsonObject(jsonResult);
        //stampExchangePendding
        boolean exchangePendding = jsonResult.optBoolean("stamp_exchange_pending");
        // The same editor is reused below for the news time and version keys; each apply writes
        // everything put on it so far.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_STAMP_EXCHANGE_PEDDING", exchangePendding).apply();
        BaseActivity activity = (BaseActivity)getActivity();
        if( activity != null )
            activity.setHeaderEditVisible(exchangePendding ? View.VISIBLE : View.GONE);
        //ポイントボックス
        JSONObject pointBox = jsonData.optJSONObject("point_box");
        // Runs before any popup is queued, so the point-box state and its broadcast are updated
        // even when no dialog follows.
        onPointBoxCreated(pointBox);
        //復帰ボーナス
        JSONObject comebackJson = jsonResult.optJSONObject("relogin_bonus");
        // A comeback bonus is queued as a dialog whatever showAsDialog says, and it is queued
        // first, so it appears before every other popup.
        if( comebackJson != null ) {
            pendingTasks.add(new PendingTask(PendingTaskType.ComebackBonus, comebackJson));
        }
        //時間ボーナス
        JSONObject timeJson = jsonResult.optJSONObject("time_bonus");
        if( timeJson != null ) {
            if (showAsDialog)
                pendingTasks.add(new PendingTask(PendingTaskType.TimeBonus, timeJson));
            else {
                String infoText = timeJson.optString("text","");
                // In banner mode the bonus text fills the placeholder of top_notify_time_bonus; a
                // missing text gives an empty string.
                String message = String.format(getString(R.string.top_notify_time_bonus), infoText);
                messages.add(message);
            }
        }
        //ログインボーナス
        JSONObject loginJson = jsonResult.optJSONObject("login_bonus");
        if( loginJson != null ) {
            if (showAsDialog)
                pendingTasks.add(new PendingTask(PendingTaskType.LoginBonus, loginJson));
            else {
                String strFormat = getString(R.string.top_notify_login_bonus);
                // If today_bonus or its info array is absent, the exception is caught and the
                // unfilled format string is still added; with an empty info array the format
                // string is also added unfilled.
                try {
                    JSONObject todayBonus = loginJson.optJSONObject("today_bonus");
                    JSONArray info = todayBonus.optJSONArray("info");
                    if (info.length() > 0) {
                        JSONObject jsonInfo = info.getJSONObject(0);
                        strFormat = String.format(strFormat, jsonInfo.optString("text", ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                messages.add(strFormat);
            }
        }
        //ユーザー情報を更新
        app.setSubscription(jsonResult.optJSONObject("subscription"));
        //新着情報
        long remoteTime = jsonResult.optLong("time",0);
        boolean isNew = remoteTime > prefs.getLong("KEY_POP_INFO_TIME", 0);
        String infoMessage = jsonData.optString("latest_info_abstract");
        if( isNew && CommonUtils.isNotEmpty(infoMessage)) {
            if( showAsDialog) {
                // Repacks the time and abstract into the object that showPopupInfoDialog reads.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("time",remoteTime);
                    obj.put("latest_info_abstract",infoMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pendingTasks.add(new PendingTask(PendingTaskType.PopupInfo, obj));
            } else {
                messages.add(getString(R.string.top_notify_has_news));
            }
            // Stored in both branches, so a news item is announced once, either as a dialog or as
            // a banner.
            editor.putLong("KEY_POP_INFO_TIME", remoteTime).apply();
        }
        //新バージョン
        int lastVersion = prefs.getInt("KEY_INFO_LAST_VERSION", 0);
        boolean hasNewVersion = app.getVersionCode() > lastVersion;
        if( hasNewVersion ) {
            if( showAsDialog)
                pendingTasks.add(new PendingTask(PendingTaskType.NewAppVersion, null));
            else
                messages.add(getString(R.string.top_notify_app_release_note));
            editor.putInt("KEY_INFO_LAST_VERSION", app.getVersionCode()).apply();
        }
        //MVPの発表
        pendingTasks.add(new PendingTask(PendingTaskType.ShowMvpResult, null));
        //メッセージの表示
        if( messages.size() > 0 ) {
            // Banner texts are broadcast only when at least one exists, as the "texts" string list
            // extra.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent("LB_EVENT_TOP_NOTIFICATIONS");
            intent.putStringArrayListExtra("texts", messages);
            localBroadcastManager.sendBroadcast(intent);
        }
        //ステータスの反映　prefs保存はしない
        boolean isLocked = jsonResult.optBoolean("locked_user");
        UserProfile profile = app.getLoginUser();
        profile.isPublic = !isLocked;
        int level = jsonResult.optInt("locked_level", 0);
        profile.lockedLevel = UnlockLevel.fromOrdinal(level);
        if( isLocked ) {
            IconCache.clearIcons(getActivity(),app.getLoginUserId());
            int lock = jsonResult.optInt("locked_status");

            // The lock screen is queued when the state is CanUnlock or when it has not been shown
            // yet, so a lock that was already shown and is not CanUnlock does not reopen on every
            // reload.
            LockState state = LockState.fromOrdinal(lock);
            boolean shown = prefs.getBoolean("KEY_LOCK_SCREEN_SHOWN", false);
            if( state == LockState.CanUnlock || !shown )
                pendingTasks.add(new PendingTask(PendingTaskType.AccountLocked, null));
        }
        else {
            // An unlocked reply resets the shown flag, so a later lock brings the screen up again.
            onSetAccountLocked(false);
        }
        //チェック実行
        checkMasterPendingTask();
    }

    /**
     * On a request error the progress is hidden and loadUserItems(null) is called; nothing is
     * queued and no popup chain starts.
     */
    private void onCommonDataCheckError() {
        setProgressVisibility(View.GONE);
        loadUserItems(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each tab button calls setTabs with its own tab; setTabs disables the selected button so
        // it cannot be tapped again.
        View view = inflater.inflate(R.layout.fragment_main_tabs, container, false);
        //イベント設定
        talkTabButton = (ImageButton)view.findViewById(R.id.Button_Tabs_Talk);
        talkTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabs(TabType.TALK);
            }
        });
        rankingTabButton = (ImageButton)view.findViewById(R.id.Button_Tabs_Ranking);
        rankingTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabs(TabType.RANKING);
            }
        });
        messageTabButton = (ImageButton)view.findViewById(R.id.Button_Tabs_Message);
        messageTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabs(TabType.MESSAGE);
            }
        });
        shopTabButton = (ImageButton)view.findViewById(R.id.Button_Tabs_Shop);
        shopTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabs(TabType.SHOP);
            }
        });
        menuTabButton = (ImageButton)view.findViewById(R.id.Button_Tabs_Menu);
        menuTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabs(TabType.MENU);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // TALK is the default; only a "tab" extra of 2 opens MESSAGE, and that extra is then
        // removed and the intent set back, so a later onActivityCreated in this activity starts on
        // TALK. Other values are ignored and left in the intent.
        TabType startingTab = TabType.TALK;
        Intent intent = getActivity().getIntent();
        if( intent != null ) {
            if( intent.hasExtra("tab") ) {
                int tabIndex = intent.getIntExtra("tab", 0);
                if( tabIndex == 2 ) {
                    intent.removeExtra("tab");
                    getActivity().setIntent(intent);
                    startingTab = TabType.MESSAGE;
                }
            }
        }
        //初期タブの設定
        setTabs(startingTab);
        //プッシュ受信のレシーバを生成
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The push receiver is built once here but registered only in onResume; its onSendMessage
        // shows the new-message badge.
        pushReceiver = new FcmReceiveBase(getActivity(),getFragmentManager(),prefs) {
            @Override
            public void onSendMessage(String title, String message) {
                showNewMessageIndicator();
            }
        };
        //データ取得
        if( app.getLoginUser() != null ) {
            checkCommonData();
        } else {
            //ログインユーザーがなければシステムエラー
            CloudAlertDialog dialog = showOkDialog(getString(R.string.error_system_restart_message));
            dialog.setCancelable(false);
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if( isAdded() ) {
                        FragmentActivity activity = getActivity();
                        activity.finish();
                    }
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Without an app id the resume returns before the badges are set and before any receiver
        // is registered.
        if( app.getAppId() == null )
            return;

        // The badges follow flags in prefs: the received_new_message key for the message badge,
        // KEY_INFO_ALL_ISNEW for the menu badge.
        if( prefs.getBoolean(getString(R.string.received_new_message),false) ) {
            View view = getView();
            view.findViewById(R.id.Image_NewMessage).setVisibility(View.VISIBLE);
        } else {
            View view = getView();
            view.findViewById(R.id.Image_NewMessage).setVisibility(View.GONE);
        }

        if( prefs.getBoolean("KEY_INFO_ALL_ISNEW",false) ) {
            View view = getView();
            view.findViewById(R.id.Image_NewMenu).setVisibility(View.VISIBLE);

        } else {
            View view = getView();
            view.findViewById(R.id.Image_NewMenu).setVisibility(View.GONE);
        }
        //プッシュ受信
        IntentFilter filter = new IntentFilter("LB_EVENT_RECEIVE_PUSH_NOTIFICATION");
        // Registered here and removed in onPause, so broadcasts reach the fragment only while it
        // is resumed.
        localBroadcastManager.registerReceiver(pushReceiver, filter);
        //アイテム購入
        IntentFilter buyFilter = new IntentFilter("LB_EVENT_BUY_ITEM_SUCCESS");
        localBroadcastManager.registerReceiver(buyItemReceiver, buyFilter);
        //共通データの再取得と情報のタイムスタンプをチェック
        if( !firstResume && !isAnyDialogShowing() )
            checkCommonData();
        // The info timestamp is checked on every resume, the first included. Common data is
        // reloaded only on later resumes and only when no chained popup is showing, because a
        // reload resets the queue under that popup.
        checkInformationListNew();
        firstResume = false;
    }
    @Override
    public void onPause() {
        // Re-enables tab switching so the tabs respond after the next resume even if the delayed
        // reset posted by setTabs has not run yet.
        tabSwitchEnabled = true;
        //プッシュ受信の解除
        localBroadcastManager.unregisterReceiver(pushReceiver);
        localBroadcastManager.unregisterReceiver(buyItemReceiver);
        super.onPause();
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // 650 ms is the default lock between tab switches; setTabs restores it after each switch.
        tabSwitchEnabled = true;
        switchDelay = 650;
    }

    public int switchDelay;
    public boolean tabSwitchEnabled;

    public ImageButton talkTabButton;
    public ImageButton rankingTabButton;
    public ImageButton messageTabButton;
    public ImageButton shopTabButton;
    public ImageButton menuTabButton;

    /**
     * TYPE_NUM is not a tab: its ordinal, 5, is the tab count, and setTabs uses it in place of
     * null, which enables every button.
     */
    public enum TabType {
        TALK,
        RANKING,
        MESSAGE,
        SHOP,
        MENU,
        TYPE_NUM,
        ;

        /**
         * Linear search over values(); returns null for an ordinal outside 0 to 5, e.g. -1 or 6.
         */
        public static TabType fromOrdinal(int ordinal) {
            TabType stateList[] = TabType.values();
            for (TabType state : stateList) {
                if (state.ordinal() == ordinal) return state;
            }
            return null;
        }
    }
    /**
     * While a switch is locked, each extra tap adds 200 ms to the lock of the next switch, up to
     * 2000: 650 becomes 850, 1050 and so on to 1850, and the next tap after that sets 2000 because
     * 1850 + 200 is not below 2000.
     */
    public final void setTabs(TabType type) {
      if( !tabSwitchEnabled ) {
          //切り替え中の連打は次に切り替えられるまでの待ち時間を延ばす
          if( 2000 > switchDelay + 200)
              switchDelay += 200;
          else
              switchDelay = 2000;
          return;
      }
      // Goes through the five tab buttons: the chosen one is disabled and the others enabled.
      int count = TabType.TYPE_NUM.ordinal();
      if( type == null )
          type = TabType.TYPE_NUM;

      for(int index = 0; index < count; index++ ) {
          ImageButton tabButton;
          boolean tabEnabled = (index != type.ordinal());

          // index stays below TYPE_NUM's ordinal, so fromOrdinal here returns a tab and the switch
          // matches one case.
          switch (TabType.fromOrdinal(index)) {
              case TALK:
                  tabButton = talkTabButton;
                  tabButton.setEnabled(tabEnabled);
                  break;
              case RANKING:
                  tabButton = rankingTabButton;
                  tabButton.setEnabled(tabEnabled);
                  break;
              case MESSAGE:
                  tabButton = messageTabButton;
                  tabButton.setEnabled(tabEnabled);
                  break;
              case SHOP:
                  tabButton = shopTabButton;
                  tabButton.setEnabled(tabEnabled);
                  break;
              case MENU:
                  tabButton = menuTabButton;
                  tabButton.setEnabled(tabEnabled);
                  break;
              default:
                  break;
          }
      }

      // Each tab sets the header title and two visibilities, then replaces the body with a new
      // fragment instance. On TALK the title becomes the debug host name when debug mode is on and
      // one is set. For TYPE_NUM nothing is replaced, but the empty transaction still commits and
      // the lock still starts.
      final BaseActivity activity = (BaseActivity)getActivity();
      final FragmentManager manager = getFragmentManager();
      final FragmentTransaction transaction = manager.beginTransaction();

      switch (type) {
          case TALK:
                {
                    String title = getString(R.string.menu_talk);
                    if (SaitoApplication.isDebugMode() && CommonUtils.isNotEmpty(ApiClient.debug_hostname))
                        title = ApiClient.debug_hostname;
                    activity.updateHeader(title, View.INVISIBLE, View.VISIBLE);
                    transaction.replace(R.id.Fragment_Body, new HomeFragment());
                }
              break;
          case RANKING:
                {
                    activity.updateHeader(getString(R.string.menu_ranking), View.INVISIBLE, View.VISIBLE);
                    transaction.replace(R.id.Fragment_Body, new RankingFragment());
                }
              break;
          case MESSAGE:
                {
                    activity.updateHeader(getString(R.string.menu_message_list), View.INVISIBLE, View.INVISIBLE);
                    transaction.replace(R.id.Fragment_Body, new MessageThreadFragment());
                }
              break;
          case SHOP:
                {
                    activity.updateHeader(getString(R.string.menu_item), View.INVISIBLE, View.INVISIBLE);
                    transaction.replace(R.id.Fragment_Body, new ShopFragment());
                }
              break;
          case MENU:
                  {
                      activity.updateHeader(getString(R.string.menu_menu), View.INVISIBLE, View.INVISIBLE);
                      transaction.replace(R.id.Fragment_Body, new MenuListFragment());
                  }
              break;
          default:
              break;
      }

      // After the commit, switching is locked for switchDelay ms and switchDelay goes back to 650;
      // taps during the lock raise it again and only affect the next switch.
      transaction.commit();
      tabSwitchEnabled = false;

      handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              tabSwitchEnabled = true;
          }
      }, switchDelay);
      switchDelay = 650;
    }

    /**
     * Compares the server's latest information time with KEY_INFO_ALL_LASTTIME. A newer time shows
     * the menu badge, sets KEY_INFO_ALL_ISNEW so later resumes keep the badge, stores the time and
     * broadcasts LB_EVENT_HAS_NEWS. E.g. stored 0 and server 5 shows the badge; server 5 again
     * changes nothing.
     */
    public final void checkInformationListNew() {
        // Uses the same inherited pendingRequest field as checkCommonData; each callback sets it
        // back to null when done.
        pendingRequest = app.getApiClient().newApiCall(handler, "get_information_latest_time");
        pendingRequest.setCallback(new JsonCallback(MainTabFragment.this) {
            @Override
            public void onSuccess(JSONObject jsonData) {
                pendingRequest = null;
                try {
                    JSONObject responseData = jsonData.getJSONObject("data");
                    SafeJsonObject data = SafeJsonObject.fromJsonObject(responseData);
                    int newTime = data.optInt("time");
                    int localTime = prefs.getInt("KEY_INFO_ALL_LASTTIME", 0);
                    if( localTime < newTime ) {
                        View view = getView();
                        if (isAdded() && view != null)
                            view.findViewById(R.id.Image_NewMenu).setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("KEY_INFO_ALL_ISNEW", true);
                        editor.putInt("KEY_INFO_ALL_LASTTIME", newTime);
                        editor.apply();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                            Intent intent = new Intent("LB_EVENT_HAS_NEWS");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    // A reply without a data object goes to onError, which clears the request and
                    // hides the progress; progress is then hidden once more below.
                    e.printStackTrace();
                    onError();
                }
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onFailure(JSONObject jsonData) {
                onError();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }
        });
        pendingRequest.execute(false);
    }

    public final void checkCommonData() {
        // A fresh list for each request discards any tasks left over from an earlier reply.
        pendingTasks = new ArrayList<>();
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "common_data_check");
        pendingRequest.setCallback(new JsonCallback(MainTabFragment.this) {
            @Override
            public void onSuccess(JSONObject jsonData) {
                pendingRequest = null;
                // The reply can arrive after the fragment is detached, so no work is done then.
                if( !isAdded() ) return;
                MainTabFragment.this.onSharedDataChecked(jsonData);
            }
            @Override
            public void onFailure(JSONObject jsonData) {
                pendingRequest = null;
                if( !isAdded() ) return;
                setProgressVisibility(View.GONE);
                // A server-side failure shows a dialog built from the reply, and no popups are
                // queued.
                MainTabFragment.this.createDialogFromJson(jsonData);
            }
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                pendingRequest = null;
                MainTabFragment.this.onCommonDataCheckError();
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * Pops and shows one task; the show methods call back here from dismiss or the back button, so
     * the queue drains one dialog at a time, and an empty queue ends the chain. Queue order is
     * comeback, time, login, news, release note, MVP and then lock.
     */
    public final void checkMasterPendingTask() {
        if( pendingTasks.size() == 0 ) {
            return;
        }

        PendingTask task = pendingTasks.remove(0);
        Logger.debug(tag, "checkMasterPendingTask " + task.type + " data: " + task.data);

        if( task.type == PendingTaskType.ComebackBonus )
            showComebackBonusDialog((JSONObject)task.data);
        else if( task.type == PendingTaskType.TimeBonus)
            showColectedItemDialog((JSONObject)task.data);
        else if( task.type == PendingTaskType.LoginBonus)
            showLoginBonusDialog((JSONObject)task.data);
        else if( task.type == PendingTaskType.PopupInfo)
            showPopupInfoDialog((JSONObject)task.data);
        else if( task.type == PendingTaskType.NewAppVersion)
            showReleaseNoteDialog();
        else if( task.type == PendingTaskType.ShowMvpResult)
            checkShowMvpResult();
        else if( task.type == PendingTaskType.AccountLocked)
            onCallAccountLocked(true);
    }

    /**
     * Marks the lock screen as shown before opening AccountLockedActivity, so later checks queue
     * it again only when the state is CanUnlock.
     */
    private void onCallAccountLocked(boolean show) {
        onSetAccountLocked(show);
        Intent intent = AccountLockedActivity.createIntent(getActivity());
        startActivity(intent);
    }

    /**
     * Saves whether the lock screen has been shown; onSharedDataChecked reads this flag when
     * deciding whether to queue the lock screen.
     */
    public final void onSetAccountLocked(boolean show) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_LOCK_SCREEN_SHOWN",show);
        editor.apply();
    }

    /**
     * Updates the shared TimeLimit instance: item_id becomes its level, and an active object turns
     * it on with remaining_time seconds (0 if absent), otherwise it is turned off. The broadcast
     * tells other views to refresh the point box.
     */
    public final void onPointBoxCreated(final JSONObject data) {
        TimeLimit timeLimit = TimeLimit.getInstance();
        timeLimit.level = data.optInt("item_id");

        JSONObject activeJson = data.optJSONObject("active");
        if( activeJson != null) {
            timeLimit.active = true;
            timeLimit.setDurationSeconds(activeJson.optInt("remaining_time",0));
        } else
            timeLimit.active = false;
        //反映
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LB_EVENT_UPDATE_POINT_BOX"));
    }

    /**
     * Shown under the "anyDialog" tag so isAnyDialogShowing sees it; dismissing it continues the
     * queue if the fragment is still attached.
     */
    public final void showReleaseNoteDialog() {
        final BaseDialog dialog = ReleaseNoteDialog.newInstance(MainTabFragment.this);
        dialog.showDialog(getFragmentManager(), "anyDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( !isAdded() ) return;
                checkMasterPendingTask();
            }
        });
    }
    public final void showComebackBonusDialog(JSONObject jsonData) {
        // The received chip count is 0 when the key is absent.
        int bonusPoint = jsonData.optInt("received_chip_count");
        final BaseDialog dialog = ComebackBonusDialog.newInstance(MainTabFragment.this,bonusPoint);
        dialog.showDialog(getFragmentManager(), "anyDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( !isAdded() ) return;
                checkMasterPendingTask();
            }
        });
    }
    /**
     * The stored time is in seconds, so it is multiplied by 1000 for Date; the title shows
     * month/day and hour:minute using Locale.JAPAN. The back button continues the queue, while the
     * detail button opens the information list and does not call checkMasterPendingTask.
     */
    public final void showPopupInfoDialog(JSONObject jsonData) {
        long tempTime = jsonData.optLong("time");
        String message = jsonData.optString("latest_info_abstract");
        SimpleDateFormat formatter = new SimpleDateFormat("\u3010MM/dd\u3011HH:mm", Locale.JAPAN);
        String latestDate = formatter.format(new Date(tempTime * 1000));
        MessageDialog3 dialog3 = new MessageDialog3();
        dialog3.withCancelable(false);
        dialog3.withTitle(latestDate);
        dialog3.withMessage(message);
        dialog3.withNegativeButton(getString(R.string.button_back));
        dialog3.withPositiveButton(getString(R.string.detail));
        dialog3.withNegativeCallback(new Callback() {
            @Override
            public void call() {
                checkMasterPendingTask();
            }
        });
        dialog3.withPositiveCallback(new Callback() {
            @Override
            public void call() {
                showInfoDetail();
            }
        });
        dialog3.showDialog(getFragmentManager(), "anyDialog");
    }
    /**
     * Time bonus popup: the chip drawable plus the icon name and text from the payload.
     */
    public final void showColectedItemDialog(JSONObject data) {
        int icon = R.drawable.icon_chip;
        String message = data.optString("text");
        final BaseDialog dialog = GetItemBonusDialog.newInstance(MainTabFragment.this, icon, data.optString("icon"), message);
        dialog.showDialog(getFragmentManager(), "anyDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( !isAdded() ) return;
                checkMasterPendingTask();
            }
        });
    }
    /**
     * Counts shown login bonus dialogs in the separate persistentlyPreferences file, adding one
     * each time. Today's bonus and the bonus map are passed to the dialog as JSON strings.
     */
    public final void showLoginBonusDialog(JSONObject json) {
        Context context = getContext();
        if( context != null) {//ログインボーナスの取得回数を更新
            SharedPreferences prefs = context.getSharedPreferences("persistentlyPreferences", 0);
            int times = prefs.getInt("KEY_GET_LOGIN_BONUS_TIMES", 0);
            prefs.edit().putInt("KEY_GET_LOGIN_BONUS_TIMES", times + 1).apply();
        }
        JSONArray configJson = json.optJSONArray("bonus_map");
        JSONObject todayJson = json.optJSONObject("today_bonus");
        final BaseDialog dialog = LoginBonusDialog.newInstance(MainTabFragment.this, todayJson.toString(), configJson.toString(), true);
        dialog.showDialog(getFragmentManager(), "anyDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( !isAdded() ) return;
                checkMasterPendingTask();
            }
        });
    }

    /**
     * Opens the information list screen under the info title; 4 is passed through unchanged to
     * createIntentWithExtras.
     */
    public final void showInfoDetail() {
        String title = getString(R.string.menu_info);
        Intent intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_info_list, title, 4);
        startActivity(intent);
    }

    /**
     * Shows the MVP result at most once per previous month, and only in the first five days of a
     * month; otherwise the queue goes on. E.g. on day 3 with a different stored month,
     * previousMonth is stored and the dialog shown; on day 6 nothing is shown.
     */
    public final void checkShowMvpResult() {
        int previousMonth = AndroidUtils.previousMonth();
        int lastMonth = prefs.getInt("KEY_SHOWN_MVP_RESULT",0);
        if( previousMonth == lastMonth ) {
            checkMasterPendingTask();
            return;
        }

        Date now = new Date();
        if( AndroidUtils.dayOfMonth(now) > 5 ) {
            checkMasterPendingTask();
            return;
        }

        prefs.edit().putInt("KEY_SHOWN_MVP_RESULT",previousMonth).apply();
        final BaseDialog dialog = MvpResultDialog.newInstance(MainTabFragment.this);
        dialog.showDialog(getFragmentManager(), "anyDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( !isAdded() ) return;
                checkMasterPendingTask();
            }
        });
    }

}
