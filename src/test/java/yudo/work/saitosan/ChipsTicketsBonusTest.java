package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yudo.work.saitosan.RankingShopTest.account;
import static yudo.work.saitosan.RankingShopTest.click;
import static yudo.work.saitosan.RankingShopTest.clickItem;
import static yudo.work.saitosan.RankingShopTest.launchMain;
import static yudo.work.saitosan.RankingShopTest.text;
import static yudo.work.saitosan.RankingShopTest.texts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import app.dialog.TicketUseDialog;
import backend.ShopStore;
import backend.StandInBackend;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.ChipListActivity;

/** Chips and exchange, tickets, bonuses. */
@RunWith(RobolectricTestRunner.class)
public class ChipsTicketsBonusTest {
    private AppDriver app;
    private ShopStore store;
    private StandInBackend.Account me;
    /**
     * The store's holdings record for me; tests put chip counts in its maps and read exchanges,
     * tickets and box state back from it.
     */
    private ShopStore.Holdings mine;

    @After
    public void stop() {
        // app stays null if the AppDriver constructor threw, and the check keeps teardown from
        // hiding that failure behind a NullPointerException.
        if (app != null) app.stop();
    }

    /**
     * The order is needed: the store wraps app.backend, the account is made through app, and mine
     * is looked up in the store for that account.
     */
    private void seed() throws Exception {
        app = new AppDriver();
        store = ShopStore.of(app.backend);
        me = account(app, RankingShopTest.APP_ID, "Taro");
        mine = store.of(me);
    }

    private Activity start() throws Exception {
        seed();
        return launchMain(app);
    }

