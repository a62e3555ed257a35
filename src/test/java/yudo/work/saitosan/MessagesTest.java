package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.dialog.ChipResultDialog2;
import app.dialog.GetItemBonusDialog;
import app.dialog.StampDialog;
import app.log.SafeJsonObject;
import app.model.ChatMessage;
import app.util.LocalAppIdStore;
import backend.MessagesMethods;
import backend.StandInBackend;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import yudo.work.saitosan.activity.MessageListActivity;
import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.view.SelectChipItemView;

/** The messages tab, a chat with one user. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The app id users() stores for this device, so the app signs in as the account registered
     * under it, "Taro".
     */
    private static final String MY_APP_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Created afresh by start() in each test and still null if a test fails before that, which
     * stop() checks.
     */
    private AppDriver app;
    private MessagesMethods messages;
    private StandInBackend.Account me;
    private StandInBackend.Account partner;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private StandInBackend.Account account(String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        app.backend.register(call).put("name", name).put("is_register_birthday", true);
        return app.backend.accounts.get(appId);
    }

    /** The stand-in with a chip for 30 points. */
    private void start() throws Exception {
        app = new AppDriver();
        messages = MessagesMethods.of(app.backend);
        messages.items.put(new JSONObject("{\"item_id\":\"601\",\"category_id\":\"6\",\"name\":\"Rose\",\"point\":30,"
                + "\"type\":\"chip\",\"icon\":\"" + app.backend.baseUrl + "rose.png\",\"content\":{\"chip_id\":1}}"));
    }

    /** The stand-in, the registered user, a partner, and this device signed in as the user. */
    private void seed() throws Exception {
        start();
        users();
    }

    private void users() throws Exception {
        me = account(MY_APP_ID, "Taro");
        partner = account("fedcba9876543210fedcba9876543210", "Hanako");
        Context ctx = RuntimeEnvironment.getApplication();
        // The preferences file is named by a string resource, the same one the tabs test later
        // reads KEY_TAB_SELECTED from.
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, MY_APP_ID);
        // Both terms keys are marked as checked before launch; signIn then expects the app to land
        // on MainActivity.
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
    }

    /** A call to the stand-in as the given account's app makes it. */
    private JSONObject call(StandInBackend.Account from, String method, String... params) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.method = method;
        call.params.put("app_id", from.appId);
        // Extra params come as key/value pairs, so they must be even in number. For example,
        // call(partner, "message_push", "user_id", me.userId, "text", "Hi") sends app_id, user_id
        // and text. An odd count would index past the array at params[i + 1].
        for (int i = 0; i < params.length; i += 2) call.params.put(params[i], params[i + 1]);
        return app.backend.answer(call);
    }

    /** Launches the app up to its main screen. */
    private Activity signIn() throws Exception {
        app.launch(0);
        // Polls until MainActivity is in front or 8000 elapses. The assertion below then fails
        // with a plain mismatch instead of hanging.
        app.runUntil(() -> app.current().getClass().getSimpleName().equals("MainActivity"), 8000);
        app.run(300);
        assertEquals("MainActivity", app.current().getClass().getSimpleName());
        return app.current();
    }

    /** Signs in and opens the chat with the partner from the screen's own intent. */
    private Activity openChat() throws Exception {
        Activity main = signIn();
        // The chat is started from the intent MessageListActivity builds for the partner's user
        // id, not by tapping a thread, so the tab list plays no part.
        return app.start(MessageListActivity.createIntent(main, partner.userId, false, true), 1200);
    }

    /** The messages tab of the main screen (a tab answers once the previous switch has settled). */
    private ListView openMessagesTab(Activity main) throws Exception {
        app.runUntil(() -> {
            // Clicks the tab button only while the thread list is absent, so a click that came too
            // early is simply retried on the next poll.
            if (main.findViewById(R.id.List_View_Msg_Thread) == null) main.findViewById(R.id.Button_Tabs_Message).performClick();
            return main.findViewById(R.id.List_View_Msg_Thread) != null;
        }, 5000);
        // The list exists before its rows are loaded. The extra run lets the threads and the ad
        // arrive.
        app.run(800);
        return main.findViewById(R.id.List_View_Msg_Thread);
    }

    private View rowWith(ListView list, String text) throws Exception {
        // Waits until the text appears anywhere in the list, then scans only the laid-out
        // children. A matching row that is scrolled off screen ends in the AssertionError listing
        // every text shown.
        app.runUntil(() -> AppDriver.texts(list).contains(text), 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + AppDriver.texts(list));
    }

    private static void clickItem(Dialog dialog, int position) {
        ListView items = ((AlertDialog) dialog).getListView();
        // The position serves as both child index and id. getChildAt counts visible rows, so this
        // matches the adapter position only while the menu is not scrolled.
        items.performItemClick(items.getChildAt(position), position, position);
    }

    private static void click(Dialog dialog, int id) {
        // The view is looked up in the dialog's own window, not the activity's.
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    private void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.EditText_Message)).setText(text);
        chat.findViewById(R.id.Button_Send).performClick();
        // Gives the send request and the list refresh time to finish before callers assert.
        app.run(800);
    }

    @Test
    public void messagesTabListsThreadsOpensTheChatAndDeletesAThread() throws Exception {
        seed();
        // Pushed before sign-in so the thread already exists when the messages tab first loads.
        call(partner, "message_push", "user_id", me.userId, "text", "Hello from Hanako");
        Activity main = signIn();
        ListView threads = openMessagesTab(main);
        // the in-feed ad comes first, from the ad stand-in
        assertEquals(List.of("AD"), AppDriver.texts(threads.getChildAt(0)));
        View row = rowWith(threads, "Hanako");
        // the thread's row opens the chat with its partner, showing the history
        threads.performItemClick(row, threads.indexOfChild(row), 0);
        app.run(1000);
        Activity chat = app.current();
        assertEquals("MessageListActivity", chat.getClass().getSimpleName());
        assertTrue(AppDriver.texts(chat.findViewById(R.id.List_View)).contains("Hello from Hanako"));
        // Closing the chat returns to the main screen, whose thread list is reused for the menu
        // below.
        chat.finish();
        app.run(300);

        // the row's menu: profile, favorite, report, block, delete, cancel
        rowWith(threads, "Hanako").findViewById(R.id.Image_Menu).performClick();
        clickItem(AppDriver.dialog(), 4);
        app.run(300);
        // Deleting asks for confirmation, and the dialog's positive button accepts it.
        click(AppDriver.dialog(), R.id.Button_Posi);
        app.run(800);
        assertEquals(main.getString(R.string.message_delete_success), ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.texts(threads).contains("Hanako"));
        assertTrue(call(me, "message_thread_list").getJSONObject("data").getJSONArray("list").length() == 0);
    }

    @Test
    public void theOperatorsThreadOffersOnlyProfileAndDelete() throws Exception {
        start();
        // the service's own account, user id 1, which registration never hands out
        app.backend.lastUserId = 0;
        // With lastUserId reset to 0, this registration is handed user id "1". It must come before
        // users() so the other two accounts take the ids after it.
        StandInBackend.Account operator = account("00000000000000000000000000000001", "Saito");
        users();
        assertEquals("1", operator.userId);
        call(operator, "message_push", "user_id", me.userId, "text", "Welcome");
        Activity main = signIn();
        ListView threads = openMessagesTab(main);
        rowWith(threads, "Saito").findViewById(R.id.Image_Menu).performClick();
        Dialog menu = AppDriver.dialog();
        // Three entries: profile, delete and cancel, so delete sits at position 1 below.
        assertEquals(3, ((AlertDialog) menu).getListView().getCount());
        clickItem(menu, 1);
        app.run(300);
        click(AppDriver.dialog(), R.id.Button_Posi);
        app.run(800);
        assertFalse(AppDriver.texts(threads).contains("Saito"));
    }

    @Test
    public void chatSendsTextThatTheNextListShows() throws Exception {
        seed();
        Activity chat = openChat();
        send(chat, "  Hi Hanako  ");
        assertEquals("Hi Hanako", messages.messages.get(0).text);
        assertTrue(AppDriver.texts(chat.findViewById(R.id.List_View)).contains("Hi Hanako"));
        assertEquals("", ((EditText) chat.findViewById(R.id.EditText_Message)).getText().toString());
        // the partner's answer comes with the next list
        call(partner, "message_push", "user_id", me.userId, "text", "Hi Taro");
        // Reloads at once rather than waiting for any refresh the screen would start itself.
        MessageListActivity.getListFragment((MessageListActivity) chat).loadLatestMessages();
        app.run(800);
        List<String> shown = AppDriver.texts(chat.findViewById(R.id.List_View));
        // The earlier sent message must come before the partner's later reply in the shown texts.
        assertTrue(shown.toString(), shown.indexOf("Hi Hanako") < shown.indexOf("Hi Taro"));
    }

    @Test
    public void aMessageWithoutATimeIsKeptAndEachLinkIsMadeOnce() throws Exception {
        // Built straight from JSON with no creation time, so createdAt stays null instead of the
        // message being dropped.
        ChatMessage message = new ChatMessage(RuntimeEnvironment.getApplication(), SafeJsonObject.fromJsonObject(
                new JSONObject().put("text", "http://a.example/x http://a.example/x/y http://a.example/x")));
        assertNull(message.createdAt);
        // Each URL is linked where it stands, repeats included, and the shorter URL does not
        // swallow the longer one that starts with it.
        assertEquals("<a href=\"http://a.example/x\">http://a.example/x</a> <a href=\"http://a.example/x/y\">http://a.example/x/y</a>"
                + " <a href=\"http://a.example/x\">http://a.example/x</a>", message.getHtml());
        message = new ChatMessage(RuntimeEnvironment.getApplication(), SafeJsonObject.fromJsonObject(
                new JSONObject().put("text", "3110-12 http://a.example/3110 3110-12")));
        // A hyphenated digit group becomes a saitotel: link with the hyphen removed (3110-12 to
        // 311012). The same digits inside a URL stay part of the URL's link.
        assertEquals("<a href=\"saitotel:311012\">3110-12</a> <a href=\"http://a.example/3110\">http://a.example/3110</a>"
                + " <a href=\"saitotel:311012\">3110-12</a>", message.getHtml());
    }

    @Test
    public void emptyAndOverlongTextsAreNotSent() throws Exception {
        seed();
        Activity chat = openChat();
        // Plain and ideographic (U+3000) spaces both count as blank, so this text is refused with
        // the send-nothing toast.
        send(chat, " \u3000 ");
        assertEquals(chat.getString(R.string.message_send_nothing), ShadowToast.getTextOfLatestToast());
        // 201 characters is one over the limit and is refused as too long.
        send(chat, "x".repeat(201));
        assertEquals(chat.getString(R.string.message_send_too_long), ShadowToast.getTextOfLatestToast());
        assertTrue(messages.messages.isEmpty());
        // 200 characters after the spaces are stripped go out
        send(chat, "\u3000" + "y".repeat(200) + " ");
        assertEquals("y".repeat(200), messages.messages.get(0).text);
    }

    @Test
    public void chipsGoWithAMessageAndArePaidFromPoints() throws Exception {
        seed();
        me.profile.put("point", 100);
        Activity chat = openChat();
        chat.findViewById(R.id.Button_ChipMenu).performClick();
        SelectChipItemView chips = chat.findViewById(R.id.Select_Chip_View);
        assertEquals(View.VISIBLE, chips.getVisibility());
        // The catalogue holds only the rose, so it is the first child of the chip row.
        View rose = ((ViewGroup) chips.findViewById(R.id.Layout_Chips_Root)).getChildAt(0);
        rose.performClick();
        app.run(100);
        rose.performClick();
        app.run(100);
        // Each click on the rose adds one chip, so two clicks show a count of 2.
        assertEquals("2", ((TextView) chat.findViewById(R.id.Text_ChipCount)).getText().toString());
        send(chat, "For you");
        Dialog confirm = AppDriver.dialog();
        // The confirm dialog shows the total: 2 roses at 30 points is 60.
        assertTrue(AppDriver.texts(confirm.getWindow().getDecorView()).contains("60"));
        click(confirm, R.id.Button_Send);
        app.run(1000);
        assertEquals(40, me.profile.getInt("point"));
        // The stored message maps chip id "1" to the count 2.
        assertEquals(Integer.valueOf(2), messages.messages.get(0).chips.get("1"));
        View mine = rowWith(chat.findViewById(R.id.List_View), "For you");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ChipsNumberView).getVisibility());
        assertTrue(AppDriver.texts(mine.findViewById(R.id.ChipsNumberView)).contains("2"));
    }

    @Test
    public void chipsThatCostMoreThanThePointsOfferPointsInstead() throws Exception {
        seed();
        me.profile.put("point", 50);
        Activity chat = openChat();
        chat.findViewById(R.id.Button_ChipMenu).performClick();
        View rose = ((ViewGroup) chat.findViewById(R.id.Layout_Chips_Root)).getChildAt(0);
        rose.performClick();
        app.run(100);
        rose.performClick();
        app.run(100);
        send(chat, "For you");
        View confirm = AppDriver.dialog().getWindow().getDecorView();
        // 50 points cannot cover 60. The dialog hides Send, offers Buy Point instead and shows the
        // shortfall, 60 - 50 = 10.
        assertEquals(View.GONE, confirm.findViewById(R.id.Button_Send).getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.Button_BuyPoint).getVisibility());
        assertEquals("10", ((TextView) confirm.findViewById(R.id.Text_NotEnoughtPoint)).getText().toString());
        assertTrue(messages.messages.isEmpty());
    }

    @Test
    public void receivedChipsAreTakenOnce() throws Exception {
        seed();
        partner.profile.put("point", 100);
        // The partner sends two of chip 1 along with the text.
        call(partner, "message_push", "user_id", me.userId, "text", "Two roses", "chip_data", "{\"1\":2}");
        Activity chat = openChat();
        View row = rowWith(chat.findViewById(R.id.List_View), "Two roses");
        row.findViewById(R.id.Button_Present).performClick();
        app.run(800);
        ChipResultDialog2 result = null;
        // The result dialog is a support fragment, so it is found among the chat's fragments
        // rather than as a plain dialog.
        for (Fragment f : ((FragmentActivity) chat).getSupportFragmentManager().getFragments()) {
            if (f instanceof ChipResultDialog2) result = (ChipResultDialog2) f;
        }
        assertNotNull("chip result", result);
        assertTrue(AppDriver.texts(result.getView().findViewById(R.id.ListView_Chips)).contains("2"));
        assertTrue(messages.messages.get(0).chipsReceived);
        // Taking the two chips raises my chip_score by 2 and marks the message's chips as
        // received.
        assertEquals(2, me.profile.getInt("chip_score"));
        // thanking puts the thanks into the input
        result.getView().findViewById(R.id.Button_Send).performClick();
        app.run(300);
        assertEquals(chat.getString(R.string.message_received_chips_thanks),
                ((EditText) chat.findViewById(R.id.EditText_Message)).getText().toString());
        // Once the chips are taken, the row's present button is hidden.
        assertEquals(View.GONE, rowWith(chat.findViewById(R.id.List_View), "Two roses").findViewById(R.id.Button_Present).getVisibility());
        // another device took them already: the stand-in says so
        call(partner, "message_push", "user_id", me.userId, "text", "One more", "chip_data", "{\"1\":1}");
        MessageListActivity.getListFragment((MessageListActivity) chat).loadLatestMessages();
        app.run(800);
        call(me, "message_chip_receive", "message_id", "2");
        rowWith(chat.findViewById(R.id.List_View), "One more").findViewById(R.id.Button_Present).performClick();
        app.run(800);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(chat.getString(R.string.message_present_already_get)));
    }

    @Test
    public void myMessageShowsWhetherThePartnerHasReadIt() throws Exception {
        seed();
        Activity chat = openChat();
        send(chat, "Are you there?");
        View mine = rowWith(chat.findViewById(R.id.List_View), "Are you there?");
        // The partner has not fetched the chat yet, so my message shows the unread label.
        assertTrue(AppDriver.texts(mine).contains(chat.getString(R.string.message_unread)));
        call(partner, "message_list", "user_id", me.userId);
        MessageListActivity.getListFragment((MessageListActivity) chat).loadLatestMessages();
        app.run(800);
        mine = rowWith(chat.findViewById(R.id.List_View), "Are you there?");
        assertTrue(AppDriver.texts(mine).contains(chat.getString(R.string.message_already_read)));
    }

    @Test
    public void aPartnerWhoBlockedMeCannotBeSentTo() throws Exception {
        seed();
        // The block list sits on the partner's account, so only my sending to them is affected.
        partner.relation("block").add(me.userId);
        Activity chat = openChat();
        send(chat, "Hello?");
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(chat.getString(R.string.message_error_blocked)));
        assertTrue(messages.messages.isEmpty());
    }

    @Test
    public void aThreadNotOpenedHidesTheTextAndItsChips() throws Exception {
        seed();
        partner.profile.put("point", 100);
        call(partner, "message_push", "user_id", me.userId, "text", "Secret", "chip_data", "{\"1\":1}");
        messages.threads.get(0).closedFor.add(me.userId);
        Activity chat = openChat();
        ListView list = chat.findViewById(R.id.List_View);
        // A closed message shows the use-points-to-read text in place of its own.
        View row = rowWith(list, chat.getString(R.string.message_use_point_to_read));
        assertFalse(AppDriver.texts(list).contains("Secret"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.Button_TempOpen).getVisibility());
        row.findViewById(R.id.Button_Present).performClick();
        app.run(300);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(chat.getString(R.string.message_get_present_fail_open_first_message)));
        // Chips on a closed message cannot be taken: the present fails with the open-first message
        // and the flag stays false.
        assertFalse(messages.messages.get(0).chipsReceived);
    }

    @Test
    public void theChatMenuOpensThePartnersProfile() throws Exception {
        seed();
        Activity chat = openChat();
        // the header's button: the partner's profile, block, report
        chat.findViewById(R.id.Button_Profile).performClick();
        // Position 0 of the header menu is the partner's profile.
        clickItem(AppDriver.dialog(), 0);
        app.run(500);
        assertEquals("ProfilePartnerActivity", app.current().getClass().getSimpleName());
        // The profile screen receives the partner's user id under KEY_USER_ID.
        assertEquals(partner.userId, app.current().getIntent().getStringExtra("KEY_USER_ID"));
    }

    @Test
    public void tabsShowFriendsAndFavouritesAndTheChoiceIsKept() throws Exception {
        seed();
        StandInBackend.Account friend = account("00000000000000000000000000000003", "Jiro");
        // Only my friend relation holds Jiro, so his thread counts as a friend's and Hanako's does
        // not.
        me.relation("friend").add(friend.userId);
        call(partner, "message_push", "user_id", me.userId, "text", "From Hanako");
        call(friend, "message_push", "user_id", me.userId, "text", "From Jiro");
        Activity main = signIn();
        ListView threads = openMessagesTab(main);
        assertTrue(AppDriver.texts(threads).containsAll(List.of("Hanako", "Jiro")));
        // Hanako's thread becomes a favourite from its menu
        rowWith(threads, "Hanako").findViewById(R.id.Image_Menu).performClick();
        // Position 1 of the thread menu marks the thread as a favourite.
        clickItem(AppDriver.dialog(), 1);
        app.run(800);
        // The first step right goes to the friends tab, which lists Jiro only.
        main.findViewById(R.id.Button_Right).performClick();
        app.run(800);
        assertTrue(AppDriver.texts(threads).contains("Jiro"));
        assertFalse(AppDriver.texts(threads).contains("Hanako"));
        // The next step goes to favourites, which lists Hanako only. That choice is saved as tab
        // index 2.
        main.findViewById(R.id.Button_Right).performClick();
        app.run(800);
        assertTrue(AppDriver.texts(threads).contains("Hanako"));
        assertFalse(AppDriver.texts(threads).contains("Jiro"));
        assertEquals(2, main.getSharedPreferences(main.getString(R.string.preferences), Context.MODE_PRIVATE)
                .getInt("KEY_TAB_SELECTED", -1));
        // right of the last tab is the first again
        main.findViewById(R.id.Button_Right).performClick();
        app.run(800);
        assertTrue(AppDriver.texts(threads).containsAll(List.of("Hanako", "Jiro")));
    }

    /** The own profile's gacha button shows the stamp card. */
    private StampDialog openStamps(Activity main) throws Exception {
        // Opened from the main screen rather than from a tab. The stamp card is a fragment on the
        // profile screen, found by type, and the result is null if none was added.
        main.startActivity(ProfileEditActivity.createIntent(main));
        app.run(1500);
        FragmentActivity profile = (FragmentActivity) app.current();
        assertTrue(profile instanceof ProfileEditActivity);
        profile.findViewById(R.id.Image_Gacha).performClick();
        app.run(800);
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (f instanceof StampDialog) return (StampDialog) f;
        }
        return null;
    }

    @Test
    public void aFullStampCardBecomesAPresent() throws Exception {
        seed();
        // 23 stamps make two full cards of ten, so the present count shows 2.
        me.profile.put("gacha_count", 23);
        StampDialog card = openStamps(signIn());
        View view = card.getView();
        assertEquals("2", ((TextView) view.findViewById(R.id.Text_Present_Count)).getText().toString());
        assertTrue(view.findViewById(R.id.Button_Get_Present).isEnabled());
        view.findViewById(R.id.Button_Get_Present).performClick();
        app.run(800);
        // Taking one present uses ten stamps, 23 - 10 = 13, and adds 100 to point2.
        assertEquals(13, me.profile.getInt("gacha_count"));
        assertEquals(100, me.profile.getInt("point2"));
        // the profile closes the card and shows what it gave
        assertFalse(card.isAdded());
        boolean shown = false;
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // The profile screen, not the closed card, shows the bonus dialog carrying the "100
            // points" message.
            shown |= f instanceof GetItemBonusDialog && "100 points".equals(f.getArguments().getString("KEY_MESSAGE"));
        }
        assertTrue("present shown", shown);
    }

    @Test
    public void theStampCardLightsTheRestAndFailsClosed() throws Exception {
        seed();
        // Seven stamps fill no card, so the present count is 0 and the button is disabled.
        me.profile.put("gacha_count", 7);
        StampDialog card = openStamps(signIn());
        View view = card.getView();
        // fewer than ten: no present, seven of ten bars on
        assertEquals("0", ((TextView) view.findViewById(R.id.Text_Present_Count)).getText().toString());
        assertFalse(view.findViewById(R.id.Button_Get_Present).isEnabled());
        // Bars 0 to 6 are lit, so Icon_6 uses bar_on and Icon_7 bar_off, marking the edge at
        // seven.
        assertEquals(R.drawable.bar_on, shadowOf(((ImageView) view.findViewById(R.id.Image_LB_Icon_6)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bar_off, shadowOf(((ImageView) view.findViewById(R.id.Image_LB_Icon_7)).getDrawable()).getCreatedFromResId());
        card.closeDialog();
        app.run(200);
        // a card that cannot be loaded closes and says so
        app.backend.methods.remove("get_stamps");
        app.current().findViewById(R.id.Image_Gacha).performClick();
        app.run(800);
        // A failed load leaves no stamp card open, and the common network error dialog is shown
        // instead.
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof StampDialog);
        }
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(app.current().getString(R.string.network_error_common_message)));
    }
}
