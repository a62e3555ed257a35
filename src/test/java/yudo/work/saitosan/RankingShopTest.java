/*
 * Tests the ranking and shop screens reached from MainActivity's tabs. AppDriver drives the app
 * against a StandInBackend whose ShopStore holds the scores, point balances, chips, products and
 * purchase counts. Each test calls start() for a fresh driver, store and account, then seeds the
 * store, then opens the main screen with launchMain. launchMain first writes the preferences that
 * mark the terms agreed and set the top popup mode. rows flattens the ranking list into one
 * comparable string. PayingStore is used by one test to shadow the billing class's purchase
 * method, so a pack purchase succeeds and the receipt upload path runs.
 */
package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.util.LocalAppIdStore;
import backend.ShopStore;
import backend.StandInBackend;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Ranking and MVP, shop: from the main screen's ranking and shop tabs. */
@RunWith(RobolectricTestRunner.class)
public class RankingShopTest {
    /**
     * The device's id. start() registers the Taro account under it and registeredDevice saves it
     * locally, so the launched app acts as that account.
     */
    static final String APP_ID = "0123456789abcdef0123456789abcdef";

    private AppDriver app;
    /**
     * Built from the driver's backend in start(); tests seed scores, event settings and holdings
     * through it before launching.
     */
    private ShopStore store;
    /**
     * The Taro account under APP_ID. Its profile holds the bought balance in point and the free
     * balance in point2.
     */
    private StandInBackend.Account me;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** The store taking the payment, which the billing stand-in never does. */
    @Implements(b.c.a.a.b_2.class)
    public static class PayingStore {
        /**
         * Replaces method m of the shadowed class. It posts to the main looper, so the listener
         * runs after m returns. The listener's a gets a c_2 built from RESULT_OK and "purchased",
         * and an e_2 built from "inapp" and the requested sku.
         */
        @Implementation
        protected void m(Activity activity, String sku, int requestCode, b.c.a.a.b_2.f_2 listener) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.a(new b.c.a.a.c_2(b.c.a.a.b_2.RESULT_OK, "purchased"), new b.c.a.a.e_2("inapp", sku)));
        }
    }

    /** A registered account of the stand-in backend. */
    static StandInBackend.Account account(AppDriver app, String appId, String name) throws Exception {
        // Registers appId as seedRegisteredUser does in PushTest, then returns that id's account
        // from the backend's account map.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        app.backend.register(call).put("name", name).put("is_register_birthday", true);
        return app.backend.accounts.get(appId);
    }

    /** Starts the app on a registered device; without popups, the common data check's news go to the top bar. */
    static Activity launchMain(AppDriver app) throws Exception {
        return launchMain(app, false);
    }

    /**
     * Launches with no wait, then waits up to 5000 for MainActivity to be current, then runs 600
     * more so the main screen's startup requests can answer.
     */
    static Activity launchMain(AppDriver app, boolean popups) throws Exception {
        registeredDevice(popups);
        app.launch(0);
        app.runUntil(() -> app.current() instanceof yudo.work.saitosan.activity.MainActivity, 5000);
        app.run(600);
        Activity main = app.current();
        assertEquals("yudo.work.saitosan.activity.MainActivity", main.getClass().getName());
        return main;
    }

    /** The device of APP_ID, its terms agreed. */
    static void registeredDevice(boolean popups) {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, APP_ID);
        // The simple-top-popup flag is the inverse of popups, so the default launch keeps news in
        // the top bar instead of popups.
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putBoolean("KEY_SETTING_SIMPLE_TOP_POPUP", !popups).apply();
    }

    private void start() throws Exception {
        app = new AppDriver();
        store = ShopStore.of(app.backend);
        me = account(app, APP_ID, "Taro");
    }

    /**
     * Clicks the view with that id in the dialog's layout; it fails with a NullPointerException if
     * the id is absent.
     */
    static void click(Dialog dialog, int id) {
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    static List<String> texts(Dialog dialog) {
        return AppDriver.texts(dialog.getWindow().getDecorView());
    }

    static void clickItem(ListView list, int position) {
        // Builds the row's view fresh from the adapter and passes the position as both the
        // position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of the ranking list: "name score". */
    private static String rows(ListView list) {
        // Rows without a name view are message rows, shown in brackets. For example, two scored
        // rows and the border row give "Hanako 50, Taro 30, [Top 2] ".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.Text_Name) == null) {
                out.append("[").append(text(row, R.id.Text_Message)).append("] ");
            } else {
                out.append(text(row, R.id.Text_Name)).append(" ").append(text(row, R.id.Text_Score)).append(", ");
            }
        }
        return out.toString();
    }

    @Test
    public void rankingTabListsThisMonthsScoresThenTheTotalAndShowsLastMonthsMvp() throws Exception {
        start();
        StandInBackend.Account hanako = account(app, "a1", "Hanako");
        StandInBackend.Account jiro = account(app, "a2", "Jiro");
        // This month's scores are Hanako 50 and Taro 30. Jiro's 500 and Hanako's 20 fall just
        // after the start of last month, so the total is Jiro 500, Hanako 70, Taro 30.
        long now = System.currentTimeMillis();
        store.addScore(me, 30, now);
        store.addScore(hanako, 50, now);
        store.addScore(jiro, 500, ShopStore.monthStart(1) + 1000);
        store.addScore(hanako, 20, ShopStore.monthStart(1) + 1000);
        Activity main = launchMain(app);

        main.findViewById(R.id.Button_Tabs_Ranking).performClick();
        app.run(500);
        ListView list = main.findViewById(R.id.List_View);
        // the first tab is this month's MVP race: Jiro scored last month only
        assertEquals("Hanako 50, Taro 30, [Top 2] ", rows(list));
        // The rank field shows the user's own place: 2nd of this month's two.
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.Text_Rank_Now));

        // the tabs wrap: left of the first one is the last, the total
        main.findViewById(R.id.Button_Left).performClick();
        app.run(500);
        assertEquals("Jiro 500, Hanako 70, Taro 30, [Top 3] ", rows(list));
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.Text_Rank_Now));

        // back to the MVP tab: its info button shows last month's three best
        main.findViewById(R.id.Button_Right).performClick();
        app.run(600);
        main.findViewById(R.id.Button_Rank_Info).performClick();
        app.run(500);
        Dialog mvp = AppDriver.dialog();
        List<String> shown = texts(mvp);
        // Last month's best are Jiro and Hanako. Taro scored nothing last month, so his name must
        // not appear.
        assertTrue(shown.toString(), shown.contains("Jiro") && shown.contains("500") && shown.contains("Hanako"));
        assertFalse(shown.contains("Taro"));
        click(mvp, R.id.Button_Congrats);
        app.run(500);
        Dialog benefit = AppDriver.dialog();
        assertNotNull(benefit);
        assertTrue(texts(benefit).contains("The month's three best get the MVP mark."));
        click(benefit, R.id.Button_Faq);
        // The FAQ button opens a URL ending in faq/mvp.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("faq/mvp"));
    }

    @Test
    public void shopTabBuysAnUpgradeWithPointsAndOffersPointPacksWhenShort() throws Exception {
        start();
        me.profile.put("point", 150).put("point2", 10);
        Activity main = launchMain(app);
        main.findViewById(R.id.Button_Tabs_Shop).performClick();
        app.run(600);
        // 150 bought points and 10 free ones
        assertEquals(main.getString(R.string.buy_item_saitosanpoint, 160), text(main.getWindow().getDecorView(), R.id.Text_Point));

        main.findViewById(R.id.Button_UpperLimit).performClick();
        app.run(600);
        Activity upgrades = app.current();
        assertEquals("yudo.work.saitosan.activity.ShopUpperLimitActivity", upgrades.getClass().getName());
        ListView list = upgrades.findViewById(R.id.List_View);
        assertEquals(4, list.getAdapter().getCount());
        clickItem(list, 0);
        app.run(600);
        Dialog buy = AppDriver.dialog();
        List<String> shown = texts(buy);
        // The first upgrade is the friend limit for 100 points.
        assertTrue(shown.toString(), shown.contains("Friend limit +10") && shown.contains("100"));
        click(buy, R.id.purchase_button);
        app.run(600);
        assertTrue(texts(buy).contains(main.getString(R.string.buy_item_success_purchase)));
        // The 100 is taken from the 10 free points first and then 90 bought ones: point2 goes 10
        // to 0 and point goes 150 to 60, leaving 60 shown.
        assertEquals(main.getString(R.string.buy_item_saitosanpoint, 60), text(buy.getWindow().getDecorView(), R.id.Text_Dialog_Title));
        // the free points went first
        assertEquals(60, me.profile.getInt("point"));
        assertEquals(0, me.profile.getInt("point2"));
        click(buy, R.id.success_button);
        app.run(300);

        // 60 points are short of the next 100: the store's point packs are offered, and the
        // stand-in store takes no payment
        clickItem(list, 1);
        app.run(500);
        buy = AppDriver.dialog();
        // The next upgrade costs 100 against 60 held, so the dialog reports 40 short and shows the
        // point packs.
        assertTrue(texts(buy).contains(main.getString(R.string.buy_item_not_enough_points, 40)));
        ListView packs = buy.getWindow().getDecorView().findViewById(R.id.ListView_PointItems);
        assertEquals(View.VISIBLE, packs.getVisibility());
        assertEquals(2, packs.getAdapter().getCount());
        clickItem(packs, 0);
        app.run(500);
        // Without PayingStore the purchase never reports payment, so the failure dialog shows and
        // the balance stays at 60.
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.inapp_buy_failed_message)));
        assertEquals(60, me.profile.getInt("point"));
    }

    @Test
    public void theInfoButtonOpensTheEventPageOnTheEventTabAndTheRulesElsewhere() throws Exception {
        start();
        // The event began a second ago. Hanako's 40 from a minute earlier falls before it, so only
        // Taro's 10 counts on the event tab.
        store.eventWebUrl = "http://event.example/spring";
        store.eventStart = System.currentTimeMillis() - 1000;
        StandInBackend.Account hanako = account(app, "a1", "Hanako");
        store.addScore(hanako, 40, System.currentTimeMillis() - 60000);
        store.addScore(me, 10, System.currentTimeMillis());
        Activity main = launchMain(app);
        main.findViewById(R.id.Button_Tabs_Ranking).performClick();
        app.run(600);
        // the event tab comes first and counts the scores since the event began
        assertEquals("Taro 10, [Top 1] ", rows(main.findViewById(R.id.List_View)));
        main.findViewById(R.id.Button_Rank_Info).performClick();
        // On the event tab the info button opens the event's URL directly, with no dialog.
        android.content.Intent page = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("http://event.example/spring", page.getDataString());

        // On the tab to the left, the same button shows the ranking rules dialog instead.
        main.findViewById(R.id.Button_Left).performClick();
        app.run(600);
        main.findViewById(R.id.Button_Rank_Info).performClick();
        app.run(300);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.ranking_info_message)));
    }

    @Test
    public void theNextRankingPageLoadsWhenTheListIsScrolledToItsEnd() throws Exception {
        start();
        // Twenty-five users score 101 to 125. Taro scores nothing, so his own rank is unknown.
        for (int i = 1; i <= 25; i++) {
            store.addScore(account(app, "u" + i, "User" + i), 100 + i, System.currentTimeMillis());
        }
        Activity main = launchMain(app);
        main.findViewById(R.id.Button_Tabs_Ranking).performClick();
        app.run(600);
        ListView list = main.findViewById(R.id.List_View);
        // a page of 20 and the border under the 10th
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("User25", text(list.getAdapter().getView(0, null, list), R.id.Text_Name));
        // Selecting the last row counts as reaching the end, which loads the remaining 5 users: 21
        // + 5 = 26 rows, ending with User1.
        list.setSelection(20);
        app.run(600);
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("User1", text(list.getAdapter().getView(25, null, list), R.id.Text_Name));
        assertEquals(main.getString(R.string.ranking_rank_unknow), text(main.getWindow().getDecorView(), R.id.Text_Rank_Now));
    }

    @Test
    public void withoutAHighRankBorderFirstPlaceIsTheFirstRow() throws Exception {
        start();
        // With the border set to 0, no border row is added and the list holds only the two scored
        // users.
        store.rankingBorder = 0;
        store.addScore(account(app, "a1", "Hanako"), 50, System.currentTimeMillis());
        store.addScore(me, 30, System.currentTimeMillis());
        Activity main = launchMain(app);
        main.findViewById(R.id.Button_Tabs_Ranking).performClick();
        app.run(600);
        assertEquals("Hanako 50, Taro 30, ", rows(main.findViewById(R.id.List_View)));
    }

    @Test
    public void aFailedRankingAnswerShowsTheNetworkError() throws Exception {
        start();
        // Removing the backend method makes the ranking request fail, which the screen reports
        // with the common network error dialog.
        app.backend.methods.remove("get_mvp_ranking");
        Activity main = launchMain(app);
        main.findViewById(R.id.Button_Tabs_Ranking).performClick();
        app.run(600);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.network_error_common_message)));
    }

    @Test
    public void aPointPackIsNotBoughtWhileTheStoreDoesNotPay() throws Exception {
        start();
        Activity main = launchMain(app);
        // Opens the point shop directly, using its own intent factory, on top of the main screen.
        Activity shop = app.start(yudo.work.saitosan.activity.ShopInAppActivity.createIntent(main), 500);
        ListView packs = shop.findViewById(R.id.List_View);
        // The first pack is listed with its name and price as the store's products give them.
        assertEquals("100 points", text(packs.getAdapter().getView(0, null, packs), R.id.shopItem_name));
        assertEquals("120 yen", text(packs.getAdapter().getView(0, null, packs), R.id.shopItem_price));
        clickItem(packs, 0);
        app.run(500);
        Dialog failed = AppDriver.dialog();
        assertTrue(texts(failed).contains(main.getString(R.string.inapp_buy_failed_message)));
        assertEquals(0, me.profile.getInt("point"));
    }

    /**
     * Robolectric applies shadows only to instrumented classes, so the package of the shadowed
     * billing class is listed for instrumentation as well.
     */
    @Test
    @Config(shadows = PayingStore.class, instrumentedPackages = "b.c.a.a")
    public void aPointPackPaidInTheStoreIsCreditedByItsReceipt() throws Exception {
        start();
        // the server accepts the store's receipt: its pack's points
        app.backend.methods.put("upload_receipt", c -> {
            String sku = new JSONObject(URLDecoder.decode(c.param("receipt"), StandardCharsets.UTF_8)).getString("productId");
            me.profile.put("point", store.products.get(sku).point);
            c.root.put("point", me.profile.getInt("point")).put("point2", 0);
            return null;
        });
        Activity main = launchMain(app);
        Activity shop = app.start(yudo.work.saitosan.activity.ShopInAppActivity.createIntent(main), 500);
        ListView packs = shop.findViewById(R.id.List_View);
        clickItem(packs, 1);
        app.run(500);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.inapp_buy_succeed_message)));
        assertEquals(500, me.profile.getInt("point"));
        assertEquals(main.getString(R.string.buy_item_saitosanpoint, 500), text(shop.getWindow().getDecorView(), R.id.Text_Point));
    }

    @Test
    public void aPurchaseRefusedForPointsSpentMeanwhileShowsWhyAndCanBeTriedAgain() throws Exception {
        start();
        me.profile.put("point", 150);
        Activity main = launchMain(app);
        Activity upgrades = app.start(yudo.work.saitosan.activity.ShopUpperLimitActivity.createIntent(main), 500);
        clickItem(upgrades.findViewById(R.id.List_View), 0);
        app.run(500);
        Dialog buy = AppDriver.dialog();
        // The balance is emptied after the dialog opened with 150, so the server refuses the
        // purchase when the button is pressed.
        me.profile.put("point", 0).put("point2", 0);
        click(buy, R.id.purchase_button);
        app.run(500);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.ac_host_create_paying_lack_point_message)));
        AppDriver.dialog().dismiss();
        // After the refusal the purchase button is enabled again for a retry, and no purchase is
        // counted.
        assertTrue(buy.getWindow().getDecorView().findViewById(R.id.purchase_button).isEnabled());
        assertEquals(0, store.of(me).boughtCount.size());
    }

    @Test
    public void anUpgradeForChipsNeedsEveryChipItAsksFor() throws Exception {
        start();
        // The holder has 5 of chip 1 and none of chip 2. Upgrade 3 needs both, so the first
        // exchange is refused.
        store.of(me).chips.put(1, 5);
        Activity main = launchMain(app);
        Activity upgrades = app.start(yudo.work.saitosan.activity.ShopUpperLimitActivity.createIntent(main), 500);
        ListView list = upgrades.findViewById(R.id.List_View);
        clickItem(list, 3);
        app.run(500);
        Dialog exchange = AppDriver.dialog();
        // 5 roses are held, the cake is missing
        click(exchange, R.id.purchase_button);
        app.run(300);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.not_enought_chip_for_exchange)));
        AppDriver.dialog().dismiss();
        exchange.dismiss();

        store.of(me).chips.put(2, 1);
        // The screen is finished and started again before the retry, so the exchange runs from a
        // freshly loaded list.
        upgrades.finish();
        app.run(300);
        upgrades = app.start(yudo.work.saitosan.activity.ShopUpperLimitActivity.createIntent(main), 500);
        clickItem(upgrades.findViewById(R.id.List_View), 3);
        app.run(500);
        exchange = AppDriver.dialog();
        click(exchange, R.id.purchase_button);
        app.run(500);
        List<String> shown = texts(exchange);
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.buy_item_success_purchase)));
        // After the exchange the dialog shows 5 required against "0" held. All of chip 1 is spent,
        // and item 74's bought count becomes 1.
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.item_require_having_amount, 5, "0")));
        assertEquals(0, store.count(store.of(me).chips, 1));
        assertEquals(1, (int) store.of(me).boughtCount.get(74));
    }
}
