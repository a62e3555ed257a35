/*
 * Drives the friend, watch and block list screens, and the friend buttons on another user's
 * profile, under Robolectric. Each test calls start to sign in through ProfileTest's helpers and
 * get the signed-in account's backend record. It then creates more accounts and edits their
 * relation sets on the backend directly, so each screen reads that state when it loads. Screens
 * are moved with clicks and fixed app.run pauses. Results are checked both in the views and in the
 * relation sets afterwards, so a test sees what the server was asked to change. Error cases change
 * a relation after a screen is shown, or swap a backend method for one that fails.
 */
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

import app.model.User;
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

/** Friends and the watch and block lists, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FriendListsTest {
    /**
     * Set by start; null in stop only when a test failed before start.
     */
    private AppDriver app;
    /**
     * The activity left after sign-in. Every screen is started from it, and its string resources
     * give the expected messages.
     */
    private Activity main;
    /**
     * The signed-in account's record. Its relation sets are both arranged before a screen opens
     * and checked after an action.
     */
    private StandInBackend.Account me;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * Must run first in every test, since each helper below uses app, main or me.
     */
    private void start() throws Exception {
        app = new AppDriver();
        main = signIn(app, "Taro");
        me = app.backend.accounts.get(ME);
        // Written before any profile screen opens, so those screens start with these keys already
        // set. The tutorial key gets the largest value a long can hold.
        main.getSharedPreferences(main.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", true)
                .putLong("KEY_REGISTER_MEMBER_TUTORIAL", Long.MAX_VALUE).apply();
    }

    /**
     * Pads n to a 32-digit app id, e.g. 2 gives 31 zeros followed by 2. The numbers 2 and up keep
     * these accounts apart from each other.
     */
    private StandInBackend.Account user(int n, String name) throws Exception {
        return account(app, String.format("%032d", n), name);
    }

    /**
     * A friendship is stored on both accounts. Removal is later checked on both sides as well.
     */
    private static void befriend(StandInBackend.Account a, StandInBackend.Account b) {
        a.relation("friend").add(b.userId);
        b.relation("friend").add(a.userId);
    }

    /** Opens the own profile and taps one of its rows; returns the screen it opens. */
    private Activity fromProfileRow(int row) throws Exception {
        // The pauses give the profile time to load and the tapped row's screen time to open. The
        // result is whatever activity is current, so callers check its type.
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

    /**
     * Calls the listener directly, passing position as both position and id. getChildAt(position)
     * matches that row only while the list shows its first rows, as in these tests.
     */
    private static void longPress(ListView lv, int position) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
    }

    /**
     * Fills a format resource the way the screens do, so expectations use the app's own wording
     * and numbers.
     */
    private static String format(Activity a, int res, Object... args) {
        return String.format(a.getString(res), args);
    }

    @Test
    public void friendListShowsFriendsRequestsAndWaitingUsersAndActsOnThem() throws Exception {
        start();
        // Three accounts give one relation each: a mutual friend, a request the signed-in user
        // sent, and one it received.
        StandInBackend.Account aki = user(2, "Aki"), ben = user(3, "Ben"), chie = user(4, "Chie");
        befriend(me, aki);
        me.relation("friend_request").add(ben.userId);
        chie.relation("friend_request").add(me.userId);

        Activity screen = fromProfileRow(R.id.Row_Friend);
        assertTrue(screen instanceof MyFriendListActivity);
        assertTrue(rows(screen).contains("Aki"));
        // The limit line shows the friend count against a cap of 50.
        assertEquals(format(screen, R.string.format_limit, 1, 50), text(screen.getWindow().getDecorView(), R.id.Text_Limit));

        // requests sent: a long press cancels one
        click(screen.getWindow().getDecorView(), R.id.Button_Right);
        app.run(600);
        assertTrue(rows(screen).contains("Ben"));
        longPress(list(screen), 0);
        app.run(300);
        // The negative button cancels the sent request, emptying both the backend set and the
        // list.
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
        // Accepting the received request adds the sender as a friend and drops the row from the
        // received list.
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(me.relation("friend").contains(chie.userId));
        assertEquals(0, list(screen).getAdapter().getCount());

        // back on the friends tab, loaded again from the start
        click(screen.getWindow().getDecorView(), R.id.Button_Right);
        app.run(600);
        // Two friends now: the original one and the accepted sender, with the limit line updated
        // to match.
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

        // a row's memo button opens the memo; the row opens the friend's profile
        list(screen).getChildAt(0).findViewById(R.id.Image_Memo).performClick();
        app.run(300);
        assertTrue(dialogView().findViewById(R.id.Edit_Memo) != null);
        AppDriver.dialog().dismiss();
        app.run(300);
        // The one remaining row is the accepted sender, whose profile it opens.
        list(screen).performItemClick(list(screen).getChildAt(0), 0, 0);
        app.run(1200);
        assertEquals("Chie", text(app.current().findViewById(R.id.Fragment_Profile), R.id.Text_Name));
    }

    @Test
    public void watchAndBlockListsShowTheUsersAndRemoveThem() throws Exception {
        start();
        StandInBackend.Account aki = user(2, "Aki"), ben = user(3, "Ben");
        // The signed-in user watches one account, is watched by another, and blocks that watcher.
        me.relation("watch").add(aki.userId);
        ben.relation("watch").add(me.userId);
        me.relation("block").add(ben.userId);

        Activity watch = fromProfileRow(R.id.Row_Watch);
        assertTrue(watch instanceof WatchListActivity);
        View root = watch.getWindow().getDecorView();
        assertTrue(rows(watch).contains("Aki"));
        // The watcher line counts who watches the signed-in user, 1 here, not the list's own rows.
        assertEquals(format(watch, R.string.watcher_count, 1), text(root, R.id.Text_Watcher));
        assertEquals(format(watch, R.string.format_limit, 1, 50), text(root, R.id.Text_Limit));
        longPress(list(watch), 0);
        app.run(300);
        // Confirming with the positive button removes the watch; the list and limit line drop to
        // 0.
        click(dialogView(), R.id.Button_Posi);
        app.run(600);
        assertTrue(me.relation("watch").isEmpty());
        assertEquals(0, list(watch).getAdapter().getCount());
        assertEquals(format(watch, R.string.format_limit, 0, 50), text(root, R.id.Text_Limit));
        // Once the list has changed, the screen has set its result to OK.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(watch).getResultCode());
        // Finishing returns to the profile editor, whose block row opens the next screen.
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
        // Tapping a blocked row offers choices; the second one (index 1) removes the block.
        pick(1);
        app.run(600);
        assertTrue(me.relation("block").isEmpty());
        assertEquals(0, list(block).getAdapter().getCount());
    }

    private Activity openPartner(StandInBackend.Account partner) throws Exception {
        // Opens another user's profile straight from their user id, without going through a list.
        main.startActivity(ProfilePartnerActivity.createUserIntent(main, partner.userId));
        app.run(1200);
        assertTrue(app.current() instanceof ProfilePartnerActivity);
        return app.current();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String dialogText() {
        // Joins every text in the dialog with newlines, so contains finds a message in any of
        // them.
        return String.join("\n", AppDriver.texts(dialogView()));
    }

    @Test
    public void partnersFriendListOpensTheirFriendsProfiles() throws Exception {
        start();
        StandInBackend.Account hanako = user(2, "Hanako"), ken = user(3, "Ken");
        // That profile's user is friends with both the signed-in user and a third account, so its
        // count is 2 of 50.
        befriend(hanako, me);
        befriend(hanako, ken);

        Activity profile = openPartner(hanako);
        assertEquals(format(profile, R.string.prof_friend_count, 2, 50),
                text(profile.findViewById(R.id.Fragment_Profile), R.id.Text_Friend));
        click(profile.findViewById(R.id.Fragment_Profile), R.id.Row_Friend);
        app.run(1200);
        Activity friends = app.current();
        assertTrue(friends instanceof FriendListActivity);
        View root = friends.findViewById(R.id.Fragment_Body);
        assertEquals(format(friends, R.string.friend_list_title, "Hanako"), text(root, R.id.Text_Name));
        assertEquals(format(friends, R.string.friend_count, 2, 50), text(root, R.id.Friend_Count));
        // Rows follow the order the friendships were added on that user's set.
        assertEquals(java.util.Arrays.asList("Taro", "Ken"), rows(friends));

        // Row 1 opens the third account's profile, which shows that account's name.
        list(friends).performItemClick(list(friends).getChildAt(1), 1, 1);
        app.run(1200);
        assertTrue(app.current() instanceof ProfilePartnerActivity);
        assertEquals("Ken", text(app.current().findViewById(R.id.Fragment_Profile), R.id.Text_Name));
    }

    @Test
    public void requestReceivedOnAProfileIsAcceptedThenTheFriendRemoved() throws Exception {
        start();
        StandInBackend.Account hanako = user(2, "Hanako"), ken = user(3, "Ken");
        // Both accounts sent requests to the signed-in user; one is accepted and one rejected
        // below.
        hanako.relation("friend_request").add(me.userId);
        ken.relation("friend_request").add(me.userId);

        View root = openPartner(hanako).findViewById(R.id.Fragment_Profile);
        assertTrue(shown(root, R.id.Image_FriendRequestStatus));
        // The request-status image opens the received request.
        click(root, R.id.Image_FriendRequestStatus);
        app.run(600);
        assertEquals("Hanako", text(dialogView(), R.id.Text_Name));
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(me.relation("friend").contains(hanako.userId));
        assertTrue(hanako.relation("friend").contains(me.userId));
        // After accepting, the profile switches to its friend state: the delete button and the
        // friend label show.
        assertTrue(shown(root, R.id.Button_FriendDelete));
        assertTrue(shown(root, R.id.Text_IsFriend));

        // Removing takes a confirmation, then shows a removed notice, and the request button
        // returns.
        click(root, R.id.Button_FriendDelete);
        app.run(300);
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(dialogText().contains(main.getString(R.string.friend_removed_title)));
        assertTrue(me.relation("friend").isEmpty());
        assertTrue(shown(root, R.id.Button_FriendRequest));

        // a rejected request is gone from the sender too
        root = openPartner(ken).findViewById(R.id.Fragment_Profile);
        click(root, R.id.Image_FriendRequestStatus);
        app.run(600);
        // Rejecting removes the request from the sender's own set as well.
        click(dialogView(), R.id.Button_No);
        app.run(600);
        assertTrue(ken.relation("friend_request").isEmpty());
        assertTrue(me.relation("friend").isEmpty());
        assertTrue(shown(root, R.id.Button_FriendRequest));
    }

    @Test
    public void friendActionsOnAChangedRelationShowTheServersReason() throws Exception {
        start();
        StandInBackend.Account hanako = user(2, "Hanako"), ken = user(3, "Ken"), aki = user(4, "Aki");
        ken.relation("friend_request").add(me.userId);

        // made friends elsewhere after the profile was shown
        View root = openPartner(hanako).findViewById(R.id.Fragment_Profile);
        befriend(me, hanako);
        click(root, R.id.Button_FriendRequest);
        app.run(300);
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(dialogText().contains(main.getString(R.string.friend_error_already_friend)));
        click(dialogView(), R.id.Button_Posi);
        app.run(300);

        // no longer friends when the removal is sent
        root = openPartner(hanako).findViewById(R.id.Fragment_Profile);
        // Cleared on both sides, so the removal finds no friendship.
        me.relation("friend").clear();
        hanako.relation("friend").clear();
        click(root, R.id.Button_FriendDelete);
        app.run(300);
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(dialogText().contains(main.getString(R.string.friend_error_already_not_friend)));
        click(dialogView(), R.id.Button_Posi);
        app.run(300);

        // the request was withdrawn before it was accepted
        root = openPartner(ken).findViewById(R.id.Fragment_Profile);
        // The request dialog is opened first, then the request is withdrawn, then accepted. This
        // order makes the accept fail with request-not-found.
        click(root, R.id.Image_FriendRequestStatus);
        app.run(600);
        ken.relation("friend_request").clear();
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(dialogText().contains(main.getString(R.string.friend_error_request_not_found)));
        assertTrue(me.relation("friend").isEmpty());
        click(dialogView(), R.id.Button_Posi);
        app.run(300);

        // a user who blocked me gets no request
        aki.relation("block").add(me.userId);
        root = openPartner(aki).findViewById(R.id.Fragment_Profile);
        click(root, R.id.Button_FriendRequest);
        app.run(300);
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(me.relation("friend_request").isEmpty());
    }

    @Test
    public void listsLoadTheNextPageAtTheirEnd() throws Exception {
        start();
        // 25 accounts, each both watched and befriended, so each list holds more than one page.
        for (int i = 0; i < 25; i++) {
            StandInBackend.Account u = user(10 + i, "User" + i);
            me.relation("watch").add(u.userId);
            befriend(me, u);
        }
        Activity watch = fromProfileRow(R.id.Row_Watch);
        // The first page loads 20 rows.
        assertEquals(20, list(watch).getAdapter().getCount());
        // Selecting the last loaded row (index 19) brings the next page, giving all 25.
        list(watch).setSelection(19);
        app.run(600);
        assertEquals(25, list(watch).getAdapter().getCount());
        assertEquals("User24", name(list(watch), 24));
        watch.finish();

        click(app.current().findViewById(R.id.Fragment_Profile), R.id.Row_Friend);
        app.run(1200);
        Activity friends = app.current();
        assertEquals(20, list(friends).getAdapter().getCount());
        list(friends).setSelection(19);
        app.run(600);
        assertEquals(25, list(friends).getAdapter().getCount());
        assertEquals("User24", name(list(friends), 24));
    }

    private static String name(ListView lv, int position) {
        // Reads the adapter's item rather than a view, so the check also works on rows not laid
        // out.
        return ((User) lv.getAdapter().getItem(position)).name;
    }

    @Test
    public void aListThatFailsToLoadShowsTheNetworkError() throws Exception {
        start();
        // The block list method now fails with SERVER_ERROR, so loading the block screen fails.
        app.backend.methods.put("block_user_list", c -> { throw new StandInBackend.Failure("SERVER_ERROR"); });
        Activity block = fromProfileRow(R.id.Row_Block);
        assertTrue(block instanceof BlockListActivity);
        // The failure shows the common network error, and the list stays empty.
        assertTrue(dialogText().contains(block.getString(R.string.network_error_common_message)));
        assertEquals(0, list(block).getAdapter().getCount());
    }
}
