/*
 * Maps Activity and Fragment simple class names to fixed screen labels and reports screen views,
 * events and user ids to the analytics object that BaseActivity exposes. Screen tracking runs from
 * trackFragmentScreen or trackActivityScreen through trackScreenByName, which looks the class name
 * up in SCREEN_NAMES, to trackScreenView, which calls setCurrentScreen. Every reporting method
 * silently does nothing when the activity is not a BaseActivity. A class missing from the map
 * produces no screen view at all. The map is filled once in a static initializer and shared by all
 * callers.
 */
package app.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import app.log2.Logger;

import yudo.work.saitosan.activity.BaseActivity;

public class AnalyticsHelper {
    @SuppressWarnings("unused")
    public static void setUserId2(Activity activity, String userId) {
        if (userId == null) {
            return;
        }
        if (!(activity instanceof BaseActivity)) {
            return;
        }
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.getAnalytics().setUserId(userId);
    }

    /**
     * Delegates with a null label, so only the optional category is attached to the event.
     */
    public static void logEvent2(Activity activity, String screenName, String eventName) {
        logEventWithLabel(activity, screenName, eventName, null);
    }

    /**
     * The Bundle gets "category" from the screen name and "label" only when each is non-null, so
     * absent values are omitted rather than stored as null; eventName is passed on unchecked.
     */
    public static void logEventWithLabel(Activity activity, String screenName, String eventName, String label) {
        if (!(activity instanceof BaseActivity)) {
            return;
        }
        BaseActivity baseActivity = (BaseActivity) activity;
        Bundle params = new Bundle();
        if (screenName != null) {
            params.putString("category", screenName);
        }
        if (label != null) {
            params.putString("label", label);
        }
        baseActivity.getAnalytics().logEvent(eventName, params);
    }
    private static final String TAG = "AnalyticsHelper";


    /**
     * Uses the runtime simple class name, so a subclass is looked up under its own name; the
     * activity must be non-null because getClass runs before any check.
     */
    public static void trackActivityScreen(Activity activity) {
        String className = activity.getClass().getSimpleName();
        trackScreenByName(activity, className);

    }
    /**
     * Public mutable HashMap keyed by getSimpleName() values, shared by every caller.
     */
    public static final Map<String, String> SCREEN_NAMES = new HashMap<>();

    /**
     * Returns null for an unknown key, which trackScreenView treats as "do not track".
     */
    public static String getScreenName(String key) {
        return SCREEN_NAMES.get(key);
    }

    static {
        // Keys must match the simple class name exactly: a class named ShopListFragment is
        // reported as ショップ, and renaming that class silently stops its screen views.
        SCREEN_NAMES.put("LaunchConnectFragment", "アプリ開始");
        SCREEN_NAMES.put("SaitoTalkFragment", "ホーム");
        SCREEN_NAMES.put("RankingListFragment", "にんきもの");
        SCREEN_NAMES.put("MessageThreadFragment", "メッセージトップ");

        SCREEN_NAMES.put("MessageListFragment", "メッセージ一覧");
        SCREEN_NAMES.put("ShopListFragment", "ショップ");

        SCREEN_NAMES.put("InappListFragment", "ポイントを買う");

        SCREEN_NAMES.put("MenuListFragment", "せってい");

        SCREEN_NAMES.put("ProfileEditFragment", "プロフィル(自分)");
        SCREEN_NAMES.put("ProfilePartnerFragment", "プロフィル(相手)");

        SCREEN_NAMES.put("TegakiCanvasFragment", "手描きアイコン");
        SCREEN_NAMES.put("ContactFragment", "お問い合わせ");

        SCREEN_NAMES.put("LiveListFragment", "ハンカチ中継");
        SCREEN_NAMES.put("LiveListRandomFragment", "ハンカチ中継・おすすめ");
        SCREEN_NAMES.put("LiveListSearchFragment", "ハンカチ中継・ジャンル");
        SCREEN_NAMES.put("LiveGuestFragment", "配信画面（視聴者）");
        SCREEN_NAMES.put("LiveHostFragment", "配信画面（配信者）");

        // Activities and dialogs share the map with fragments because lookup uses only the simple
        // name.
        SCREEN_NAMES.put("TalkScreenActivity", "電話中");
        SCREEN_NAMES.put("ReportFragment", "通報");
        SCREEN_NAMES.put("BuyItemDialog", "アイテム購入ダイアログ");

        SCREEN_NAMES.put("TelFragment", "でんわちょう");
        SCREEN_NAMES.put("TelKeypadFragment", "でんわキーボード");


        SCREEN_NAMES.put("LoginBonusConfirmDialog", "ロギングボナース");

        SCREEN_NAMES.put("SettingFragment", "設定画面");
        SCREEN_NAMES.put("FaqFragment", "FAQ画面");

        SCREEN_NAMES.put("AboutListFragment", "斉藤さんについて");
        SCREEN_NAMES.put("ExchangeItemListFragment", "チップこうかん");

        SCREEN_NAMES.put("ExchangeHistoryListFragment", "交換履歴");


        SCREEN_NAMES.put("FenneVanFragment", "トークルーム");

        SCREEN_NAMES.put("TalkCallActivity", "電話中（トークルームから）");


        SCREEN_NAMES.put("KaraokeTopActivity", "カラオケトップ");
        SCREEN_NAMES.put("KaraokeListActivity", "カラオケ一覧");
        SCREEN_NAMES.put("KaraokeCreateRoomActivity", "カラオケルーム作成");
        SCREEN_NAMES.put("KaraokeRoomActivity", "カラオケルーム");
        SCREEN_NAMES.put("KaraokeSelectSongDialog", "カラオケ曲選択ダイアログ");

        SCREEN_NAMES.put("KeywordMatchFragment", "キーワードマッチング");
        SCREEN_NAMES.put("KeywordMatchSettingFragment", "キーワードマッチング設定");
        SCREEN_NAMES.put("WebLinkListFragment", "WEBリンク");


    }
    /**
     * A null screen name, usually from a failed map lookup, ends tracking here; the class override
     * passed to setCurrentScreen is null.
     */
    public static void trackScreenView(Activity activity, String screenName) {
        if(screenName == null){
            return;
        }
        if (!(activity instanceof BaseActivity)) {
            return;
        }
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.getAnalytics().setCurrentScreen(activity, screenName, null);
        Logger.debug(TAG, " class: " + activity.getClass().getSimpleName()+" - trackScreenView " + screenName);
    }

    /**
     * getActivity() can return null for a detached fragment; null then fails the BaseActivity
     * check, so nothing is recorded.
     */
    public static void trackFragmentScreen(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        String className = fragment.getClass().getSimpleName();
        Activity activity = fragment.getActivity();

        trackScreenByName(activity, className);
    }

    /**
     * Returns for a null name; otherwise turns the class name into a label, which may be null, and
     * hands it on.
     */
    public static void trackScreenByName(Activity activity, String className) {
        if (className == null) {
            return;
        }
        String screenName = AnalyticsHelper.getScreenName(className);
        trackScreenView(activity, screenName);
    }
}
