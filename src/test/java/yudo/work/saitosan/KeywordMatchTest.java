package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.log.AndroidUtils;
import app.util.LocalAppIdStore;
import backend.KeywordSockets;
import backend.StandInBackend;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.KeywordMatchActivity;
import yudo.work.saitosan.activity.KeywordRoomActivity;
import yudo.work.saitosan.activity.MainActivity;

/**
 * Keyword matching from the main screen's talk tab, the keyword setting from its keyword
 * button and the keyword room from the matching screen, against the stand-in matching server.
 */
@RunWith(RobolectricTestRunner.class)
public class KeywordMatchTest {
    /**
     * App id stored on the device in toTalkTab, so the launched app runs as the account named
     * "Taro".
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Account "Hanako", who waits at the matching server through the other socket or a room
     * socket.
     */
    private static final String OTHER_APP_ID = "fedcba9876543210fedcba9876543210";
    /**
     * Created afresh in toTalkTab; it stays null if a test fails before that, which stop checks.
     */
    private AppDriver app;
    /**
     * Account "Jiro", used as an extra user in the keyword room.
     */
    private static final String THIRD_APP_ID = "00112233445566778899aabbccddeeff";
    /**
     * Hanako's matching client, set by otherWaitsOn and disconnected in stop.
     */
    private Socket other;
    /**
     * Every room user's socket, so stop can disconnect each one.
     */
    private final List<Socket> roomUsers = new CopyOnWriteArrayList<>();
    /** Events the second user's client received: "name payload". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Runs after every test. Client sockets go first, then the app, then the keyword servers tied
     * to this test's backend.
     */
    @After
    public void stop() {
        if (other != null) other.disconnect();
        for (Socket s : roomUsers) s.disconnect();
        if (app != null) {
            app.stop();
            KeywordSockets.stop(app.backend);
        }
    }

    /**
     * Registers appId through the backend's register call, then puts the name and
     * is_register_birthday true on the JSONObject it returns, and returns that object.
     */
    private JSONObject account(String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        return app.backend.register(call).put("name", name).put("is_register_birthday", true);
    }

