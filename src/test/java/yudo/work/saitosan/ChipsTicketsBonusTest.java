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
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import backend.ShopStore;
import backend.StandInBackend;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.ChipListActivity;
import yudo.work.saitosan.fragment.ExchangeItemListFragment;

/** J22 chips and exchange, J23 tickets, J24 bonuses. */
@RunWith(RobolectricTestRunner.class)
public class ChipsTicketsBonusTest {
    private AppDriver app;
    private ShopStore store;
    private StandInBackend.Account me;
    private ShopStore.Holdings mine;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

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
        View view = dialog.getWindow().getDecorView().findViewById(R.id.GetItemAnimationView);
        app.run(600);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 280, 0));
        app.run(300);
    }

    @Test
    public void chipListShowsTheChipsHeldAndExchangesThemForGoods() throws Exception {
        Activity main = start();
        mine.chips.put(1, 12);
        mine.chips.put(2, 1);
        // the own profile's chip row opens the list with the login user's id
        Activity chips = app.start(ChipListActivity.createIntent(main, me.userId), 800);
        ListView list = chips.findViewById(R.id.List_View);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rose", text(row, R.id.Text_Name));
        assertEquals(chips.getString(R.string.chip_count_format, 12), text(row, R.id.Text_Count));
        assertEquals(View.VISIBLE, chips.findViewById(R.id.Button_Exchange).getVisibility());
        clickItem(list, 1);
        app.run(300);
        assertTrue(texts(AppDriver.dialog()).contains("A slice of cake."));
        AppDriver.dialog().dismiss();

        // the goods list: Rose pays for the gift card with 10 chips
        FragmentActivity host = (FragmentActivity) app.start(new Intent(main, BaseActivity.class), 200);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ExchangeItemListFragment()).commitNow();
        app.run(800);
        ListView goods = host.findViewById(android.R.id.list);
        assertEquals("Gift card", text(goods.getAdapter().getView(0, null, goods), R.id.Text_Name));
        clickItem(goods, 0);
        app.run(800);
        Activity costs = app.current();
        assertEquals("yudo.work.saitosan.activity.ExchangeCostListActivity", costs.getClass().getName());
        ListView costList = costs.findViewById(android.R.id.list);
        assertEquals(2, costList.getAdapter().getCount());
        clickItem(costList, 0);
        app.run(300);
        Dialog request = AppDriver.dialog();
        click(request, R.id.Button_Exchange);
        app.run(800);
        assertTrue(texts(request).contains(costs.getString(R.string.exchange_dialog_success)));
        assertEquals(2, store.count(mine.chips, 1));
        click(request, R.id.Button_Ok);
        app.run(800);
        Activity result = app.current();
        assertEquals("yudo.work.saitosan.activity.ExchangeResultActivity", result.getClass().getName());
        ShopStore.Exchange done = mine.exchanges.get(0);
        assertEquals(done.coupon, text(result.getWindow().getDecorView(), R.id.EditText_Coupon));
        assertEquals(4, store.goods.get("1").stock);
    }

    @Test
    public void ticketsAreGotForChipsInTheTicketShopAndUsedInThePointShop() throws Exception {
        Activity main = start();
        mine.chips.put(1, 6);
        mine.tickets.put(2, 1);
        // the own profile's ticket row
        Activity tickets = app.start(yudo.work.saitosan.activity.TicketListActivity.newIntent(main), 800);
        ListView held = tickets.findViewById(R.id.List_View);
        assertEquals(1, held.getAdapter().getCount());
        assertEquals("Friend limit ticket", text(held.getAdapter().getView(0, null, held), R.id.Text_Name));

        tickets.findViewById(R.id.Button_Exchange).performClick();
        app.run(800);
        Activity shop = app.current();
        assertEquals("yudo.work.saitosan.activity.TicketShopActivity", shop.getClass().getName());
        ListView kinds = shop.findViewById(R.id.List_View);
        assertEquals(2, kinds.getAdapter().getCount());
        clickItem(kinds, 0);
        app.run(800);
        Dialog detail = AppDriver.dialog();
        assertTrue(texts(detail).contains("Point 2x ticket"));
        ListView exchanges = detail.getWindow().getDecorView().findViewById(R.id.List_View);
        // 5 roses for one ticket: 6 are held; 2 cakes: none are held
        View rose = exchanges.getAdapter().getView(0, null, exchanges);
        assertTrue(rose.findViewById(R.id.Button_Exchange).isEnabled());
        assertFalse(exchanges.getAdapter().getView(1, null, exchanges).findViewById(R.id.Button_Exchange).isEnabled());
        rose.findViewById(R.id.Button_Exchange).performClick();
        app.run(800);
        assertEquals(1, store.count(mine.tickets, 1));
        assertEquals(1, store.count(mine.chips, 1));
        assertNotNull(AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.GetItemAnimationView));
        AppDriver.dialog().dismiss();
        detail.dismiss();

        // the point shop offers the point-2x ticket; using it puts point 2x in force for an hour
        Activity points = app.start(yudo.work.saitosan.activity.ShopInAppActivity.createIntent(main), 800);
        View panel = points.findViewById(R.id.Layout_TicketPoint2x);
        assertEquals(View.VISIBLE, panel.getVisibility());
        points.findViewById(R.id.Button_TicketPoint2x).performClick();
        app.run(800);
        Dialog use = AppDriver.dialog();
        assertTrue(texts(use).contains("Point 2x ticket"));
        click(use, R.id.Button_Ok);
        app.run(800);
        assertEquals(0, store.count(mine.tickets, 1));
        assertTrue(store.remaining(mine, ShopStore.POINT_2X_ITEM) > 3500);
        assertFalse(points.findViewById(R.id.Button_TicketPoint2x).isEnabled());
        assertEquals(points.getString(R.string.remain_time_in_minute, 60), text(points.getWindow().getDecorView(), R.id.Text_RemainTime));
    }

    @Test
    public void comebackAndLoginBonusesShowAtTheFirstVisitOfTheDay() throws Exception {
        seed();
        mine.lastSeen = System.currentTimeMillis() - 20 * 86400000L;
        Activity main = launchMain(app, true);
        Dialog comeback = AppDriver.dialog();
        assertTrue(texts(comeback).contains(main.getString(R.string.comeback_bonus_count, 3)));
        assertEquals(3, store.count(mine.chips, store.comebackChipId));
        click(comeback, R.id.Button_Ok);
        app.run(800);
        Dialog login = AppDriver.dialog();
        assertTrue(texts(login).toString(), texts(login).contains("10 points"));
        click(login, R.id.Button_LB_OK);
        app.run(300);
        assertFalse(login.isShowing());
        assertEquals(10, me.profile.getInt("point2"));
        // the free points' end shows in the own point list
        Activity points = app.start(BaseActivity.createIntentWithExtras(main, R.layout.activity_my_point_list, "Points", 4), 800);
        ListView rows = points.findViewById(android.R.id.list);
        assertEquals(points.getString(R.string.point_count, 10), text(rows.getAdapter().getView(2, null, rows), R.id.Text_Count));
        String until = new java.text.SimpleDateFormat("y/M/d").format(new java.util.Date(mine.freePointEnd * 1000L));
        assertEquals(points.getString(R.string.point_expire_time, until), text(rows.getAdapter().getView(2, null, rows), R.id.Text_Name));
    }

    @Test
    public void aBonusCodeMessageGivesItsPointsOnce() throws Exception {
        seed();
        store.bonusCodes.put("SPRING", 50);
        RankingShopTest.registeredDevice(false);
        android.os.Bundle message = new android.os.Bundle();
        message.putString("message", "bonus");
        message.putString("code", "SPRING");
        Activity bonus = app.launch(3000, message);
        assertEquals("yudo.work.saitosan.activity.GetBonusActivity", bonus.getClass().getName());
        Dialog got = AppDriver.dialog();
        assertNotNull(got.getWindow().getDecorView().findViewById(R.id.GetItemAnimationView));
        assertEquals(50, me.profile.getInt("point2"));
        touchBonusButton(got);
        assertFalse(got.isShowing());
        assertTrue(bonus.isFinishing());

        // the same message tapped again
        bonus = app.launch(3000, message);
        List<String> shown = texts(AppDriver.dialog());
        assertTrue(shown.toString(), shown.contains(bonus.getString(R.string.error_push_bonus_already_got)));
        assertEquals(50, me.profile.getInt("point2"));
    }
}
