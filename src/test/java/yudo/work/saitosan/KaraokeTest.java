/*
 * Drives the app under Robolectric into karaoke rooms that other users open over real socket.io
 * clients against the socket server of the same backend, checking what the screens show and what
 * those users hear. A Peer connects with its own app id, waits for the server's start event,
 * records room events in heard and makes or joins rooms by asking; every peer is collected so stop
 * can close it. The helpers run in order: registered sets up the account without launching,
 * toRoomList launches and reaches the list, joinFirstRoom taps the first row. Other tests change
 * the sockets' room map or push lobby events directly.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.log.AndroidUtils;
import app.util.LocalAppIdStore;
import backend.KaraokeMethods;
import backend.KaraokeSockets;
import backend.LiveMethods;
import backend.MessagesMethods;
import backend.StandInBackend;
import app.karaoke.live.RoomSession;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import yudo.work.saitosan.activity.KaraokeCreateRoomActivity;
import yudo.work.saitosan.activity.KaraokeListActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.fragment.KaraokeRoomCenterFragment;

/**
 * Karaoke, from the home tab's button: the room list from the socket lobby, making a room,
 * joining another user's room, its comments, members, chips, ranking and election.
 */
@RunWith(RobolectricTestRunner.class)
public class KaraokeTest {
    /**
     * The device's own 32-hex-digit app id, registered in the backend and saved locally so the app
     * launches as that account; other users get zero-padded decimal ids of the same width from
     * other().
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private AppDriver app;

    /**
     * Each Peer adds itself once connected, so stop can close every peer socket even when a test
     * fails after making some.
     */
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void stop() {
        // Peer sockets are closed first; app is null only if a test failed before registered built
        // it, and otherwise the app and then the server of the same backend stop.
        for (Peer p : peers) p.socket.close();
        if (app != null) {
            app.stop();
            KaraokeMethods.sockets(app.backend).stop();
        }
    }