    /** The registered user on the main screen's talk tab, a second user "Hanako" in the backend. */
    private MainActivity toTalkTab(boolean tutorialSeen) throws Exception {
        // A new driver per test, so accounts and backend state never carry over between tests.
        app = new AppDriver();
        account(APP_ID, "Taro");
        account(OTHER_APP_ID, "Hanako");
        account(THIRD_APP_ID, "Jiro");
        // Stores APP_ID as the device's app id, so the launch picks up the Taro account.
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        // Marks both terms prompts as checked and the MVP result as shown for the previous month,
        // so none of them is shown before the main screen. The tutorial flag is the parameter:
        // false makes the tutorial dialog appear on the first tap of the call button.
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth())
                .putBoolean("KEY_KEYWORD_MATCH_TUTORIAL", tutorialSeen).apply();
        app.launch(0);
        // Waits up to 8 s for the main activity with its body fragment attached. It then runs
        // threads and idles the main looper so posted work settles before the tab click.
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        app.current().findViewById(R.id.Button_Tabs_Talk).performClick();
        app.run(400);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // Closes any dialog left open after the tab switch, so later clicks reach the screen
        // itself.
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();
        return (MainActivity) app.current();
    }

    /**
     * The fragment in the current activity's body container; null until the main screen has
     * attached it.
     */
    private Fragment body() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    /** The second user waits on a keyword at the matching server and answers as the test says. */
    private void otherWaitsOn(String keyword) throws Exception {
        IO.Options opts = new IO.Options();
        opts.reconnection = false;
        // The query names the user, the keyword to wait on and my_autocall=0. Reconnection is off,
        // so a lost server leaves the socket disconnected instead of retrying.
        opts.query = "app_id=" + OTHER_APP_ID + "&keyword=" + keyword + "&my_autocall=0";
        other = IO.socket(KeywordSockets.of(app.backend).matchUrl, opts);
        // Each event is recorded as "event firstArg", for example "user_found" followed by the
        // JSON payload. The assertions compare against exactly that form.
        for (String event : new String[] {"user_found", "user_accept", "user_match", "user_reject"}) {
            other.on(event, args -> heard.add(event + " " + args[0]));
        }
        other.connect();
        // Polls every 20 ms for up to 3 s; the assertion fails the test if the connection never
        // comes up.
        long end = System.currentTimeMillis() + 3000;
        while (!other.connected() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("second user connected", other.connected());
    }

    /** A user who waits in the keyword room on a keyword; the events it hears go to heard. */
    private Socket roomUser(String appId, String keyword) throws Exception {
        IO.Options opts = new IO.Options();
        opts.reconnection = false;
        // Unlike otherWaitsOn, this query carries no my_autocall, and the listeners are the room's
        // events.
        opts.query = "app_id=" + appId + "&keyword=" + keyword;
        Socket s = IO.socket(KeywordSockets.of(app.backend).matchUrl, opts);
        for (String event : new String[] {"list", "enter", "leave", "match"}) {
            s.on(event, args -> heard.add(event + " " + args[0]));
        }
        s.connect();
        roomUsers.add(s);
        // Waits up to 8 s for the first "list" event after joining. The shared heard list is then
        // cleared, so later checks only see events from after this join, including those of
        // earlier sockets.
        long end = System.currentTimeMillis() + 8000;
        while (!heard("list") && System.currentTimeMillis() < end) Thread.sleep(20);
        heard.clear();
        return s;
    }

    /**
     * The room of "cats" from the keyword match screen's room button, the server giving the room's
     * time; without camera once a search without camera is started and stopped there.
     */
    private KeywordRoomActivity openRoom(MainActivity main, boolean camera, int time) throws Exception {
        // Set on the server before the room is opened, so the room receives this remaining time.
        KeywordSockets.of(app.backend).roomTime = time;
        main.findViewById(R.id.Button_Call).performClick();
        app.runUntil(() -> app.current() instanceof KeywordMatchActivity, 3000);
        app.run(800);
        Activity screen = app.current();
        ((EditText) screen.findViewById(R.id.EditText_Keyword)).setText("cats");
        // Two clicks start and then stop a search without camera. Only the camera choice is left
        // in effect when the room button is pressed.
        if (!camera) {
            screen.findViewById(R.id.Button_Search_Disable_Camera).performClick();
            screen.findViewById(R.id.Button_Search_Disable_Camera).performClick();
        }
        screen.findViewById(R.id.Button_Room).performClick();
        app.runUntil(() -> app.current() instanceof KeywordRoomActivity, 3000);
        // Stops the driver following further activity starts once the room is current, so the call
        // screen the room asks for can be peeked at by the tests.
        app.followStarts = false;
        return (KeywordRoomActivity) app.current();
    }

    /** The keyword setting, from the talk tab's keyword button. */
    private FragmentActivity openSetting(MainActivity main) throws Exception {
        main.findViewById(R.id.Button_KeywordSetting).performClick();
        // Waits until the current screen has the recommended-keyword text, which marks the setting
        // as open.
        app.runUntil(() -> app.current().findViewById(R.id.Text_RecommendKeyword) != null, 3000);
        return (FragmentActivity) app.current();
    }

    private static ListView roomList(Activity room) {
        return room.findViewById(R.id.List_View);
    }

    /** Lets the app's clock and threads go on until the condition holds . */
    private void pump(java.util.function.BooleanSupplier done, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        // Unlike app.runUntil, this sleeps real time so socket threads progress, and advances the
        // paused main looper by 20 ms each round. With a condition that is always false it is a
        // fixed wait: pump(() -> false, 800) runs about 40 rounds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * True if any recorded event starts with the prefix, so "user_found" matches that event
     * whatever its payload.
     */
    private boolean heard(String prefix) {
        for (String h : heard) if (h.startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void twoUsersOnOneKeywordAcceptEachOtherAndTheCallStarts() throws Exception {
        // Tutorial marked as seen, so the call button goes straight to the matching screen.
        MainActivity main = toTalkTab(true);
        main.findViewById(R.id.Button_Call).performClick();
        app.runUntil(() -> app.current() instanceof KeywordMatchActivity, 3000);
        app.run(800);
        KeywordMatchActivity screen = (KeywordMatchActivity) app.current();
        // User ids as the backend holds them, to compare with server payloads and intent extras.
        String myId = app.backend.accounts.get(APP_ID).userId;
        String otherId = app.backend.accounts.get(OTHER_APP_ID).userId;

        // Hanako waits on "cats" before the search, so the server can pair her with Taro once his
        // connection starts.
        otherWaitsOn("cats");
        ((EditText) screen.findViewById(R.id.EditText_Keyword)).setText("cats");
        screen.findViewById(R.id.Button_Search).performClick();
        // the searching button's shake repeats itself; its frames would keep the test's looper busy
        screen.findViewById(R.id.Button_Search).clearAnimation();
        String status = ((TextView) screen.findViewById(R.id.Text_Status)).getText().toString();
        assertTrue(status, status.contains("cats"));
        // the connection starts 2 s after the search
        pump(() -> heard("user_found"), 5000);
        // Hanako must hear user_found carrying Taro's user id, in exactly this JSON form.
        assertTrue(heard.toString(), heard.contains("user_found {\"user_id\":\"" + myId + "\"}"));
        // Gives the app time to fetch Hanako's profile and show the partner confirmation.
        pump(() -> false, 800);
        View confirm = screen.findViewById(R.id.View_PartnerConfirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Hanako", ((TextView) confirm.findViewById(R.id.Text_UserName)).getText().toString());
        // Starting the search saves the keyword as the matching keyword.
        assertEquals("cats", prefs().getString("KEY_MATCHING_KEYWORD", null));

        // Taro accepts first; the clearAnimation afterwards stops the button's repeating
        // animation, as with the search button.
        confirm.findViewById(R.id.Button_Accept).performClick();
        confirm.findViewById(R.id.Button_Accept).clearAnimation();
        pump(() -> heard("user_accept"), 3000);
        assertTrue(heard.toString(), heard.contains("user_accept {\"user_id\":\"" + myId + "\",\"on\":true}"));
        // Hanako's acceptance makes it mutual, after which the server sends user_match.
        other.emit("accept", new JSONObject().put("on", true));
        pump(() -> heard("user_match"), 3000);
        // The last event must be user_match naming Taro; its payload also holds the token checked
        // against the intent.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith("user_match {\"user_id\":\"" + myId + "\""));
        // the call screen is asked for 300 ms after the match, with the matched user and the token both got
        pump(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 3000);
        android.content.Intent call = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals("yudo.work.saitosan.activity.CallMatchingActivity", call.getComponent().getClassName());
        // The backend keeps the id as a string, while the intent carries it as an int.
        assertEquals(Integer.parseInt(otherId), call.getIntExtra("user_id", 0));
        assertTrue(heard.get(heard.size() - 1).contains(call.getStringExtra("token")));
        // Defaults to false, so this only passes if the intent really asks for the camera.
        assertTrue(call.getBooleanExtra("enable_camera", false));
    }

    @Test
    public void theTutorialShowsOnTheFirstVisitUntilConfirmed() throws Exception {
        // Tutorial not yet seen, so the call button opens the tutorial dialog instead of the
        // matching screen.
        MainActivity main = toTalkTab(false);
        main.findViewById(R.id.Button_Call).performClick();
        app.runUntil(() -> AppDriver.dialog() != null, 3000);
        AppDriver.dialog().findViewById(R.id.Button_Confirm).performClick();
        app.run(300);
        // Confirming stores the flag as true and closes the dialog.
        assertTrue(prefs().getBoolean("KEY_KEYWORD_MATCH_TUTORIAL", false));
        assertEquals(null, AppDriver.dialog());
    }

    @Test
    public void theSettingRecommendsKeywordsEnteredForMatchingAndSavesTheChosenOne() throws Exception {
        MainActivity main = toTalkTab(true);
        // Hanako waiting on "dogs" gives the server a keyword to recommend; the pause lets her
        // join take effect.
        otherWaitsOn("dogs");
        pump(() -> false, 600);
        FragmentActivity host = openSetting(main);
        TextView recommended = host.findViewById(R.id.Text_RecommendKeyword);
        app.runUntil(() -> "dogs".equals(recommended.getText().toString()), 8000);
        assertEquals("dogs", recommended.getText().toString());

        // Tapping the balloon copies the recommended keyword into the input.
        host.findViewById(R.id.Image_Balloon).performClick();
        EditText keyword = host.findViewById(R.id.EditText_Keyword);
        assertEquals("dogs", keyword.getText().toString());
        // The done action saves the keyword and finishes the setting screen.
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("dogs", prefs().getString("KEY_MATCHING_KEYWORD", null));
        assertTrue(host.isFinishing());
    }

    @Test
    public void theKeywordRoomListsItsUsersAndATapMatchesWithOne() throws Exception {
        MainActivity main = toTalkTab(true);
        String otherId = app.backend.accounts.get(OTHER_APP_ID).userId;
        // Hanako joins "cats" before Taro opens the room, so she is listed from the start.
        roomUser(OTHER_APP_ID, "cats");
        KeywordRoomActivity room = openRoom(main, true, 30);
        ListView list = roomList(room);
        app.runUntil(() -> list.getAdapter().getCount() == 1, 8000);
        assertEquals("Hanako", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Text_Name)).getText().toString());

        // a user entering is listed, and one leaving is taken off
        Socket third = roomUser(THIRD_APP_ID, "cats");
        app.runUntil(() -> list.getAdapter().getCount() == 2, 8000);
        // Jiro, entering second, is shown as the second row.
        assertEquals("Jiro", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.Text_Name)).getText().toString());
        third.disconnect();
        app.runUntil(() -> list.getAdapter().getCount() == 1, 8000);
        assertEquals(1, list.getAdapter().getCount());

        // Tapping Hanako's row asks the server to match Taro with her.
        AppDriver.tapRow(list, 0);
        app.runUntil(() -> shadowOf(room).peekNextStartedActivityForResult() != null, 8000);
        Intent call = shadowOf(room).peekNextStartedActivityForResult().intent;
        assertEquals("yudo.work.saitosan.activity.CallMatchingActivity", call.getComponent().getClassName());
        assertEquals(Integer.parseInt(otherId), call.getIntExtra("user_id", 0));
        // The room's last event, the match, carries the same token the call intent gets.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).contains(call.getStringExtra("token")));
        assertTrue(call.getBooleanExtra("enable_camera", false));

        // the call's end closes the room with the call's result
        shadowOf(room).receiveResult(call, Activity.RESULT_OK, null);
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
    }

    // Rules and error paths

    @Test
    public void aPartnerWhoRejectsEndsTheSearchWithTheDenyDialog() throws Exception {
        MainActivity main = toTalkTab(true);
        main.findViewById(R.id.Button_Call).performClick();
        app.runUntil(() -> app.current() instanceof KeywordMatchActivity, 3000);
        app.run(800);
        KeywordMatchActivity screen = (KeywordMatchActivity) app.current();
        otherWaitsOn("cats");
        ((EditText) screen.findViewById(R.id.EditText_Keyword)).setText("cats");
        screen.findViewById(R.id.Button_Search).performClick();
        screen.findViewById(R.id.Button_Search).clearAnimation();
        pump(() -> heard("user_found"), 5000);
        pump(() -> false, 800);
        // Hanako rejects after being found, so the search ends without a match.
        other.emit("reject", "{}");
        pump(() -> AppDriver.dialog() != null, 5000);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.matching_user_deny)));
        // The search button is no longer selected, which shows the search has stopped.
        assertEquals(false, screen.findViewById(R.id.Button_Search).isSelected());
    }

    @Test
    public void theSettingWithoutRecommendationsKeepsTheInputAndSavesItTrimmed() throws Exception {
        MainActivity main = toTalkTab(true);
        FragmentActivity host = openSetting(main);
        // Nobody waits on any keyword, so after the wait the recommendation is still empty.
        app.run(1500);
        assertEquals("", ((TextView) host.findViewById(R.id.Text_RecommendKeyword)).getText().toString());
        EditText keyword = host.findViewById(R.id.EditText_Keyword);
        keyword.setText("  birds  ");
        host.findViewById(R.id.Image_Balloon).performClick();
        // With nothing recommended, the balloon tap leaves the typed text untouched, spaces
        // included.
        assertEquals("  birds  ", keyword.getText().toString());
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only the saved keyword is trimmed: "  birds  " becomes "birds".
        assertEquals("birds", prefs().getString("KEY_MATCHING_KEYWORD", null));
    }

    @Test
    public void withoutCameraTheRoomHoldsOnlyNoVideoUsersAndMatchesOneWhenTheTimeRunsOut() throws Exception {
        MainActivity main = toTalkTab(true);
        String otherId = app.backend.accounts.get(OTHER_APP_ID).userId;
        // Hanako waits on "cats_mode_novideo" and Jiro on plain "cats"; a room without camera
        // should list only Hanako.
        roomUser(OTHER_APP_ID, "cats_mode_novideo");
        roomUser(THIRD_APP_ID, "cats");
        // A room time of 1 lets the countdown run out quickly.
        KeywordRoomActivity room = openRoom(main, false, 1);
        app.runUntil(() -> roomList(room).getAdapter().getCount() == 1, 8000);
        assertEquals(1, roomList(room).getAdapter().getCount());
        // no tap: when the time is up a random user of the room is asked for
        app.runUntil(() -> shadowOf(room).peekNextStartedActivityForResult() != null, 8000);
        Intent call = shadowOf(room).peekNextStartedActivityForResult().intent;
        // With Hanako the only listed user, the random pick can only be her.
        assertEquals(Integer.parseInt(otherId), call.getIntExtra("user_id", 0));
        assertEquals(false, call.getBooleanExtra("enable_camera", true));
        // The remaining time reads 0 once it has run out.
        assertEquals("0", ((TextView) room.findViewById(R.id.Text_RemainTime)).getText().toString());
    }

    @Test
    public void aRoomRowReportsItsUserOrBlocksItOffTheList() throws Exception {
        MainActivity main = toTalkTab(true);
        String otherId = app.backend.accounts.get(OTHER_APP_ID).userId;
        roomUser(OTHER_APP_ID, "cats");
        KeywordRoomActivity room = openRoom(main, true, 30);
        ListView list = roomList(room);
        // Waits for a laid-out child row, since the row's buttons are clicked on the real child
        // view.
        app.runUntil(() -> list.getChildCount() == 1, 8000);

        list.getChildAt(0).findViewById(R.id.Button_Report).performClick();
        // The report screen is started plainly, not for a result, and receives the row user's id
        // as a string.
        Intent report = shadowOf(room).getNextStartedActivity();
        assertEquals("yudo.work.saitosan.activity.ReportActivity", report.getComponent().getClassName());
        assertEquals(otherId, report.getStringExtra("userId"));

        list.getChildAt(0).findViewById(R.id.Button_Block).performClick();
        app.run(200);
        // The positive button of the block confirmation carries out the block.
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.runUntil(() -> list.getAdapter().getCount() == 0, 8000);
        // The backend now lists Hanako under Taro's block relation.
        assertTrue(app.backend.accounts.get(APP_ID).relation("block").contains(otherId));
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(room.getString(R.string.block_success)));
        // Forces a layout pass, so the list's child views reflect the now empty adapter.
        room.getWindow().getDecorView().measure(0, 0);
        room.getWindow().getDecorView().layout(0, 0, 480, 800);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void theRoomClosesWithoutAServerAndOnALostConnection() throws Exception {
        MainActivity main = toTalkTab(true);
        // A room started directly, before any keyword server has been set up for this backend,
        // finishes at once.
        app.start(new Intent(main, KeywordRoomActivity.class).putExtra("KEY_KEYWORD", "cats"), 200);
        Activity bare = app.activities.get(app.activities.size() - 1);
        assertTrue(bare instanceof KeywordRoomActivity && bare.isFinishing());

        KeywordRoomActivity room = openRoom(main, true, 30);
        // The remaining time leaves "-" once the server has sent the room's time, which shows the
        // room is connected.
        app.runUntil(() -> !"-".equals(((TextView) room.findViewById(R.id.Text_RemainTime)).getText().toString()), 8000);
        // Stopping the keyword servers mid-room drops the connection, which brings up the
        // unknown-error dialog.
        KeywordSockets.stop(app.backend);
        app.runUntil(() -> AppDriver.dialog() != null, 8000);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(room.getString(R.string.connection_error_unknown)));
        // Dismissing the error dialog finishes the room.
        AppDriver.dialog().dismiss();
        app.run(200);
        assertTrue(room.isFinishing());
    }
}
