package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yudo.work.saitosan.ProfileTest.ME;
import static yudo.work.saitosan.ProfileTest.account;
import static yudo.work.saitosan.ProfileTest.click;
import static yudo.work.saitosan.ProfileTest.dialogView;
import static yudo.work.saitosan.ProfileTest.pick;
import static yudo.work.saitosan.ProfileTest.signIn;
import static yudo.work.saitosan.ProfileTest.text;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import backend.ProfileMethods;
import backend.StandInBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yudo.work.saitosan.activity.BlockListActivity;
import yudo.work.saitosan.activity.FriendListActivity;
import yudo.work.saitosan.activity.MyFriendListActivity;
import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.activity.ProfilePartnerActivity;
import yudo.work.saitosan.activity.WatchListActivity;

/** J9 friends and J10 the watch and block lists, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FriendListsTest {
    private AppDriver app;
    private Activity main;
    private StandInBackend.Account me;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private void start() throws Exception {
        app = new AppDriver();
        main = signIn(app, "Taro");
        me = app.backend.accounts.get(ME);
        main.getSharedPreferences(main.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", true)
                .putLong("KEY_REGISTER_MEMBER_TUTORIAL", Long.MAX_VALUE).apply();
    }

    private StandInBackend.Account user(int n, String name) throws Exception {
        return account(app, String.format("%032d", n), name);
    }

    private static void befriend(StandInBackend.Account a, StandInBackend.Account b) {
        a.relation("friend").add(b.userId);
        b.relation("friend").add(a.userId);
    }

    /** Opens the own profile and taps one of its rows; returns the screen it opens. */
    private Activity fromProfileRow(int row) throws Exception {
        main.startActivity(ProfileEditActivity.createIntent(main));
        app.run(1200);
        click(app.current().findViewById(R.id.Fragment_Profile), row);
        app.run(1200);
        return app.current();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.List_View);
    }

    private static java.util.List<String> rows(Activity a) {
        return AppDriver.texts(list(a));
    }

    private static void longPress(ListView lv, int position) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
    }

    private static String format(Activity a, int res, Object... args) {
        return String.format(a.getString(res), args);
    }

    @Test
    public void friendListShowsFriendsRequestsAndWaitingUsersAndActsOnThem() throws Exception {
        start();
        StandInBackend.Account aki = user(2, "Aki"), ben = user(3, "Ben"), chie = user(4, "Chie");
        befriend(me, aki);
        me.relation("friend_request").add(ben.userId);
        chie.relation("friend_request").add(me.userId);

        Activity screen = fromProfileRow(R.id.Row_Friend);
        assertTrue(screen instanceof MyFriendListActivity);
        assertTrue(rows(screen).contains("Aki"));
        assertEquals(format(screen, R.string.format_limit, 1, 50), text(screen.getWindow().getDecorView(), R.id.Text_Limit));

        // requests sent: a long press cancels one
        click(screen.getWindow().getDecorView(), R.id.Button_Right);
        app.run(600);
        assertTrue(rows(screen).contains("Ben"));
        longPress(list(screen), 0);
        app.run(300);
        click(dialogView(), R.id.Button_Nega);
        app.run(600);
        assertTrue(me.relation("friend_request").isEmpty());
        assertEquals(0, list(screen).getAdapter().getCount());

        // requests received: a long press opens the request, accepting makes a friend
        click(screen.getWindow().getDecorView(), R.id.Button_Right);
        app.run(600);
        assertTrue(rows(screen).contains("Chie"));
        longPress(list(screen), 0);
        app.run(600);
        assertEquals("Chie", text(dialogView(), R.id.Text_Name));
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(me.relation("friend").contains(chie.userId));
        assertEquals(0, list(screen).getAdapter().getCount());

        // back on the friends tab, loaded again from the start
        click(screen.getWindow().getDecorView(), R.id.Button_Right);
        app.run(600);
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(format(screen, R.string.format_limit, 2, 50), text(screen.getWindow().getDecorView(), R.id.Text_Limit));

        // a long press on a friend removes them
        longPress(list(screen), 0);
        app.run(300);
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertFalse(me.relation("friend").contains(aki.userId));
        assertFalse(aki.relation("friend").contains(me.userId));
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals(format(screen, R.string.format_limit, 1, 50), text(screen.getWindow().getDecorView(), R.id.Text_Limit));
    }

    @Test
    public void watchAndBlockListsShowTheUsersAndRemoveThem() throws Exception {
        start();
        StandInBackend.Account aki = user(2, "Aki"), ben = user(3, "Ben");
        me.relation("watch").add(aki.userId);
        ben.relation("watch").add(me.userId);
        me.relation("block").add(ben.userId);

        Activity watch = fromProfileRow(R.id.Row_Watch);
        assertTrue(watch instanceof WatchListActivity);
        View root = watch.getWindow().getDecorView();
        assertTrue(rows(watch).contains("Aki"));
        assertEquals(format(watch, R.string.watcher_count, 1), text(root, R.id.Text_Watcher));
        assertEquals(format(watch, R.string.format_limit, 1, 50), text(root, R.id.Text_Limit));
        longPress(list(watch), 0);
        app.run(300);
        click(dialogView(), R.id.Button_Posi);
        app.run(600);
        assertTrue(me.relation("watch").isEmpty());
        assertEquals(0, list(watch).getAdapter().getCount());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(watch).getResultCode());
        watch.finish();

        Activity edit = app.current();
        click(edit.findViewById(R.id.Fragment_Profile), R.id.Row_Block);
        app.run(1200);
        Activity block = app.current();
        assertTrue(block instanceof BlockListActivity);
        assertTrue(rows(block).contains("Ben"));
        assertEquals(format(block, R.string.format_limit, 1, 50), text(block.getWindow().getDecorView(), R.id.Text_Limit));
        list(block).performItemClick(list(block).getChildAt(0), 0, 0);
        app.run(300);
        pick(1);
        app.run(600);
        assertTrue(me.relation("block").isEmpty());
        assertEquals(0, list(block).getAdapter().getCount());
    }
}