    /** A registered device with a confirmed mail address. */
    private JSONObject registered(String name) throws Exception {
        // Builds the AppDriver and the account but does not launch; the profile is returned so
        // callers can change it first, as the chip test adds points and the mail test removes the
        // confirmed address.
        app = new AppDriver();
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        JSONObject profile = app.backend.register(call).put("name", name).put("is_register_birthday", true)
                .put("auth_email_address", "taro@example.com");
        // Saved on the device with both terms accepted and the previous month's result marked
        // shown, all before the app starts.
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth()).apply();
        return profile;
    }

    /** From the main screen's home tab to the room list, once the lobby has answered. */
    private KaraokeListActivity toRoomList() throws Exception {
        // Launches, then waits up to 8000 ms for the main screen with its body fragment, runs 300
        // ms to settle and idles the main looper 700 ms before the karaoke button is clicked.
        app.launch(0);
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        body().getView().findViewById(R.id.Button_Karaoke).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeListActivity
                && app.current().findViewById(R.id.Button_Create_Room).isEnabled(), 8000);
        // The returned activity is the list screen, the only kind the wait above accepts.
        return (KaraokeListActivity) app.current();
    }

    private Fragment body() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    private static ListView roomList(KaraokeListActivity list) {
        return (ListView) list.findViewById(R.id.List_View);
    }

    /**
     * Asks the adapter for a fresh row view instead of reading laid-out children, so any position
     * works without measuring the list.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.Text_Title)).getText().toString();
    }

    /** Another registered user. */
    private StandInBackend.Account other(String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        // The next id is the account count plus one, zero-padded to 32 digits: after registered
        // one account exists, so the first other user gets the id ending in 2 and the next one 3.
        String appId = String.format("%032d", app.backend.accounts.size() + 1);
        call.params.put("app_id", appId);
        app.backend.register(call).put("name", name);
        return app.backend.accounts.get(appId);
    }

    /**
     * The room fields sent when a room is made or opened; the tests use lock type 0 for open rooms
     * and 2 for the friends-only room.
     */
    private static JSONObject roomFields(String name, int lockType) throws Exception {
        return new JSONObject().put("name", name).put("lock_type", lockType).put("room_type", "normal")
                .put("public_scope", "public").put("notify", 1);
    }

    /** Another user on a socket of their own, hearing the room events. */
    class Peer {
        final StandInBackend.Account account;
        final Socket socket;
        /**
         * Socket callbacks add here from the client's own threads while the test thread reads,
         * hence a copy-on-write list.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        Peer(StandInBackend.Account account) throws Exception {
            this.account = account;
            IO.Options opts = new IO.Options();
            // The app id travels in the connection query, and reconnection is off so a closed peer
            // stays closed after stop.
            opts.query = "app_id=" + account.appId;
            opts.reconnection = false;
            // start() on the sockets answers the address the peer connects to; the constructor
            // then waits up to 5 s for the server's start event before the peer is used.
            socket = IO.socket(KaraokeMethods.sockets(app.backend).start(), opts);
            CountDownLatch started = new CountDownLatch(1);
            socket.on("start", a -> started.countDown());
            for (String event : new String[] {"room_join", "room_leave", "room_comment", "room_chip", "room_kicked", "room_finished"}) {
                // Each entry is the event name, a space and the first argument's text, such as a
                // comment's JSON, so heard(text) can match event names, user ids or message texts
                // alike.
                socket.on(event, a -> heard.add(event + " " + a[0]));
            }
            socket.connect();
            assertTrue("peer connected", started.await(5, TimeUnit.SECONDS));
            peers.add(this);
        }

        JSONObject ask(String event, JSONObject data) throws Exception {
            // Sends an event and answers the server's reply, through AppDriver.ask.
            return AppDriver.ask(socket, event, data);
        }

        /** Makes a room and is in it; answers its id. */
        int makeRoom(String name, int lockType) throws Exception {
            // Making a room takes two asks in order: the start step must answer ok with the
            // fields, then the finish step answers the new room's id.
            assertTrue(ask("room_start_create", roomFields(name, lockType)).optBoolean("ok"));
            return ask("room_finish_create", new JSONObject()).getInt("room_id");
        }

        /**
         * True when any recorded entry contains the text as a substring.
         */
        boolean heard(String text) {
            for (String h : heard) if (h.contains(text)) return true;
            return false;
        }
    }

    /** From the room list into its first room, once the room's screen has the room's state. */
    private KaraokeRoomActivity joinFirstRoom(KaraokeListActivity list) throws Exception {
        ListView rows = roomList(list);
        // the lobby's rooms can come a moment after the list screen is ready
        app.runUntil(() -> rows.getChildCount() > 0, 8000);
        AppDriver.tapRow(rows, 0);
        // A non-zero hostUid on the RoomSession singleton marks that the room's state has arrived;
        // 300 ms more let the screen show it.
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity
                && RoomSession.getInstance().hostUid != 0, 8000);
        app.run(300);
        return (KaraokeRoomActivity) app.current();
    }

    private static List<String> comments(KaraokeRoomActivity room) {
        // Reads every adapter position, not only laid-out rows, and joins each row's texts with
        // spaces, so a comment can be matched by substring.
        ListView list = room.findViewById(R.id.Fragment_Comment_List).findViewById(R.id.List_View);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" ", AppDriver.texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /**
     * A listed room of another user is joined; comments travel both ways and the members panel
     * lists both users.
     */
    @Test
    public void userJoinsAListedRoomAndTalksWithItsMembers() throws Exception {
        registered("Taro");
        Peer hanako = new Peer(other("Hanako"));
        int roomId = hanako.makeRoom("Hanako's room", 0);
        KaraokeRoomActivity room = joinFirstRoom(toRoomList());
        assertTrue(AppDriver.texts(room.getWindow().getDecorView()).contains("Hanako's room"));
        // The room's maker hears room_join with the joining user's name in it.
        assertTrue(hanako.heard.toString(), hanako.heard("room_join") && hanako.heard("Taro"));
        // Two members: the maker and the user who joined.
        assertEquals(2, KaraokeMethods.sockets(app.backend).rooms.get(roomId).getInt("member_count"));

        // a member's comment comes in; the user's own goes out to the members
        hanako.ask("room_comment", new JSONObject().put("text", "Welcome"));
        // Polled because the comment comes over the socket.
        app.runUntil(() -> String.valueOf(comments(room)).contains("Welcome"), 8000);
        assertTrue(String.valueOf(comments(room)).contains("Welcome"));
        ((EditText) room.findViewById(R.id.EditText_Comment)).setText("Thanks");
        room.findViewById(R.id.Button_Send).performClick();
        // Sending is checked from both ends: the peer hears it and it shows in the user's own
        // list.
        app.runUntil(() -> hanako.heard("Thanks") && String.valueOf(comments(room)).contains("Thanks"), 8000);
        assertTrue(hanako.heard.toString(), hanako.heard("Thanks"));
        assertTrue(String.valueOf(comments(room)).contains("Thanks"));

        // the members, from the settings menu
        room.findViewById(R.id.Fragment_Center).findViewById(R.id.Button_Setting).performClick();
        app.run(300);
        room.findViewById(R.id.View_SettingMenu).findViewById(R.id.Button_UserList).performClick();
        app.run(500);
        View panel = room.findViewById(R.id.View_MemberList);
        // The members panel has slid into place: getY is the layout top plus translation, so
        // equality means no translation remains, and a positive top means it has been laid out.
        assertTrue(panel.getTop() > 0 && panel.getY() == panel.getTop());
        ListView users = room.findViewById(R.id.View_MemberList).findViewById(R.id.ListView_Users);
        List<String> names = new ArrayList<>();
        // Every row's texts are gathered from the adapter so both names can be looked up.
        for (int i = 0; i < users.getAdapter().getCount(); i++) names.addAll(AppDriver.texts(users.getAdapter().getView(i, null, users)));
        assertTrue(names.toString(), names.contains("Taro") && names.contains("Hanako"));
    }

    /** Hanako's room, with Hanako singing, and a chip for sale in rooms. */
    private Peer singingRoom() throws Exception {
        // The other user makes an open room, whose performance is then set directly on the
        // sockets' room object, naming that user as singer with an empty url.
        Peer hanako = new Peer(other("Hanako"));
        int roomId = hanako.makeRoom("Hanako's room", 0);
        KaraokeMethods.sockets(app.backend).rooms.get(roomId).put("performance", new JSONObject()
                .put("user_id", hanako.account.userId).put("url", "").put("title", "Song").put("artist", "Band"));
        // a chip with pictures served, as the live's, but for sale in karaoke rooms (category 7)
        LiveMethods live = LiveMethods.of(app.backend);
        // Item 701 is built from the live's chip list with category 7 and a score of 30, removed
        // from the live items and put among the message items, where the room's chip picker finds
        // it; it costs the buyer 30 points below.
        JSONObject rose = live.chipItem(701, 1, "Rose", 30).put("category_id", "7").put("score", 30);
        live.items.remove(701);
        MessagesMethods.of(app.backend).items.put(rose);
        return hanako;
    }

    /**
     * A member buys a chip for the singer, sees its effect, then leaves and opens the room's chip
     * ranking from the result; native graphics keep the decoded effect picture at its real size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMemberSendsTheSingerAChipAndSeesTheRankingOnLeaving() throws Exception {
        // The profile gets 100 points before launch, enough for the 30-point chip.
        registered("Taro").put("point", 100);
        Peer hanako = singingRoom();
        KaraokeRoomActivity room = joinFirstRoom(toRoomList());
        // The session takes the singer from the room's performance.
        assertEquals(hanako.account.userId, RoomSession.getInstance().getSingerId());

        room.findViewById(R.id.Image_Chip_Button).performClick();
        app.run(300);
        ViewGroup chips = room.findViewById(R.id.Layout_Chips_Root);
        // One chip on offer: the item moved above.
        assertEquals(1, chips.getChildCount());
        chips.getChildAt(0).performClick();
        app.run(500);
        Dialog buying = AppDriver.dialog();
        buying.findViewById(R.id.purchase_button).performClick();
        // The purchase is done once the session lists one chip for the singer; 100 - 30 leaves 70
        // points in the backend's profile.
        app.runUntil(() -> RoomSession.getInstance().getChipIdsFor(hanako.account.userId).size() == 1, 8000);
        assertEquals(70, app.backend.accounts.get(APP_ID).profile.getInt("point"));
        // The peer hears room_chip with chip id 1.
        assertTrue(hanako.heard.toString(), hanako.heard("room_chip") && hanako.heard("\"chip_id\":1"));
        // the chip's effect plays with its picture
        ImageView effect = room.findViewById(R.id.Image_ChipEffect);
        app.runUntil(() -> effect.getVisibility() == View.VISIBLE && effect.getDrawable() instanceof BitmapDrawable, 8000);
        // The decoded picture keeps its width of 64 under native graphics.
        assertEquals(64, ((BitmapDrawable) effect.getDrawable()).getBitmap().getWidth());
        buying.dismiss();

        // leaving: the members hear it, the result offers the room's ranking of chips got
        room.findViewById(R.id.Fragment_Header).findViewById(R.id.Button_Back).performClick();
        // The peer hears the leave before the result dialog is read.
        app.runUntil(() -> hanako.heard("room_leave"), 8000);
        app.run(300);
        Dialog result = AppDriver.dialog();
        // The result counts 0 songs, as the user sang none.
        assertTrue(AppDriver.texts(result.getWindow().getDecorView()).contains(room.getString(R.string.karaoke_result_song_count_format, 0)));
        result.findViewById(R.id.Button_Ranking).performClick();
        app.run(300);
        List<String> ranking = AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
        assertTrue(ranking.toString(), ranking.contains("Hanako") && ranking.contains("30"));
        // Room 1, the other user's room, is back to one member.
        assertEquals(1, KaraokeMethods.sockets(app.backend).rooms.get(1).getInt("member_count"));
    }

    /**
     * With the election on and one ticket, the user votes from the room and is then told no ticket
     * is left.
     */
    @Test
    public void aMemberVotesInTheElectionWithATicket() throws Exception {
        registered("Taro");
        LiveMethods live = LiveMethods.of(app.backend);
        live.electionActive = true;
        // One ticket for the device's user, keyed by its user id in the backend.
        live.electionTickets.put(app.backend.accounts.get(APP_ID).userId, 1);
        singingRoom();
        KaraokeRoomActivity room = joinFirstRoom(toRoomList());
        app.runUntil(() -> room.findViewById(R.id.Button_Election).getVisibility() == View.VISIBLE, 8000);
        room.findViewById(R.id.Button_Election).performClick();
        app.run(300);
        AppDriver.dialog().findViewById(R.id.Button_Right).performClick();
        // FragmentManager.findFragment answers the fragment owning the election button's view,
        // whose ticketCount is watched.
        KaraokeRoomCenterFragment center = FragmentManager.findFragment(room.findViewById(R.id.Button_Election));
        // Both counts must reach 0: the backend's ticket map and the fragment's own count.
        app.runUntil(() -> live.electionTickets.get(app.backend.accounts.get(APP_ID).userId) == 0
                && center.ticketCount == 0, 8000);
        // Summed over all candidates, exactly one vote was recorded.
        assertEquals(1, live.electionVotes.values().stream().mapToInt(Integer::intValue).sum());

        // with no ticket left, the user is told so
        room.findViewById(R.id.Button_Election).performClick();
        app.run(300);
        // A second press, with no ticket left, shows the no-ticket message.
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(room.getString(R.string.election_have_not_ticket)));
    }

    /**
     * A 45-character comment stays local and a toast reports how far it goes over.
     */
    @Test
    public void aCommentOverFortyCharactersIsNotSent() throws Exception {
        registered("Taro");
        Peer hanako = new Peer(other("Hanako"));
        hanako.makeRoom("Hanako's room", 0);
        KaraokeRoomActivity room = joinFirstRoom(toRoomList());
        ((EditText) room.findViewById(R.id.EditText_Comment)).setText("x".repeat(45));
        room.findViewById(R.id.Button_Send).performClick();
        app.run(1000);
        // 45 characters against a 40-character limit: the message is formatted with the 5 extra.
        assertEquals(room.getString(R.string.karaoke_comment_too_long, 5), ShadowToast.getTextOfLatestToast());
        // The peer heard no comment at all.
        assertFalse(hanako.heard.toString(), hanako.heard("room_comment"));
    }

    /**
     * A room with lock type 2 is refused to a user who is not the maker's friend, with the
     * server's text, and the maker hears no join.
     */
    @Test
    public void aFriendsRoomRefusesOtherUsers() throws Exception {
        registered("Taro");
        Peer hanako = new Peer(other("Hanako"));
        hanako.makeRoom("Friends only", 2);
        ListView rows = roomList(toRoomList());
        app.runUntil(() -> rows.getChildCount() > 0, 8000);
        AppDriver.tapRow(rows, 0);
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity && AppDriver.dialog() != null, 8000);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains("This room is not open to you."));
        assertFalse(hanako.heard.toString(), hanako.heard("room_join"));
    }

    /**
     * A kick asked by a member who is not the maker is refused; the maker's kick succeeds, shows
     * the kick message and tells the maker the user left.
     */
    @Test
    public void theOwnerSendsAMemberOut() throws Exception {
        registered("Taro");
        Peer hanako = new Peer(other("Hanako"));
        hanako.makeRoom("Hanako's room", 0);
        KaraokeRoomActivity room = joinFirstRoom(toRoomList());
        String taroId = app.backend.accounts.get(APP_ID).userId;
        // A third user, not the room's maker, asks first and gets no ok.
        assertFalse(new Peer(other("Jiro")).ask("room_kick_user", new JSONObject().put("user_id", taroId)).optBoolean("ok"));
        assertTrue(hanako.ask("room_kick_user", new JSONObject().put("user_id", taroId)).optBoolean("ok"));
        app.runUntil(() -> AppDriver.dialog() != null, 8000);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(room.getString(R.string.ac_end_kick)));
        assertTrue(hanako.heard("room_leave") && hanako.heard(taroId));
    }

    /**
     * The maker finishes the room; the member's session closes and the end dialog offers the
     * ranking.
     */
    @Test
    public void closingTheRoomEndsItForItsMembers() throws Exception {
        registered("Taro");
        Peer hanako = new Peer(other("Hanako"));
        int roomId = hanako.makeRoom("Hanako's room", 0);
        joinFirstRoom(toRoomList());
        assertTrue(hanako.ask("room_finish", new JSONObject().put("room_id", roomId)).optBoolean("ok"));
        app.runUntil(() -> RoomSession.getInstance().isClosed() && AppDriver.dialog() != null, 8000);
        assertNotNull(AppDriver.dialog().findViewById(R.id.Button_Ranking));
    }

    /**
     * The list starts from the lobby's rooms and then follows room_appear and room_disappear
     * events pushed by the sockets.
     */
    @Test
    public void roomListShowsTheLobbyAndFollowsItsRoomEvents() throws Exception {
        registered("Taro");
        StandInBackend.Account hanako = other("Hanako");
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        // Opened before the list launches, so it is in the lobby's first answer.
        JSONObject first = sockets.open(hanako, roomFields("Hanako's room", 0));
        KaraokeListActivity list = toRoomList();
        ListView rows = roomList(list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Hanako's room", title(rows, 0));

        // a room opened while the list shows comes in; a closed one goes
        sockets.lobbyEvent("room_appear", sockets.open(hanako, roomFields("Late room", 2)));
        // The room opened late is appended after the first, at position 1.
        app.runUntil(() -> rows.getAdapter().getCount() == 2, 3000);
        assertEquals("Late room", title(rows, 1));
        // The room leaves the sockets' map before its disappear event is sent, so the map and the
        // list agree.
        sockets.rooms.remove(first.getInt("id"));
        sockets.lobbyEvent("room_disappear", first);
        app.runUntil(() -> rows.getAdapter().getCount() == 1, 3000);
        assertEquals("Late room", title(rows, 0));
    }

    /**
     * Three users make or join rooms; only the room a friend has joined is kept by the friend
     * filter.
     */
    @Test
    public void theFriendFilterListsTheRoomsThatAFriendIsIn() throws Exception {
        registered("Taro");
        int jirosRoom = new Peer(other("Jiro")).makeRoom("Jiro's room", 0);
        new Peer(other("Saburo")).makeRoom("Saburo's room", 0);
        Peer hanako = new Peer(other("Hanako"));
        // Only the last user is in the device user's friend relation, and that user joins the
        // first room, giving it two members.
        app.backend.accounts.get(APP_ID).relation("friend").add(hanako.account.userId);
        assertTrue(hanako.ask("room_start_join", new JSONObject().put("id", jirosRoom)).optBoolean("ok"));
        assertTrue(hanako.ask("room_finish_join", new JSONObject()).optBoolean("ok"));
        KaraokeListActivity list = toRoomList();
        ListView rows = roomList(list);
        // Jiro's room shows its two members' avatars
        View row = rows.getAdapter().getView(0, null, rows);
        // Row 0 is the first room made; its two members show two avatars and the third stays gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.View_Avatar_2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.View_Avatar_3).getVisibility());

        list.findViewById(R.id.Image_Filter).performClick();
        app.runUntil(() -> AppDriver.dialog() != null, 3000);
        // Choosing the friend option and confirming leaves one row.
        AppDriver.dialog().findViewById(R.id.Button_Friend_Next).performClick();
        AppDriver.dialog().findViewById(R.id.Button_Ok).performClick();
        app.runUntil(() -> rows.getAdapter().getCount() == 1, 3000);
        assertEquals("Jiro's room", title(rows, 0));
    }

    /**
     * Making a room: the start intent carries the room's id, name, creator flag and remaining
     * time, and the room screen opens for its maker.
     */
    @Test
    public void userMakesARoomAndEntersIt() throws Exception {
        registered("Taro");
        KaraokeListActivity list = toRoomList();
        assertEquals(0, roomList(list).getAdapter().getCount());

        list.findViewById(R.id.Button_Create_Room).performClick();
        app.run(300);
        KaraokeCreateRoomActivity create = (KaraokeCreateRoomActivity) app.current();
        ((EditText) create.findViewById(R.id.EditText_LiveName)).setText("Song night");
        create.findViewById(R.id.Button_Create_Room).performClick();
        app.run(200);
        Dialog rules = AppDriver.dialog();
        assertNotNull("host rules", rules);
        rules.findViewById(R.id.Button_Confirm_Check).performClick();
        // With followStarts off the started activity is only recorded, so its intent can be
        // inspected before the room screen runs.
        app.followStarts = false;
        rules.findViewById(R.id.Button_Confirm).performClick();
        app.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);

        Intent room = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(KaraokeRoomActivity.class.getName(), room.getComponent().getClassName());
        // Id 1 is the first room the sockets made in this test, and it is also saved as the
        // created room id.
        assertEquals(1, room.getIntExtra("KEY_ROOM_ID", 0));
        assertEquals("Song night", room.getStringExtra("KEY_ROOM_NAME"));
        assertTrue(room.getBooleanExtra("KEY_CREATOR", false));
        // Only a positive remaining time is required, not a particular value.
        assertTrue(room.getIntExtra("KEY_REMAIN_TIME", 0) > 0);
        assertTrue(create.isFinishing());
        JSONObject made = KaraokeMethods.sockets(app.backend).rooms.get(1);
        assertEquals("Song night", made.getString("name"));
        // The room's user_id is an int while the account's userId is a string, hence the
        // conversion.
        assertEquals(app.backend.accounts.get(APP_ID).userId, String.valueOf(made.getInt("user_id")));
        assertEquals(1, prefs().getInt("KEY_CREATED_ROOM_ID", 0));

        // the room screen opens for its maker, titled with the room's name
        app.followStarts = true;
        // With followStarts on again, the recorded room activity opens.
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity, 5000);
        app.run(300);
        assertTrue(app.current() instanceof KaraokeRoomActivity);
        assertTrue(AppDriver.texts(app.current().getWindow().getDecorView()).contains("Song night"));
    }

    /**
     * Saved choices of room type 3 and guest setting 2 make the create screen show the
     * ignore-guest text, and the room goes out as a chatroom with app scope.
     */
    @Test
    public void aChatRoomAfterASavedDaysScopeShowsAndSendsTheAppScope() throws Exception {
        registered("Taro");
        prefs().edit().putInt("KEY_KARAOKE_CREATE_ROOM_ROOM_TYPE", 3).putInt("KEY_KARAOKE_CREATE_ROOM_ALLOW_GUEST", 2).apply();
        toRoomList().findViewById(R.id.Button_Create_Room).performClick();
        app.run(300);
        KaraokeCreateRoomActivity create = (KaraokeCreateRoomActivity) app.current();
        TextView scope = create.findViewById(R.id.Selector_AllowGuest).findViewById(R.id.Text_Name);
        assertEquals(create.getString(R.string.karaoke_create_room_ignore_guest), scope.getText().toString());
        create.findViewById(R.id.Button_Create_Room).performClick();
        app.run(200);
        Dialog rules = AppDriver.dialog();
        rules.findViewById(R.id.Button_Confirm_Check).performClick();
        app.followStarts = false;
        rules.findViewById(R.id.Button_Confirm).performClick();
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        // Polls for room 1 in the sockets' map, since the started activity is not followed.
        app.runUntil(() -> sockets.rooms.get(1) != null, 5000);
        assertEquals("chatroom", sockets.rooms.get(1).getString("room_type"));
        assertEquals("app", sockets.rooms.get(1).getString("public_scope"));
    }

    /**
     * With a listed room of the user's own saved as the created room, the create button keeps the
     * user on the list and shows the already-created message.
     */
    @Test
    public void aSecondRoomIsRefusedWhileTheUsersRoomIsListed() throws Exception {
        registered("Taro");
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        JSONObject own = sockets.open(app.backend.accounts.get(APP_ID), roomFields("Mine", 0));
        prefs().edit().putInt("KEY_CREATED_ROOM_ID", own.getInt("id")).apply();
        KaraokeListActivity list = toRoomList();
        list.findViewById(R.id.Button_Create_Room).performClick();
        app.run(300);
        assertTrue(app.current() instanceof KaraokeListActivity);
        assertTrue(String.valueOf(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()))
                .contains(list.getString(R.string.karaoke_room_list_already_created_room)));
    }

    /**
     * Without a confirmed mail address the create button keeps the user on the list and shows the
     * confirm-email message.
     */
    @Test
    public void userWithoutAConfirmedMailCannotMakeARoom() throws Exception {
        registered("Taro").remove("auth_email_address");
        KaraokeListActivity list = toRoomList();
        list.findViewById(R.id.Button_Create_Room).performClick();
        app.run(300);
        assertTrue(app.current() instanceof KaraokeListActivity);
        assertTrue(String.valueOf(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()))
                .contains(list.getString(R.string.need_confirm_email)));
    }
}