    /** Touches the animated dialog's OK button, which is drawn once the intro has run. */
    private void touchBonusButton(Dialog dialog) throws Exception {
        // The view is fetched before waiting; the 600 ms run lets the intro play so the button is
        // drawn before the touch. Only ACTION_DOWN is sent, at view position (100, 280), and the
        // test then expects the dialog closed, so the down alone must be enough.
        View view = dialog.getWindow().getDecorView().findViewById(R.id.GetItemAnimationView);
        app.run(600);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 280, 0));
        app.run(300);
    }

    @Test
    public void chipListShowsTheChipsHeldAndExchangesThemForGoods() throws Exception {
        // Two chip kinds are held (12 of chip 1 and 1 of chip 2), so the list shows two rows; row
        // 0 is chip 1, named "Rose", with its count of 12 formatted.
        Activity main = start();
        mine.chips.put(1, 12);
        mine.chips.put(2, 1);
        Activity chips = chipList(main);
        ListView list = chips.findViewById(R.id.List_View);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rose", text(row, R.id.Text_Name));
        assertEquals(chips.getString(R.string.chip_count_format, 12), text(row, R.id.Text_Count));
        assertEquals(View.VISIBLE, chips.findViewById(R.id.Button_Exchange).getVisibility());
        // Row 1, chip 2, opens a dialog whose text holds that chip's description.
        clickItem(list, 1);
        app.run(300);
        assertTrue(texts(AppDriver.dialog()).contains("A slice of cake."));
        AppDriver.dialog().dismiss();

        // the goods list: Rose pays for the gift card with 10 chips
        FragmentActivity host = goodsList(chips);
        ListView goods = host.findViewById(android.R.id.list);
        assertEquals("Gift card", text(goods.getAdapter().getView(0, null, goods), R.id.Text_Name));
        clickItem(goods, 0);
        app.run(500);
        Activity costs = app.current();
        // The class is compared by name, so this fails if the cost list opens in another activity.
        assertEquals("yudo.work.saitosan.activity.ExchangeCostListActivity", costs.getClass().getName());
        ListView costList = costs.findViewById(android.R.id.list);
        // The gift card has two ways to pay, and row 0 is the Rose one.
        assertEquals(2, costList.getAdapter().getCount());
        clickItem(costList, 0);
        app.run(300);
        Dialog request = AppDriver.dialog();
        click(request, R.id.Button_Exchange);
        app.run(500);
        assertTrue(texts(request).contains(costs.getString(R.string.exchange_dialog_success)));
        // 12 roses less the 10 paid leaves 2.
        assertEquals(2, store.count(mine.chips, 1));
        click(request, R.id.Button_Ok);
        app.run(500);
        Activity result = app.current();
        assertEquals("yudo.work.saitosan.activity.ExchangeResultActivity", result.getClass().getName());
        // The store records the exchange, and the result screen must show that record's coupon.
        ShopStore.Exchange done = mine.exchanges.get(0);
        assertEquals(done.coupon, text(result.getWindow().getDecorView(), R.id.EditText_Coupon));
        assertEquals(4, store.goods.get("1").stock);
    }

    @Test
    public void ticketsAreGotForChipsInTheTicketShopAndUsedInThePointShop() throws Exception {
        Activity main = start();
        // 6 roses are held, and one ticket of kind 2 is given before the list opens.
        mine.chips.put(1, 6);
        store.addTicket(me, 2, 1);
        // the own profile's ticket row
        Activity tickets = app.start(yudo.work.saitosan.activity.TicketListActivity.newIntent(main), 500);
        ListView held = tickets.findViewById(R.id.List_View);
        // Only the ticket given above is held, so the list has a single row.
        assertEquals(1, held.getAdapter().getCount());
        assertEquals("Friend limit ticket", text(held.getAdapter().getView(0, null, held), R.id.Text_Name));

        tickets.findViewById(R.id.Button_Exchange).performClick();
        app.run(500);
        Activity shop = app.current();
        assertEquals("yudo.work.saitosan.activity.TicketShopActivity", shop.getClass().getName());
        ListView kinds = shop.findViewById(R.id.List_View);
        assertEquals(2, kinds.getAdapter().getCount());
        // Row 0 is the point-2x ticket, whose detail dialog lists what it can be exchanged for.
        clickItem(kinds, 0);
        app.run(500);
        Dialog detail = AppDriver.dialog();
        assertTrue(texts(detail).contains("Point 2x ticket"));
        ListView exchanges = detail.getWindow().getDecorView().findViewById(R.id.List_View);
        // 5 roses for one ticket: 6 are held; 2 cakes: none are held
        View rose = exchanges.getAdapter().getView(0, null, exchanges);
        assertTrue(rose.findViewById(R.id.Button_Exchange).isEnabled());
        assertFalse(exchanges.getAdapter().getView(1, null, exchanges).findViewById(R.id.Button_Exchange).isEnabled());
        rose.findViewById(R.id.Button_Exchange).performClick();
        app.run(500);
        // The rose exchange gives one ticket of kind 1 and leaves 6 - 5 = 1 rose.
        assertEquals(1, store.count(mine.tickets, 1));
        assertEquals(1, store.count(mine.chips, 1));
        // A successful exchange shows the acquisition animation dialog.
        assertNotNull(AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.GetItemAnimationView));
        AppDriver.dialog().dismiss();
        detail.dismiss();
        // the own profile counts the two tickets held
        AppDriver.prefs().edit().putBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", true)
                .putLong("KEY_REGISTER_MEMBER_TUTORIAL", Long.MAX_VALUE).apply();
        Activity profile = app.start(yudo.work.saitosan.activity.ProfileEditActivity.createIntent(main), 1200);
        // Two tickets: the friend limit ticket given at the start plus the point-2x ticket just
        // got.
        assertEquals(main.getString(R.string.ticket_count, 2), text(profile.getWindow().getDecorView(), R.id.Text_Ticket));

        // the point shop offers the point-2x ticket; using it puts point 2x in force for an hour
        Activity points = app.start(yudo.work.saitosan.activity.ShopInAppActivity.createIntent(main), 500);
        View panel = points.findViewById(R.id.Layout_TicketPoint2x);
        assertEquals(View.VISIBLE, panel.getVisibility());
        points.findViewById(R.id.Button_TicketPoint2x).performClick();
        app.run(500);
        Dialog use = AppDriver.dialog();
        assertTrue(texts(use).contains("Point 2x ticket"));
        click(use, R.id.Button_Ok);
        app.run(500);
        // Using the ticket takes the only kind 1 ticket held, leaving 0.
        assertEquals(0, store.count(mine.tickets, 1));
        // 3600 is an hour in seconds; the lower bound of 3500 leaves slack for the time the steps
        // take.
        assertTrue(store.remaining(mine, ShopStore.POINT_2X_ITEM) > 3500);
        // While point 2x is in force, its ticket button is disabled, so a second ticket cannot be
        // used on top.
        assertFalse(points.findViewById(R.id.Button_TicketPoint2x).isEnabled());
        assertEquals(points.getString(R.string.remain_time_in_minute, 60), text(points.getWindow().getDecorView(), R.id.Text_RemainTime));
    }

    @Test
    public void comebackAndLoginBonusesShowAtTheFirstVisitOfTheDay() throws Exception {
        seed();
        // Both set before the app starts: login bonuses on, and a last visit 20 days back so a
        // comeback bonus is due.
        store.loginBonus = true;
        mine.lastSeen = System.currentTimeMillis() - 20 * 86400000L;
        Activity main = launchMain(app, true);
        Dialog comeback = AppDriver.dialog();
        // The comeback dialog shows first and gives 3 chips of the store's comeback chip kind.
        assertTrue(texts(comeback).contains(main.getString(R.string.comeback_bonus_count, 3)));
        assertEquals(3, store.count(mine.chips, store.comebackChipId));
        click(comeback, R.id.Button_Ok);
        app.run(500);
        // The login bonus dialog appears only after the comeback dialog's OK.
        Dialog login = AppDriver.dialog();
        assertTrue(texts(login).toString(), texts(login).contains("10 points"));
        click(login, R.id.Button_LB_OK);
        app.run(300);
        assertFalse(login.isShowing());
        // The login bonus's 10 points go to the free points field "point2".
        assertEquals(10, me.profile.getInt("point2"));
        // the free points' end shows in the own point list
        Activity points = app.start(BaseActivity.createIntentWithExtras(main, R.layout.activity_my_point_list, "Points", 4), 500);
        ListView rows = points.findViewById(android.R.id.list);
        // Row 2 of the point list holds the free points.
        assertEquals(points.getString(R.string.point_count, 10), text(rows.getAdapter().getView(2, null, rows), R.id.Text_Count));
        // freePointEnd is in seconds, so it is multiplied by 1000 for Date; the expected date uses
        // the default time zone, as the app's text must.
        String until = new java.text.SimpleDateFormat("y/M/d").format(new java.util.Date(mine.freePointEnd * 1000L));
        assertEquals(points.getString(R.string.point_expire_time, until), text(rows.getAdapter().getView(2, null, rows), R.id.Text_Name));
    }

    @Test
    public void aBonusCodeMessageGivesItsPointsOnce() throws Exception {
        seed();
        // The code "SPRING" is worth 50 points, and it can be redeemed only once per account.
        store.bonusCodes.put("SPRING", 50);
        RankingShopTest.registeredDevice(false);
        android.os.Bundle message = new android.os.Bundle();
        // The launch bundle is shaped like a push message of type "bonus" carrying the code.
        message.putString("message", "bonus");
        message.putString("code", "SPRING");
        app.launch(0, message);
        // Redeeming goes through the backend, so the test polls for up to 5000 ms until a dialog
        // shows rather than waiting a fixed time.
        app.runUntil(() -> AppDriver.dialog() != null, 5000);
        Activity bonus = app.current();
        assertEquals("yudo.work.saitosan.activity.GetBonusActivity", bonus.getClass().getName());
        Dialog got = AppDriver.dialog();
        assertNotNull(got.getWindow().getDecorView().findViewById(R.id.GetItemAnimationView));
        assertEquals(50, me.profile.getInt("point2"));
        touchBonusButton(got);
        assertFalse(got.isShowing());
        // Closing the bonus dialog also finishes the bonus screen.
        assertTrue(bonus.isFinishing());

        // the same message tapped again
        app.launch(0, message);
        app.runUntil(() -> AppDriver.dialog() != null, 5000);
        bonus = app.current();
        List<String> shown = texts(AppDriver.dialog());
        // The second launch with the same code shows the already-got error, and the points stay at
        // 50.
        assertTrue(shown.toString(), shown.contains(bonus.getString(R.string.error_push_bonus_already_got)));
        assertEquals(50, me.profile.getInt("point2"));
    }

    /** The own chip list, as the app opens it: the menu's profile row, then the profile's chip row. */
    private Activity chipList(Activity main) throws Exception {
        main.findViewById(R.id.Button_Tabs_Menu).performClick();
        app.run(300);
        clickItem(main.findViewById(android.R.id.list), 0);
        // The profile's chip row may not exist as soon as the menu row is tapped, so this polls
        // for it for up to 3000 ms.
        app.runUntil(() -> app.current().findViewById(R.id.Row_Chip) != null, 3000);
        app.current().findViewById(R.id.Row_Chip).performClick();
        app.runUntil(() -> app.current() instanceof ChipListActivity, 3000);
        app.run(500);
        return app.current();
    }

    /** The goods list, from the chip list's exchange button. */
    private FragmentActivity goodsList(Activity chips) throws Exception {
        chips.findViewById(R.id.Button_Exchange).performClick();
        app.run(500);
        // The goods list is taken to be a FragmentActivity; any other screen here ends in a
        // ClassCastException.
        return (FragmentActivity) app.current();
    }

    @Test
    public void goodsAreExchangedOnlyForEnoughChipsWhileInStock() throws Exception {
        Activity main = start();
        // Exactly the 10 roses that row 0's cost asks for are held, and nothing else.
        mine.chips.put(1, 10);
        FragmentActivity host = goodsList(chipList(main));
        clickItem(host.findViewById(android.R.id.list), 0);
        app.run(500);
        ListView costs = app.current().findViewById(android.R.id.list);
        // no crown is held: the dialog tells how many are missing and offers no exchange
        clickItem(costs, 1);
        app.run(300);
        Dialog request = AppDriver.dialog();
        assertTrue(texts(request).contains(main.getString(R.string.exchange_dialog_notenough, 1)));
        assertEquals(View.GONE, request.getWindow().getDecorView().findViewById(R.id.Button_Exchange).getVisibility());
        request.dismiss();
        // the last one went while the dialog was open
        clickItem(costs, 0);
        app.run(300);
        request = AppDriver.dialog();
        // Stock is set to 0 after the dialog already offered the exchange, so the sold-out case
        // can only be found when the exchange is sent.
        store.goods.get("1").stock = 0;
        click(request, R.id.Button_Exchange);
        app.run(500);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.exchange_dialog_error_soldout)));
        assertTrue(texts(request).contains(main.getString(R.string.exchange_dialog_soldout)));
        // A failed exchange takes no chips and records nothing.
        assertEquals(10, store.count(mine.chips, 1));
        assertTrue(mine.exchanges.isEmpty());
    }

    @Test
    public void theExchangeHistoryListsPastExchangesOrSaysThereAreNone() throws Exception {
        Activity main = start();
        Activity chips = chipList(main);
        FragmentActivity host = goodsList(chips);
        host.findViewById(R.id.Button_ExchangeHistory).performClick();
        app.run(500);
        Activity history = app.current();
        // With no exchanges, the history screen shows only a "no history" dialog, and closing that
        // dialog finishes the screen.
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.exchange_no_history)));
        AppDriver.dialog().dismiss();
        app.run(300);
        assertTrue(history.isFinishing());

        // One chip of kind 3 is held, enough for the goods' second cost row used below.
        mine.chips.put(3, 1);
        // The goods list is closed and opened again from the chip list before the exchange.
        host.finish();
        app.run(300);
        host = goodsList(chips);
        clickItem(host.findViewById(android.R.id.list), 0);
        app.run(500);
        clickItem(app.current().findViewById(android.R.id.list), 1);
        app.run(300);
        click(AppDriver.dialog(), R.id.Button_Exchange);
        app.run(500);
        AppDriver.dialog().dismiss();
        app.current().finish();
        app.run(500);
        host.findViewById(R.id.Button_ExchangeHistory).performClick();
        app.run(500);
        ListView list = app.current().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        clickItem(list, 0);
        app.run(500);
        Activity result = app.current();
        assertEquals("yudo.work.saitosan.activity.ExchangeResultActivity", result.getClass().getName());
        // The history row opens the same result screen, showing the exchange's inquiry field.
        assertEquals(mine.exchanges.get(0).inquiry, text(result.getWindow().getDecorView(), R.id.EditText_Inquiry));
    }

    @Test
    public void thePointBoxIsBoughtOnTheHomeTabAndOpensOnceItsWaitIsOver() throws Exception {
        seed();
        // 100 points, so the box's price of 50 can be paid.
        me.profile.put("point", 100);
        Activity main = launchMain(app);
        View boxText = main.findViewById(R.id.Text_PointBox);
        assertEquals(main.getString(R.string.point_box_can_purchase), text(main.getWindow().getDecorView(), R.id.Text_PointBox));
        boxText.performClick();
        app.run(500);
        Dialog buy = AppDriver.dialog();
        assertTrue(texts(buy).contains("Point box 1"));
        click(buy, R.id.purchase_button);
        app.run(600);
        assertTrue(mine.boxActive);
        // the common data check after the purchase starts the countdown on the home tab
        assertTrue(text(main.getWindow().getDecorView(), R.id.Text_PointBox).startsWith(
                main.getString(R.string.point_box_remaining_time, 0, 59, 59).substring(0, 10)));
        click(buy, R.id.success_button);
        app.run(300);

        // an hour on, at the last of its three openings: back on the main screen from the point
        // shop, the common data check tells the box can be opened
        mine.boxOpened = 2;
        mine.boxNextOpen = 0;
        // Going to the shop tab, into the point shop and back, then to the talk tab runs the
        // common data check that updates the box text.
        main.findViewById(R.id.Button_Tabs_Shop).performClick();
        app.run(600);
        main.findViewById(R.id.Button_Inapp).performClick();
        app.run(500);
        app.current().finish();
        app.run(500);
        main.findViewById(R.id.Button_Tabs_Talk).performClick();
        app.run(500);
        assertEquals(main.getString(R.string.point_box_can_get), text(main.getWindow().getDecorView(), R.id.Text_PointBox));
        main.findViewById(R.id.Text_PointBox).performClick();
        app.run(500);
        assertTrue(texts(AppDriver.dialog()).contains(main.getString(R.string.point_box_get_point_last, 3, 60)));
        // After its last opening the box is no longer active.
        assertFalse(mine.boxActive);
        // 100, less the box's 50, and its last 20
        assertEquals(70, me.profile.getInt("point"));
    }

    @Test
    public void aTicketNotHeldIsNotUsed() throws Exception {
        Activity main = start();
        Dialog use;
        // The dialog is shown directly for the point-2x ticket while no ticket of that kind is
        // held.
        TicketUseDialog dialog = TicketUseDialog.newInstance(ShopStore.POINT_2X_ITEM, 1);
        dialog.show(((FragmentActivity) main).getSupportFragmentManager());
        app.run(500);
        use = AppDriver.dialog();
        assertTrue(texts(use).contains(main.getString(R.string.close)));
        // The dialog shows a count of 0 and a close label, and OK only closes it.
        assertTrue(texts(use).contains("0"));
        click(use, R.id.Button_Ok);
        app.run(300);
        assertFalse(use.isShowing());
        // Nothing is put in force, so no point-2x time remains.
        assertEquals(0, store.remaining(mine, ShopStore.POINT_2X_ITEM));
    }

    @Test
    public void theLoginBonusMapMarksPastTodaysAndComingDays() throws Exception {
        seed();
        store.loginBonus = true;
        // the third day in a row: the map's third reward is a friend limit
        mine.loginDays = 2;
        mine.loginBonusDay = ShopStore.today(System.currentTimeMillis() - 86400000L);
        mine.lastSeen = System.currentTimeMillis() - 86400000L;
        Activity main = launchMain(app, true);
        Dialog login = AppDriver.dialog();
        assertTrue(texts(login).toString(), texts(login).contains("Friend limit +1"));
        View root = login.getWindow().getDecorView();
        // Each map icon is checked by the resource it was made from: day 1 as received, day 2 as
        // today's, days 3 and 5 as coming.
        assertEquals(R.drawable.icon_lb_point_received, icon(root, R.id.Image_LB_Icon_1));
        assertEquals(R.drawable.icon_lb_friend_today, icon(root, R.id.Image_LB_Icon_2));
        assertEquals(R.drawable.icon_lb_point_next, icon(root, R.id.Image_LB_Icon_3));
        assertEquals(R.drawable.icon_lb_tel_next, icon(root, R.id.Image_LB_Icon_5));
        // Today's bonus raises the day count from 2 to 3.
        assertEquals(3, mine.loginDays);
    }

    /**
     * Returns the drawable resource id that Robolectric recorded for the image. This works only
     * for drawables loaded from a resource.
     */
    private static int icon(View root, int id) {
        android.widget.ImageView view = root.findViewById(id);
        return org.robolectric.Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
