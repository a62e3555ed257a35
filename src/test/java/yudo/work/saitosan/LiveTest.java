/*
 * Drives the app in Robolectric against the backend that AppDriver holds, for the live features:
 * the list and its filters, watching, hosting, and special broadcasts. Each Peer is another user,
 * connected over socket.io to the backend's live sockets, whose events the test emits and records.
 * A test first calls registered() or signedIn(), which create the driver and Taro's account. It
 * then seeds the backend's accounts, relations, tags and items, opens a screen with launch or
 * start, and advances the app in small steps through app.run and waitFor, asserting on views,
 * dialogs, preferences and backend state. Shared state is reset around each test: the static
 * Globals flags before it, and the live singletons and peer sockets after it.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.live.BroadcastState;
import app.live.LiveBroadcastSession;
import app.live.SocketManager;
import app.log.SafeJsonObject;
import app.model.UserAction;
import app.model.UserProfile;
import app.util.LocalAppIdStore;
import backend.LiveMethods;
import backend.LiveSockets;
import backend.StandInBackend;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import yudo.work.saitosan.activity.CreateSpecialHostActivity;
import yudo.work.saitosan.activity.LiveListActivity;

/** The live list and watching, hosting, special broadcasts, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * The app id registered for Taro and saved in this device's preferences; the backend's
     * accounts map is keyed by it, so taro is read back under it.
     */
    private static final String APP_ID = "c0000000000000000000000000000001";

    /**
     * Created only by registered(), so it stays null when a test fails before that; stop() checks
     * for null for that reason.
     */
    private AppDriver app;
    /**
     * Taro's account on the backend; tests edit its profile and relation sets in place, and the
     * backend answers from them.
     */
    private StandInBackend.Account taro;
    /**
     * Each Peer adds itself here once connected, so stop() can close every peer socket whatever
     * the test did.
     */
    private final List<Peer> peers = new ArrayList<>();

    /** Each test is a fresh start of the app: its once-per-run notes show again. */
    @Before
    public void freshStart() {
        // These are static fields, so each test sets them back to false; watch() and the list
        // helpers expect the ad and the list guide to appear as on a first run.
        Globals.liveListGuideShown = false;
        Globals.firstLiveAdShown = false;
    }

    @After
    public void stop() throws Exception {
        // the app leaves its lives first, and handles what that brings before the servers stop
        LiveBroadcastSession.release();
        SocketManager.releaseInstance();
        BroadcastState.destroyInstance();
        // Peer sockets were opened with reconnection off, so a closed peer stays closed.
        for (Peer p : peers) p.socket.close();
        if (app != null) {
            // Gives the main looper 300 ms to process what the released singletons and closed
            // peers caused before stop().
            app.run(300);
            app.stop();
        }
    }

    /** Another user of the app, whose socket the test drives. */
    class Peer {
        /**
         * The backend account this peer speaks for; two peers, or a peer and the app, may share
         * one account.
         */
        final StandInBackend.Account account;
        final Socket socket;
        /**
         * Not filled by this class; tests attach their own listeners to socket and collect into
         * their own lists.
         */
        final List<String> events = new ArrayList<>();

        Peer(String name) throws Exception {
            // Registers a new account with the backend before connecting, so this needs app to
            // exist already.
            this(newAccount(name));
        }

        /** Another device of an account. */
        Peer(StandInBackend.Account account) throws Exception {
            this.account = account;
            IO.Options opts = new IO.Options();
            // The socket server learns which account connects from the app_id query parameter.
            opts.query = "app_id=" + account.appId;
            // Reconnection is off, so a socket closed in stop() or dropped by the server does not
            // come back during later steps.
            opts.reconnection = false;
            // Connects to the live sockets' URL, which live() reaches through app.backend.
            socket = IO.socket(live().sockets().url, opts);
            CountDownLatch started = new CountDownLatch(1);
            // The listener is registered before connect(), so the server's "start" event cannot
            // arrive unheard; that event is taken as the sign the connection was accepted.
            socket.on("start", a -> started.countDown());
            socket.connect();
            // Fails the test if the server does not send "start" within 5 seconds, and in that
            // case the peer is never added to peers.
            assertTrue("peer connected", started.await(5, TimeUnit.SECONDS));
            peers.add(this);
        }

        /** Emits and waits for the ack's answer. */
        JSONObject ask(String event, JSONObject data) throws Exception {
            // Delegates to AppDriver.ask, which sends on this peer's socket and returns the ack's
            // JSON.
            return AppDriver.ask(socket, event, data);
        }

        /** Goes on air with a live of the type; answers the live's id. */
        int goLive(String liveType, String... tags) throws Exception {
            // For goLive("normal", "Music") this sends {"live_type":"normal","tags":["Music"]};
            // with no tags the list is empty.
            JSONObject settings = new JSONObject().put("live_type", liveType).put("tags", new org.json.JSONArray(java.util.Arrays.asList(tags)));
            // Creating takes two calls: room_start_create must answer ok before
            // room_finish_create, whose answer carries the new live's id.
            assertTrue(ask("room_start_create", settings).optBoolean("ok"));
            return ask("room_finish_create", new JSONObject()).getInt("id");
        }
    }

    /**
     * Registers an account directly on the backend, without any app, and returns it with the given
     * name and a confirmed-looking address.
     */
    private StandInBackend.Account newAccount(String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        // The id is built from the current count of accounts, so each call gives a new id while
        // accounts are only added; with Taro alone registered, the first peer's id starts with p2.
        call.params.put("app_id", "p" + (app.backend.accounts.size() + 1) + "000000000000000000000000000000");
        // register returns the profile JSON, which is edited in place to set the name and address.
        app.backend.register(call).put("name", name).put("auth_email_address", name + "@mail.example");
        // Reads the account back by the same app_id the call carried.
        return app.backend.accounts.get(call.param("app_id"));
    }

    private LiveMethods live() {
        // The live part of the backend: tests set its tags, items, election and special rooms, and
        // read its sockets' lives.
        return LiveMethods.of(app.backend);
    }

    private static String str(int id, Object... args) {
        // Formats the app's own string resources, so assertions compare against the text the app
        // shows rather than a copy of it.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A registered account with a confirmed address, whose app id this device holds. */
    private void registered() throws Exception {
        // A fresh driver and backend for each test; every other helper depends on app being set
        // here.
        app = new AppDriver();
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        // Taro starts with 500 points; tests derive their expected balances from it, e.g. a
        // 100-point radio live leaves 400.
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true)
                .put("auth_email_address", "taro@mail.example").put("point", 500);
        taro = app.backend.accounts.get(APP_ID);
        // Stores the id the way the app reads it, so the launch flow finds this device already
        // registered as Taro.
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
    }

    /** registered(), and signed in as the launch flow leaves the app, for screens opened on their own. */
    private void signedIn() throws Exception {
        // Goes through registered() first, so app, taro and the preferences are set before the
        // application is touched.
        registered();
        SaitoApplication application = (SaitoApplication) RuntimeEnvironment.getApplication();
        // Screens opened with app.start skip the launch flow, so the app id and login user that
        // the flow would set are put on the application directly.
        application.setAppId(APP_ID);
        // The login user is built from taro.profile as it is now; later tests change its point or
        // hasEmail separately from the backend's profile, one for the app's checks, the other for
        // the server's.
        application.setLoginUser(new UserProfile(SafeJsonObject.fromJsonObject(taro.profile), taro.userId));
    }


    @Test
    public void theHomeButtonOpensTheListOfLivesOnAir() throws Exception {
        // Goes through the launch flow, so registered() is enough here and signedIn() is not
        // needed.
        registered();
        Peer hanako = new Peer("Hanako");
        hanako.goLive("normal", "Music");
        // Taro watches Hanako: she counts as a popular host, whom the list shows at first
        taro.relation("watch").add(hanako.account.userId);
        // Returns only after MainActivity is showing, so the Live button exists.
        Activity main = launched();
        main.findViewById(R.id.Button_Live).performClick();
        // Waits until the list screen is on top and its ListView has rows, up to 8 seconds; rows
        // arrive only after the lives load.
        waitFor(() -> app.current() instanceof LiveListActivity && ((ListView) app.current().findViewById(R.id.List_View)).getCount() > 0, 8000);
        Activity list = app.current();
        assertEquals(LiveListActivity.class, list.getClass());
        ListView rows = list.findViewById(R.id.List_View);
        assertNotNull(rows);
        // Exactly one row, since Hanako is the only host on air.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(AppDriver.texts(rows).toString(), AppDriver.texts(rows).contains("Hanako"));
    }

    /** Runs the app until the condition holds, for at most the given time. */
    private void waitFor(java.util.function.BooleanSupplier done, long millis) throws Exception {
        // The deadline is wall-clock time, and the condition is checked before the first run, so a
        // condition already true returns at once without running the app.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The error names the screen showing and the texts of any dialog on it, which
                // tells where the flow stopped.
                throw new AssertionError("timed out on " + app.current().getClass().getSimpleName()
                        + (AppDriver.dialog() == null ? "" : " " + AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())));
            }
            // Advances the app in 50 ms steps between checks, so the app's own work is what makes
            // the condition come true.
            app.run(50);
        }
    }

    /** The app started from its launcher, on its main screen. */
    private Activity launched() throws Exception {
        // Starts from the manifest's launcher and runs it for 300 ms before polling.
        app.launch(300);
        // Matched by simple name, since MainActivity is not referenced as a class in this test.
        waitFor(() -> app.current().getClass().getSimpleName().equals("MainActivity"), 8000);
        // A further 500 ms, so the main screen finishes the loads it starts on opening before the
        // test touches it.
        app.run(500);
        return app.current();
    }

    /** The live list opened on its own, once its lives have loaded. */
    private Activity liveList() throws Exception {
        // The intent is built with a throwaway activity as its context; the list is opened on its
        // own, without the launch flow.
        Activity list = app.start(LiveListActivity.createIntent(Robolectric.buildActivity(Activity.class).get()), 300);
        // Ready means the list has stopped loading and the app's socket is connected; the socket
        // is needed for live events the tests send later.
        waitFor(() -> !((LiveListActivity) list).loading && SocketManager.isConnected(), 8000);
        app.run(300);
        return list;
    }

    /** The names on the list's rows. */
    private static List<String> hosts(Activity list) {
        // Reads the adapter rather than the views on screen: getView with a null convertView
        // builds each row afresh, so rows not laid out are included too.
        ListView rows = list.findViewById(R.id.List_View);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.Text_Name)).getText().toString());
        }
        return out;
    }

    @Test
    public void theListShowsPopularHostsFirstAndFiltersAsItsDialogSetsRememberingTheChoice() throws Exception {
        // signedIn() since the list is opened on its own with liveList().
        signedIn();
        Peer hanako = new Peer("Hanako");
        // Gender and age go on each host's profile before going live; the filter dialog later
        // selects by them.
        hanako.account.profile.put("gender", 2).put("age", 3);
        hanako.goLive("normal");
        Peer jiro = new Peer("Jiro");
        jiro.account.profile.put("gender", 1).put("age", 3);
        jiro.goLive("radio");
        Peer kumi = new Peer("Kumi");
        kumi.account.profile.put("gender", 2).put("age", 2);
        kumi.goLive("chatroom");
        // Hanako and Kumi have watchers: popular hosts; Jiro is Taro's friend
        taro.relation("watch").add(hanako.account.userId);
        // Jiro watching Kumi gives her a watcher, so Hanako and Kumi are popular and Jiro is not.
        jiro.account.relation("watch").add(kumi.account.userId);
        taro.relation("friend").add(jiro.account.userId);

        Activity list = liveList();
        // The default filter shows popular hosts only, so Jiro is left out; the order is Hanako,
        // then Kumi.
        assertEquals(List.of("Hanako", "Kumi"), hosts(list));
        TextView filterText = list.findViewById(R.id.Text_Filter);
        // The status line names the default option, live_list_filter_options_ninki.
        assertEquals(str(R.string.live_list_filter_info_status, str(R.string.live_list_filter_options_ninki)), filterText.getText().toString());

        // friends, of any rank
        list.findViewById(R.id.Button_Filter).performClick();
        app.run(300);
        // The filter dialog is the one showing after the button's click has run for 300 ms.
        Dialog filter = AppDriver.dialog();
        ((Spinner) filter.findViewById(R.id.Spinner_User)).setSelection(1);
        ((Spinner) filter.findViewById(R.id.Spinner_RankType)).setSelection(3);
        // Positions 1 and 3 of the user and rank spinners; the status text asserted below shows
        // they mean friends and every rank.
        app.run(100);
        filter.findViewById(R.id.Button_Ok).performClick();
        app.run(300);
        // Only Jiro is Taro's friend, so he alone is listed once rank no longer limits the list.
        assertEquals(List.of("Jiro"), hosts(list));
        assertEquals(str(R.string.live_list_filter_info_status, str(R.string.live_list_filter_user_friend)
                + "・" + str(R.string.live_list_filter_options_all)), filterText.getText().toString());

        // women's chat rooms; the dialog's reset goes back to the defaults without closing
        list.findViewById(R.id.Button_Filter).performClick();
        app.run(300);
        filter = AppDriver.dialog();
        // The cancel button resets every spinner to position 0 and, as the next assertions check,
        // leaves the dialog open.
        filter.findViewById(R.id.Button_Cancel).performClick();
        assertEquals(0, ((Spinner) filter.findViewById(R.id.Spinner_User)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) filter.findViewById(R.id.Spinner_RankType)).getSelectedItemPosition());
        assertTrue(filter.isShowing());
        ((Spinner) filter.findViewById(R.id.Spinner_Gender)).setSelection(2);
        ((Spinner) filter.findViewById(R.id.Spinner_RankType)).setSelection(3);
        ((Spinner) filter.findViewById(R.id.Spinner_LiveMode)).setSelection(2);
        // Gender 2, rank 3 and live mode 2 were picked: of the two hosts with gender 2, only Kumi
        // is on a chat room, while Hanako is on a normal live.
        app.run(100);
        filter.findViewById(R.id.Button_Ok).performClick();
        app.run(300);
        assertEquals(List.of("Kumi"), hosts(list));
        // The choice is saved in the preferences, under the spinner positions picked.
        assertEquals(2, prefs().getInt("KEY_FILTER_SEX", 0));
        assertEquals(2, prefs().getInt("KEY_FILTER_LIVE_MODE", 0));

        // the next visit starts with the same filter
        list.finish();
        app.run(300);
        assertEquals(List.of("Kumi"), hosts(liveList()));
    }

    @Test
    public void genreSearchShowsTheLivesOfThePickedGenres() throws Exception {
        signedIn();
        // The genres the backend offers, in this order; the genre bar shows them as they come.
        live().tags.addAll(List.of("Music", "Talk", "Games"));
        new Peer("Hanako").goLive("normal", "Music");
        new Peer("Jiro").goLive("normal", "Talk", "Music");
        new Peer("Kumi").goLive("normal", "Games");
        // lives of every rank, as chosen before in the filter
        prefs().edit().putInt("KEY_FILTER_STATUS", 3).apply();
        // Rank 3 lets all three hosts pass the status filter, so only the genre decides what
        // shows.
        Activity list = liveList();
        list.findViewById(R.id.Button_GenreSearch).performClick();
        app.run(300);
        ViewGroup genres = list.findViewById(R.id.Layout_Tags);
        assertEquals(List.of("Music", "Talk", "Games"), AppDriver.texts(genres));
        // With no genre picked the list is empty and the hint to pick one is visible.
        assertEquals(List.of(), hosts(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.Text_SelectTagHint).getVisibility());

        // Picking Music shows both lives tagged with it, Jiro's included, although his first tag
        // is Talk.
        genres.getChildAt(0).performClick();
        assertEquals(List.of("Hanako", "Jiro"), hosts(list));
        assertEquals(View.GONE, list.findViewById(R.id.Text_SelectTagHint).getVisibility());
        // Picking Games as well adds Kumi: picked genres widen the list rather than narrowing it.
        genres.getChildAt(2).performClick();
        assertEquals(List.of("Hanako", "Jiro", "Kumi"), hosts(list));
        // Tapping Music again unpicks it, leaving Kumi alone under Games.
        genres.getChildAt(0).performClick();
        assertEquals(List.of("Kumi"), hosts(list));
    }

    @Test
    public void aBlockedHostsLiveOpensOnlyAfterTheViewerConfirms() throws Exception {
        signedIn();
        Peer hanako = new Peer("Hanako");
        hanako.goLive("normal");
        // Watching Hanako puts her in the popular list, so her row is there to tap.
        taro.relation("watch").add(hanako.account.userId);
        // Blocking her too makes the row's tap ask before opening.
        taro.relation("block").add(hanako.account.userId);
        Activity list = liveList();
        tapRow(list.findViewById(R.id.List_View), 0);
        app.run(300);
        Dialog confirm = AppDriver.dialog();
        // The confirmation shows the blocked_user_view_live text.
        assertEquals(str(R.string.blocked_user_view_live), message(confirm));
        // The negative answer leaves the list on top.
        confirm.findViewById(R.id.Button_Nega).performClick();
        app.run(500);
        assertEquals(LiveListActivity.class, app.current().getClass());

        tapRow(list.findViewById(R.id.List_View), 0);
        app.run(300);
        // The positive answer opens the watch screen.
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(500);
        assertEquals("yudo.work.saitosan.activity.LiveWatchActivity", app.current().getClass().getName());
    }

    @Test
    public void aViewerVotesForTheHostWithATicketCopiesTheLivesLinkAndWidensTheVideo() throws Exception {
        signedIn();
        // The election is on and Taro holds one ticket, so the vote button shows.
        live().electionActive = true;
        live().electionTickets.put(taro.userId, 1);
        Peer hanako = new Peer("Hanako");
        int liveId = hanako.goLive("normal");
        // Joins and closes the join ad first, since the ad covers the watch screen.
        Activity watch = watchPastTheAd(liveId);
        View vote = watch.findViewById(R.id.Button_Election);
        assertEquals(View.VISIBLE, vote.getVisibility());
        vote.performClick();
        app.run(200);
        assertEquals(str(R.string.election_vote_confirm), message(AppDriver.dialog()));
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        // The vote reaches the backend asynchronously, so the test waits for Hanako's count to
        // become 1.
        waitFor(() -> live().electionVotes.getOrDefault(hanako.account.userId, 0) == 1, 5000);
        // Voting spends the ticket: 1 becomes 0.
        assertEquals(0, (int) live().electionTickets.get(taro.userId));
        app.run(300);
        // With no ticket left, the same button shows election_have_not_ticket instead of asking.
        vote.performClick();
        app.run(200);
        assertEquals(str(R.string.election_have_not_ticket), message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();

        // The share button is inside the center fragment's layout, so it is found through
        // Fragment_Center.
        watch.findViewById(R.id.Fragment_Center).findViewById(R.id.Button_Share).performClick();
        app.run(200);
        pick(str(R.string.karaoke_cmd_copy_room_url));
        // 800 ms, so the copy completes before the clipboard is read.
        app.run(800);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) watch.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the host's name followed by a link carrying the live's id.
        assertEquals("Hanako is on air: saitousan://open?t=broadcast_view&id=" + liveId,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the screen button widens the video
        yudo.work.saitosan.fragment.LiveGuestFragment guest = (yudo.work.saitosan.fragment.LiveGuestFragment)
                ((androidx.fragment.app.FragmentActivity) watch).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
        // The video fragment starts disabled; the screen button enables it.
        assertEquals(false, guest.videoFragment.isEnabled());
        watch.findViewById(R.id.Fragment_Center).findViewById(R.id.Button_Screen).performClick();
        assertEquals(true, guest.videoFragment.isEnabled());
    }

    @Test
    public void joiningALiveThatEndedOrKickedTheViewerOrIsFullEndsInItsMessage() throws Exception {
        // Each join below goes through watch(), which waits for a dialog, so every case ends in a
        // dialog.
        signedIn();
        Peer hanako = new Peer("Hanako");
        int liveId = hanako.goLive("normal");
        // ended before the viewer came
        Activity watch = watch(liveId + 1);
        Dialog error = AppDriver.dialog();
        assertEquals("This live has ended.", message(error));
        // Acknowledging the message closes the watch screen.
        error.findViewById(R.id.Button_Posi).performClick();
        app.run(300);
        assertTrue(watch.isFinishing());

        // Adding Taro to the live's kicked set makes the next join refused.
        live().sockets().lives.get(liveId).kicked.add(taro.userId);
        watch = watch(liveId);
        assertEquals("You cannot join this live.", message(AppDriver.dialog()));
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(300);
        assertTrue(watch.isFinishing());

        // The kick is cleared and capacity set to 1 so that one other viewer fills the live.
        live().sockets().lives.get(liveId).kicked.clear();
        live().sockets().lives.get(liveId).capacity = 1;
        Peer jiro = new Peer("Jiro");
        // Jiro joins with the same two-step start and finish as creating.
        jiro.ask("room_start_join", new JSONObject().put("room_id", liveId));
        jiro.ask("room_finish_join", new JSONObject());
        watch(liveId);
        assertEquals("This live is full.", message(AppDriver.dialog()));
        // Taro was not added: the live still holds Jiro alone.
        assertEquals(1, live().sockets().lives.get(liveId).members.size());
    }

    @Test
    public void aCommentNeedsAConfirmedAddressAndOneEveryTwoSeconds() throws Exception {
        signedIn();
        Peer hanako = new Peer("Hanako");
        int liveId = hanako.goLive("normal");
        List<String> heard = new ArrayList<>();
        // Hanako records the text of every comment the server passes on to her.
        hanako.socket.on("room_comment", a -> heard.add(SafeJsonObject.fromString(a[0].toString()).optString("text")));
        Activity watch = watchPastTheAd(liveId);
        EditText input = watch.findViewById(R.id.EditText_Comment);
        View send = watch.findViewById(R.id.Button_Send);

        // Two sends in a row: the second falls within two seconds of the first and is not sent.
        input.setText("one");
        send.performClick();
        input.setText("two");
        send.performClick();
        waitFor(() -> !heard.isEmpty(), 5000);
        app.run(300);
        // Only "one" reached the host.
        assertEquals(List.of("one"), heard);
        // The two-second interval is measured in real time, so the test sleeps rather than running
        // the looper.
        Thread.sleep(2000);
        input.setText("three");
        send.performClick();
        waitFor(() -> heard.size() == 2, 5000);
        assertEquals(List.of("one", "three"), heard);
        // an empty comment is not sent
        input.setText("");
        Thread.sleep(2000);
        send.performClick();
        app.run(500);
        assertEquals(2, heard.size());

        // without a confirmed address the app asks to confirm it and sends nothing
        ((SaitoApplication) RuntimeEnvironment.getApplication()).getLoginUser().hasEmail = false;
        // With hasEmail false on the login user, sending shows need_confirm_email and sends
        // nothing.
        input.setText("four");
        send.performClick();
        app.run(500);
        assertEquals(str(R.string.need_confirm_email), message(AppDriver.dialog()));
        assertEquals(2, heard.size());
    }

    @Test
    public void aViewerSeesTheHostRemoveACommentExtendTheLiveKickHimAndEndIt() throws Exception {
        signedIn();
        Peer hanako = new Peer("Hanako");
        // Hanako needs points to buy the extension.
        hanako.account.profile.put("point", 1000);
        // The extension item: id 200001 at 100 points for 1800 seconds, which the assertions below
        // check as 1000 becoming 900 and the time left growing by about 30 minutes.
        live().extendItem(200001, "30 minutes more", 100, 1800);
        int liveId = hanako.goLive("normal");
        Activity watch = watchPastTheAd(liveId);
        // The host's comment id comes back in the ack; the removal below needs it.
        int commentId = hanako.ask("room_comment", new JSONObject().put("text", "Oops")).getInt("id");
        waitFor(() -> comments(watch).size() == 1, 5000);

        // The comment id is sent as a string.
        hanako.ask("room_remove_comment", new JSONObject().put("comment_id", String.valueOf(commentId)));
        waitFor(() -> comments(watch).isEmpty(), 5000);

        // Time left before the purchase, read from the app's broadcast state.
        int before = BroadcastState.getInstance().getRemainingSeconds();
        // The purchase is made on the backend directly, as Hanako's app would, and announced to
        // the live.
        buy(hanako.account, 200001, new JSONObject().put("broadcast_id", liveId));
        waitFor(() -> comments(watch).size() == 1, 5000);
        assertEquals(str(R.string.ac_extend_info, 30), comments(watch).get(0));
        // At least 1790 seconds more rather than 1800, leaving ten seconds for the time that
        // passes while waiting.
        assertTrue(BroadcastState.getInstance().getRemainingSeconds() >= before + 1790);
        assertEquals(900, hanako.account.profile.getInt("point"));

        // kicked: the viewer is told, then sees the result
        hanako.ask("room_kick_user", new JSONObject().put("user_id", taro.userId));
        // Waits for the dialog that carries the kick message, since other dialogs may show first.
        waitFor(() -> AppDriver.dialog() != null && str(R.string.ac_end_kick).equals(message(AppDriver.dialog())), 5000);
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(300);
        // After the kick message, the result dialog's ads button closes it and then the watch
        // screen.
        AppDriver.dialog().findViewById(R.id.Button_Ok_Ads).performClick();
        app.run(300);
        assertTrue(watch.isFinishing());

        // a live that ends shows its viewers the result
        Peer kumi = new Peer("Kumi");
        // A second live, to check the ending path separately from the kick.
        int other = kumi.goLive("normal");
        Activity second = watchPastTheAd(other);
        // The host ends her live; the viewer is shown the result dialog.
        kumi.ask("room_finish", new JSONObject());
        // The result dialog is recognised by its Button_Ok_Ads.
        waitFor(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.Button_Ok_Ads) != null, 5000);
        AppDriver.dialog().findViewById(R.id.Button_Ok_Ads).performClick();
        app.run(300);
        assertTrue(second.isFinishing());
    }

    /** The list's rows as the list shows them. */
    private static List<String> rowTexts(ListView rows) {
        // Builds each row anew through the adapter and collects all of its texts, not only the
        // names.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(rows.getAdapter().getView(i, null, rows)));
        }
        return out;
    }

    private static void tapRow(ListView rows, int position) {
        // The freshly built row view, the position and an id equal to the position go to the
        // list's click listener, as a tap on that row would.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    /** The texts of a live screen's comment rows, newest first. */
    private static List<String> comments(Activity live) {
        // The comment list lives inside the comment-list fragment's layout; its RecyclerView is
        // found there.
        androidx.recyclerview.widget.RecyclerView list = live.findViewById(R.id.Fragment_Comment_List).findViewById(R.id.Recycler_View);
        List<String> out = new ArrayList<>();
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for each position, so the texts do not depend on which
            // rows the RecyclerView has laid out.
            androidx.recyclerview.widget.RecyclerView.ViewHolder vh = adapter.createViewHolder(list, adapter.getItemViewType(i));
            bind(adapter, vh, i);
            // A row's texts are joined with spaces, so one string per comment can be compared with
            // a formatted resource.
            out.add(String.join(" ", AppDriver.texts(vh.itemView)));
        }
        return out;
    }

    /**
     * The adapter is typed with a wildcard; this unchecked cast lets onBindViewHolder take the
     * holder that the same adapter created.
     */
    @SuppressWarnings("unchecked")
    private static <VH extends androidx.recyclerview.widget.RecyclerView.ViewHolder> void bind(
            androidx.recyclerview.widget.RecyclerView.Adapter<VH> adapter, androidx.recyclerview.widget.RecyclerView.ViewHolder vh, int i) {
        adapter.onBindViewHolder((VH) vh, i);
    }

    @Test
    public void aViewerJoinsALiveFromTheListTalksWithItAndLeavesWithTheResult() throws Exception {
        // registered() rather than signedIn(), since the app goes through its launch flow here.
        registered();
        Peer hanako = new Peer("Hanako");
        int liveId = hanako.goLive("normal");
        // Taro watching Hanako puts her among the popular hosts, so her row is the first.
        taro.relation("watch").add(hanako.account.userId);
        List<String> heard = new ArrayList<>();
        // Every join, comment and leave the host hears goes into one list, in the order heard.
        hanako.socket.on("room_join", a -> heard.add("join " + a[0]));
        hanako.socket.on("room_comment", a -> heard.add("comment " + a[0]));
        hanako.socket.on("room_leave", a -> heard.add("leave " + a[0]));
        Activity main = launched();
        main.findViewById(R.id.Button_Live).performClick();
        waitFor(() -> app.current() instanceof LiveListActivity && ((ListView) app.current().findViewById(R.id.List_View)).getCount() > 0, 8000);
        tapRow(app.current().findViewById(R.id.List_View), 0);
        // The join reaching the host is the first event, so the test waits for it.
        waitFor(() -> !heard.isEmpty(), 8000);
        app.run(500);
        Activity watch = app.current();
        assertEquals("yudo.work.saitosan.activity.LiveWatchActivity", watch.getClass().getName());
        assertTrue(AppDriver.texts(watch.findViewById(R.id.Fragment_Header)).contains("Hanako"));
        // The join event carries Taro's name.
        assertTrue(heard.toString(), heard.get(0).contains("Taro"));

        EditText input = watch.findViewById(R.id.EditText_Comment);
        input.setText("Good evening");
        watch.findViewById(R.id.Button_Send).performClick();
        app.run(1000);
        // Taro's comment is the host's second event, after the join.
        assertTrue(heard.toString(), heard.get(1).contains("Good evening"));
        // The comment list is newest first, so Taro's comment is at index 0.
        assertTrue(comments(watch).toString(), comments(watch).get(0).contains("Good evening"));

        hanako.ask("room_comment", new JSONObject().put("text", "Welcome, Taro"));
        app.run(800);
        assertTrue(comments(watch).toString(), comments(watch).get(0).contains("Welcome, Taro"));
        // The backend keeps two comments, Taro's and Hanako's.
        assertEquals(2, live().sockets().lives.get(liveId).comments.size());

        Peer jiro = new Peer("Jiro");
        assertTrue(jiro.ask("room_start_join", new JSONObject().put("room_id", liveId)).optBoolean("ok"));
        // use_ticket false is passed on joining.
        assertTrue(jiro.ask("room_finish_join", new JSONObject().put("use_ticket", false)).optBoolean("ok"));
        // An emotion is emitted without waiting for an answer; viewers see it as a comment.
        jiro.socket.emit("room_emotion", new JSONObject().put("id", 1));
        app.run(800);
        Resources res = watch.getResources();
        // The emotion with id 1 shows as ac_emotion_comment filled with Jiro's name and the
        // ac_emotion_1 text.
        assertTrue(comments(watch).toString(), comments(watch).get(0).contains(
                res.getString(R.string.ac_emotion_comment, "Jiro", res.getString(R.string.ac_emotion_1))));

        // leaving: the host hears it, the result shows, and its button goes back to the list
        watch.findViewById(R.id.Fragment_Header).findViewById(R.id.Button_Back).performClick();
        // 800 ms for the leave to reach the host and the result dialog to open.
        app.run(800);
        // The host's last event is Taro's leave, carrying his user id.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith("leave") && heard.get(heard.size() - 1).contains(taro.userId));
        Dialog result = AppDriver.dialog();
        assertNotNull(result);
        result.findViewById(R.id.Button_Ok_Ads).performClick();
        app.run(800);
        assertEquals(LiveListActivity.class, app.current().getClass());
        // After Taro left, only Jiro remains a member; the host is not counted among members.
        assertEquals(1, live().sockets().lives.get(liveId).members.size());
    }

    /** Opens the live on the watch screen, as the list's row does. */
    private Activity watch(int liveId) throws Exception {
        // the first join of a run always shows the ad
        Globals.firstLiveAdShown = false;
        // Opened as the list's row opens it, with the live id in the intent.
        Activity watch = app.start(yudo.work.saitosan.activity.LiveWatchActivity.createIntent(
                Robolectric.buildActivity(Activity.class).get(), liveId), 300);
        // joined, or told why not
        waitFor(() -> AppDriver.dialog() != null, 8000);
        // A further 300 ms after the first dialog, so dialogs shown in the same pass are present
        // too.
        app.run(300);
        // Asserted by name because LiveWatchActivity is only referenced by its qualified name
        // here.
        assertEquals("yudo.work.saitosan.activity.LiveWatchActivity", watch.getClass().getName());
        return watch;
    }

    /** Joins a live and closes the ad that joining shows. */
    private Activity watchPastTheAd(int liveId) throws Exception {
        // watch() cleared firstLiveAdShown, so the first dialog is the ad; closing it leaves the
        // watch screen usable.
        Activity watch = watch(liveId);
        AppDriver.dialog().findViewById(R.id.Button_Close).performClick();
        app.run(200);
        return watch;
    }

    /** Buys a live item as the account's app would: buy_item with the live in its option. */
    private StandInBackend.Call buy(StandInBackend.Account buyer, int itemId, JSONObject option) throws Exception {
        // Goes straight to the backend's answer rather than through the app: a purchase by another
        // account's app.
        StandInBackend.Call call = app.backend.new Call();
        call.method = "buy_item";
        call.params.put("app_id", buyer.appId);
        call.params.put("item_id", String.valueOf(itemId));
        // The option is sent as a JSON string, the way the app's calls carry it.
        call.params.put("option", option.toString());
        app.backend.answer(call);
        return call;
    }


    /** The live list's start button: the live creation screen, whose tags have loaded. */
    private Activity createScreen() throws Exception {
        // liveList() waits for the lives to load, and with liveListGuideShown reset the list shows
        // its guide dialog, dismissed here.
        Activity list = liveList();
        AppDriver.dialog().dismiss();
        list.findViewById(R.id.Button_Start).performClick();
        // Waits for another screen to take the top, then 800 ms more for its tags to load.
        waitFor(() -> app.current() != list, 5000);
        app.run(800);
        Activity create = app.current();
        assertEquals("yudo.work.saitosan.activity.CreateLiveHostActivity", create.getClass().getName());
        return create;
    }

    /** Agrees to the rules in the start confirmation and starts. */
    private void confirmStart() throws Exception {
        Dialog confirm = AppDriver.dialog();
        Activity create = app.current();
        // The rules check is clicked before the start button.
        confirm.findViewById(R.id.Button_Confirm_Check).performClick();
        confirm.findViewById(R.id.Button_Start).performClick();
        // an answer in a dialog, or the host screen
        waitFor(() -> (AppDriver.dialog() != null && AppDriver.dialog() != confirm) || app.current() != create, 8000);
        // Whichever came, the answer or the host screen, gets 500 ms more to settle.
        app.run(500);
    }

    /** Taps a comment row of a live screen and picks the action of the menu with that label. */
    private void rowAction(Activity live, int row, String action) throws Exception {
        // Builds and binds a holder for the row as comments() does, then clicks its item view,
        // which opens the row's menu.
        androidx.recyclerview.widget.RecyclerView list = live.findViewById(R.id.Fragment_Comment_List).findViewById(R.id.Recycler_View);
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = list.getAdapter();
        androidx.recyclerview.widget.RecyclerView.ViewHolder vh = adapter.createViewHolder(list, adapter.getItemViewType(row));
        bind(adapter, vh, row);
        vh.itemView.performClick();
        app.run(300);
        // The menu is an AlertDialog with a list of actions.
        android.app.AlertDialog menu = (android.app.AlertDialog) AppDriver.dialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            // An action item is either a UserAction, matched by its note, or another object,
            // matched by toString().
            if (action.equals(item instanceof UserAction ? ((UserAction) item).note : item.toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                app.run(300);
                return;
            }
        }
        // Names the action and how many were offered when none matched.
        throw new AssertionError("no " + action + " in " + items.getAdapter().getCount() + " actions");
    }

    /**
     * The device's AAC encoder, as a phone has one: Robolectric's default codec takes 512 bytes a
     * buffer, less than the app's audio frames; this one takes them and produces nothing.
     */
    private static void aacEncoder() {
        // Registers an encoder for AAC at 44100 Hz stereo under a codec name, and a matching codec
        // with 8192-byte input and output buffers.
        String name = "c2.android.aac.encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).setIsEncoder(true).build())
                .build());
        // The callback is empty, so the codec never writes output; tests that call aacEncoder()
        // get a session that runs without audio output.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> { }));
    }

    @Test
    public void aHostStartsALiveMeetsItsViewersKicksOneAndEndsWithTheResult() throws Exception {
        signedIn();
        // Without the encoder the video live ends in the error dialog, as the test after this one
        // checks.
        aacEncoder();
        live().tags.add("Music");
        // The chip item: item 901, chip 7, named Rose, priced 30 points.
        live().chipItem(901, 7, "Rose", 30);
        Activity create = createScreen();
        // The normal start button is the one that leads to a video live here.
        create.findViewById(R.id.Button_Start_Normal).performClick();
        app.run(300);
        confirmStart();
        Activity host = app.current();
        assertEquals("yudo.work.saitosan.activity.LiveHostActivity", host.getClass().getName());
        // Starting closes the creation screen behind the host screen.
        assertTrue(create.isFinishing());
        // The live this account hosts on the backend.
        LiveSockets.Live onAir = live().sockets().hostedBy(taro);
        assertEquals("normal", onAir.liveType);
        assertTrue(AppDriver.texts(host.findViewById(R.id.Fragment_Header)).contains("Taro"));
        // the media socket is up: the mic goes off, the camera on
        waitFor(LiveBroadcastSession::isRunning, 5000);
        // The mic button turns the session's mic off.
        host.findViewById(R.id.Button_Mic).performClick();
        assertEquals(false, LiveBroadcastSession.getInstance().getMicEnabled());
        // The camera button turns raw video on.
        host.findViewById(R.id.Button_Camera).performClick();
        app.run(300);
        assertEquals(true, LiveBroadcastSession.getInstance().getRawVideo());

        Peer hanako = new Peer("Hanako");
        hanako.account.profile.put("point", 100);
        List<String> heard = new ArrayList<>();
        hanako.socket.on("room_kicked", a -> heard.add("kicked"));
        hanako.socket.on("room_end", a -> heard.add("end"));
        // Hanako joins with the same two-step start and finish.
        hanako.ask("room_start_join", new JSONObject().put("room_id", onAir.id));
        hanako.ask("room_finish_join", new JSONObject());
        app.run(500);
        // Her join shows as the host's newest comment.
        assertTrue(comments(host).toString(), comments(host).get(0).equals(str(R.string.ac_room_join_message, "Hanako")));
        hanako.ask("room_comment", new JSONObject().put("text", "Hi Taro"));
        // Hanako buys the Rose chip for Taro in this live; the host sees it as a chip comment.
        buy(hanako.account, 901, new JSONObject().put("user_id", taro.userId).put("broadcast_id", onAir.id));
        app.run(1500);
        // The chip notice is newest, her comment just below it.
        assertTrue(comments(host).toString(), comments(host).get(0).equals(str(R.string.ac_comment_getchip, "Hanako", "Rose")));
        assertTrue(comments(host).toString(), comments(host).get(1).contains("Hi Taro"));

        // the host sends Hanako out from her comment's menu
        rowAction(host, 1, str(R.string.ac_comment_kick_user));
        // The kick asks for confirmation first.
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(1000);
        // Hanako hears only the kick, and the live no longer holds her as a member.
        assertEquals(List.of("kicked"), heard);
        assertTrue(onAir.kicked.contains(hanako.account.userId));
        assertEquals(0, onAir.members.size());

        // ending: everyone in the live hears it, and the host sees the result
        host.findViewById(R.id.Fragment_Header).findViewById(R.id.Button_Back).performClick();
        // The back button asks whether to end.
        app.run(300);
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(1500);
        // Ending removes the live from the backend's hosted lives.
        assertNull(live().sockets().hostedBy(taro));
        Dialog result = AppDriver.dialog();
        // The result dialog's ads button reveals the result layout, whose OK button then goes back
        // to the list.
        result.findViewById(R.id.Button_Ok_Ads).performClick();
        app.run(300);
        assertEquals(View.VISIBLE, result.findViewById(R.id.Layout_Result).getVisibility());
        result.findViewById(R.id.Button_Ok).performClick();
        app.run(800);
        assertEquals(LiveListActivity.class, app.current().getClass());
    }

    /** With pictures decoded as on a phone: the video frame is drawn, and with no AAC codec the encoder fails. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVideoLiveDrawsItsFrameAndWithoutACodecEndsInTheErrorDialog() throws Exception {
        // No aacEncoder() here, so the encoder fails to start.
        signedIn();
        // Starts a normal live exactly as the host test does, up to the host screen.
        Activity create = createScreen();
        create.findViewById(R.id.Button_Start_Normal).performClick();
        app.run(300);
        confirmStart();
        assertEquals("yudo.work.saitosan.activity.LiveHostActivity", app.current().getClass().getName());
        // the host screen's guide shows too
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && AppDriver.texts(d.getWindow().getDecorView()).contains(str(R.string.error_common_message))), 8000);
    }

    /** Picks the row with the given text of the list dialog showing now. */
    private void pick(String text) throws Exception {
        // The dialog showing now must be an AlertDialog with a list.
        ListView items = ((android.app.AlertDialog) AppDriver.dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches on the item's toString(), the label the list shows.
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                app.run(200);
                return;
            }
        }
        // Fails when no item has that text.
        throw new AssertionError("no " + text);
    }

    @Test
    public void startingALiveNeedsAConfirmedAddressAndItsPriceInPoints() throws Exception {
        signedIn();
        aacEncoder();
        // A radio live costs 100 points.
        live().createPoints.put("radio", 100);
        UserProfile me = ((SaitoApplication) RuntimeEnvironment.getApplication()).getLoginUser();
        // The login user has no confirmed address, so starting is refused before any price is
        // asked.
        me.hasEmail = false;
        Activity create = createScreen();
        create.findViewById(R.id.Button_Start_Normal).performClick();
        app.run(300);
        confirmStart();
        assertEquals(str(R.string.need_confirm_email), message(AppDriver.dialog()));
        // No live was created on the backend.
        assertNull(live().sockets().hostedBy(taro));
        AppDriver.dialog().dismiss();
        me.hasEmail = true;

        // a radio live costs 100 points: with 50 the price is shown with the shop's button
        taro.profile.put("point", 50);
        // With 50 points against a price of 100, the price dialog's button becomes the shop
        // button.
        create.findViewById(R.id.Button_Start_Radio).performClick();
        app.run(300);
        confirmStart();
        Dialog price = AppDriver.dialog();
        // The button reads buy_point instead of spending.
        assertEquals(str(R.string.buy_point), ((TextView) price.findViewById(R.id.Button_Use_Point)).getText().toString());
        price.findViewById(R.id.Button_Use_Point).performClick();
        // The button starts the in-app shop.
        assertEquals("yudo.work.saitosan.activity.ShopInAppActivity",
                org.robolectric.Shadows.shadowOf(create).peekNextStartedActivity().getComponent().getClassName());
        // Both started-activity queues are drained, so later checks see no leftover shop start.
        org.robolectric.Shadows.shadowOf(create).getNextStartedActivityForResult();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(live().sockets().hostedBy(taro));

        // spent elsewhere after the price was shown: the server's shortage answer
        taro.profile.put("point", 500);
        // With 500 points the price dialog offers to spend them.
        create.findViewById(R.id.Button_Start_Radio).performClick();
        app.run(300);
        confirmStart();
        price = AppDriver.dialog();
        // The points fall to 20 after the dialog was shown, so the app's check passes but the
        // backend answers with a shortage.
        taro.profile.put("point", 20);
        price.findViewById(R.id.Button_Use_Point).performClick();
        app.run(1000);
        // The shortage shows in a dialog with the lack-of-points title.
        assertEquals(str(R.string.ac_host_create_paying_lack_point_title),
                ((TextView) AppDriver.dialog().findViewById(R.id.Text_Dialog_Title)).getText().toString());
        AppDriver.dialog().dismiss();

        taro.profile.put("point", 500);
        create.findViewById(R.id.Button_Start_Radio).performClick();
        app.run(300);
        confirmStart();
        // With enough points the live starts.
        AppDriver.dialog().findViewById(R.id.Button_Use_Point).performClick();
        app.run(2000);
        // 500 minus the radio price of 100.
        assertEquals(400, taro.profile.getInt("point"));
        assertEquals("radio", live().sockets().hostedBy(taro).liveType);
        assertEquals("yudo.work.saitosan.activity.LiveHostActivity", app.current().getClass().getName());
    }

    @Test
    public void theHostsGenresAndSwitchesGoWithTheLiveAndAreKeptForNextTime() throws Exception {
        signedIn();
        aacEncoder();
        // Two genres are offered, Music and Talk.
        live().tags.add("Music");
        live().tags.add("Talk");
        // chosen on an earlier visit; "Old" is no longer offered
        prefs().edit().putString("KEY_SELECTED_TAGS", "Music,Old").apply();
        // Loading the tags drops the stored "Old", which is not offered, and keeps "Music".
        Activity create = createScreen();
        assertEquals("Music", prefs().getString("KEY_SELECTED_TAGS", null));
        assertEquals(View.VISIBLE, create.findViewById(R.id.View_Tags).getVisibility());
        // one genre more, from the genre picker
        create.findViewById(R.id.Layout_Setting_Genre).performClick();
        app.run(300);
        Dialog genres = AppDriver.dialog();
        ViewGroup offered = genres.findViewById(R.id.List_Tags);
        assertEquals(List.of("Music", "Talk"), AppDriver.texts(offered));
        // Picks Talk, the second genre offered.
        offered.getChildAt(1).performClick();
        genres.findViewById(R.id.Button_Select).performClick();
        app.run(300);
        assertTrue(AppDriver.texts(create.findViewById(R.id.View_Tags)).containsAll(List.of("Music", "Talk")));
        TextView status = create.findViewById(R.id.Text_Status_Push);
        // The push setting status starts at none.
        assertEquals(str(R.string.ac_host_create_setting_status_none), status.getText().toString());

        // Opens the push settings; the watchers' button opens its choice list.
        create.findViewById(R.id.Layout_Setting_Push).performClick();
        create.findViewById(R.id.Button_Push_Watch).performClick();
        app.run(200);
        pick(str(R.string.ac_host_create_setting_push_dont_send));
        // The chosen text shows on the button followed by a down mark.
        assertEquals(str(R.string.ac_host_create_setting_push_dont_send) + "▼",
                ((TextView) create.findViewById(R.id.Button_Push_Watch)).getText().toString());
        // Clicking the setting row again shows the status as changed.
        create.findViewById(R.id.Layout_Setting_Push).performClick();
        assertEquals(str(R.string.ac_host_create_setting_status_changed), status.getText().toString());

        // someone on this account is already on air elsewhere
        Peer elsewhere = new Peer(taro);
        // Taro's own account goes on air from another device.
        int first = elsewhere.goLive("normal");
        create.findViewById(R.id.Button_Start_Chat).performClick();
        app.run(300);
        confirmStart();
        // Starting then is refused with the already-on-air message.
        assertEquals("You are already on air.", message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();
        // Ending that live lets the next start go through.
        elsewhere.ask("room_finish", new JSONObject());

        create.findViewById(R.id.Button_Start_Chat).performClick();
        app.run(300);
        confirmStart();
        LiveSockets.Live onAir = live().sockets().hostedBy(taro);
        // The new live has a different id from the one ended.
        assertTrue(onAir.id != first);
        assertEquals("chatroom", onAir.liveType);
        // The live carries both genres picked, and they are saved for the next visit.
        assertEquals(List.of("Music", "Talk"), onAir.tags);
        assertEquals("Music,Talk", prefs().getString("KEY_SELECTED_TAGS", null));
        // Only the watchers' notice was turned off; the friends' notice stays on.
        assertEquals(false, onAir.settings.getBoolean("push_watch"));
        assertEquals(true, onAir.settings.getBoolean("push_friend"));
        // a chat room has no video: no media session
        assertEquals(false, LiveBroadcastSession.isRunning());
        // Only the changed setting is stored in the preferences.
        assertEquals("{\"push_watch\":false}", prefs().getString("KEY_LIVE_SETTING", null));
    }

    @Test
    public void theHostRemovesACommentAndBuysMoreTimeWithinTheRules() throws Exception {
        signedIn();
        // The same extension item as before: 100 points for 1800 seconds.
        live().extendItem(200001, "30 minutes more", 100, 1800);
        Activity create = createScreen();
        // A chat live, so no video session is needed.
        create.findViewById(R.id.Button_Start_Chat).performClick();
        app.run(300);
        confirmStart();
        Activity host = app.current();
        LiveSockets.Live onAir = live().sockets().hostedBy(taro);
        Peer hanako = new Peer("Hanako");
        List<String> heard = new ArrayList<>();
        hanako.socket.on("room_remove_comment", a -> heard.add(a[0].toString()));
        hanako.ask("room_start_join", new JSONObject().put("room_id", onAir.id));
        hanako.ask("room_finish_join", new JSONObject());
        hanako.ask("room_comment", new JSONObject().put("text", "Spam"));
        // Two rows: Hanako's join message and her comment.
        waitFor(() -> comments(host).size() == 2, 5000);

        // the delete mark of her comment
        androidx.recyclerview.widget.RecyclerView list = host.findViewById(R.id.Fragment_Comment_List).findViewById(R.id.Recycler_View);
        // Row 0 is her comment, since the list is newest first.
        androidx.recyclerview.widget.RecyclerView.ViewHolder vh = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        bind(list.getAdapter(), vh, 0);
        // The delete mark removes the comment and shows the removed_comment message.
        vh.itemView.findViewById(R.id.Image_Delete).performClick();
        waitFor(() -> comments(host).size() == 1, 5000);
        assertEquals(str(R.string.ac_removed_comment), message(AppDriver.dialog()));
        // The backend no longer holds the comment; the join message was never one of its comments.
        assertEquals(0, onAir.comments.size());
        // The viewer is told of the removal too.
        waitFor(() -> heard.size() == 1, 5000);
        AppDriver.dialog().dismiss();

        // more time: bought in the shop's dialog, announced to the live
        host.findViewById(R.id.Button_Extend).performClick();
        // 1500 ms for the shop's purchase dialog to load the extension item.
        app.run(1500);
        Dialog buying = AppDriver.dialog();
        // Buying in the shop's dialog.
        buying.findViewById(R.id.purchase_button).performClick();
        waitFor(() -> comments(host).get(0).equals(str(R.string.ac_extend_info, 30)), 8000);
        // 500 minus 100 points.
        assertEquals(400, taro.profile.getInt("point"));
        // One extension recorded on the live.
        assertEquals(1, onAir.extensions);
        buying.dismiss();
        app.run(200);

        // not in the last minute, and three times at most
        BroadcastState.getInstance().setDeadline(50);
        // 50 seconds left is within the last minute, so extending is refused.
        host.findViewById(R.id.Button_Extend).performClick();
        app.run(300);
        assertEquals(str(R.string.ac_extend_fail_by_girigiri), message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();
        // 600 seconds left is outside the last minute.
        BroadcastState.getInstance().setDeadline(600);
        // With viewCount at 3 the app refuses with ac_extend_max.
        BroadcastState.getInstance().viewCount = 3;
        host.findViewById(R.id.Button_Extend).performClick();
        app.run(300);
        assertEquals(str(R.string.ac_extend_max), message(AppDriver.dialog()));
    }

    private static String message(Dialog dialog) {
        // Reads the dialog's Text_Message view; a dialog without one fails here with a
        // NullPointerException.
        return ((TextView) dialog.findViewById(R.id.Text_Message)).getText().toString();
    }


    /** The live list's free slot of a special room: its button opens the special live's form. */
    private Activity specialForm(int roomId) throws Exception {
        // The room becomes a special room, so the list shows a free slot for it as its first row.
        live().specialRooms.add(roomId);
        ListView rows = liveList().findViewById(R.id.List_View);
        // Closes the list guide that liveList() leaves showing.
        AppDriver.dialog().dismiss();
        // The slot's rent button is found in a freshly built row and clicked.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.Button_LiveRent).performClick();
        // 1500 ms, so the form opens and its price dialog loads.
        app.run(1500);
        assertEquals(CreateSpecialHostActivity.class, app.current().getClass());
        return app.current();
    }

    /** A special live in the room, made by the host's app, which hosts it from its live socket. */
    private int specialLive(Peer host, int roomId, String title, int viewPoint) throws Exception {
        // Creates the special live as the host's app would, straight on the backend.
        StandInBackend.Call create = app.backend.new Call();
        create.method = "special_broadcast_create";
        create.params.put("app_id", host.account.appId);
        create.params.put("room_id", String.valueOf(roomId));
        create.params.put("title", title);
        create.params.put("view_point", String.valueOf(viewPoint));
        // Capacity is fixed at 30 for special lives made this way.
        create.params.put("capacity", "30");
        // The backend answers "ok" when the room is free.
        assertEquals("ok", app.backend.answer(create).getString("result"));
        // Returns the id of the live now in that room.
        return live().specialLive(roomId).id;
    }

    @Test
    public void aSpecialLiveIsCreatedInAFreeSlotOfTheListForItsPriceAndGoesOnAirForItsCreator() throws Exception {
        signedIn();
        aacEncoder();
        // Opens the form of room 3.
        Activity form = specialForm(3);
        // the price is asked first
        Dialog price = AppDriver.dialog();
        // The form asks to pay 100 points first.
        assertEquals(str(R.string.ac_paying_for_watch_point, 100), ((TextView) price.findViewById(R.id.Text_NeedPoint)).getText().toString());
        price.findViewById(R.id.Button_Yes).performClick();
        app.run(300);
        // The form shows a 60-minute time and a 50 percent share of points.
        assertEquals(str(R.string.ac_host_special_time, 60), ((TextView) form.findViewById(R.id.Text_LiveTime)).getText().toString());
        assertEquals(str(R.string.ac_host_special_point_got, 50), ((TextView) form.findViewById(R.id.Text_GotPointPercent)).getText().toString());
        ((Spinner) form.findViewById(R.id.Spinner_Point)).setSelection(2);
        ((Spinner) form.findViewById(R.id.Spinner_MaxViewer)).setSelection(0);
        ((EditText) form.findViewById(R.id.EditText_LiveName)).setText("Friday songs");
        // Spinner positions 2 and 0 and the title were set above; this clicks the rules check.
        form.findViewById(R.id.Button_Confirm_Check).performClick();

        // the slot was taken meanwhile: it is busy until that live ends, and the time left is shown
        Peer hanako = new Peer("Hanako");
        // Hanako needs points to make her special live.
        hanako.account.profile.put("point", 1000);
        // Hanako takes room 3 before Taro starts.
        specialLive(hanako, 3, "Quiz night", 0);
        // Taro's start is refused with the busy dialog.
        form.findViewById(R.id.Button_Start).performClick();
        app.run(1500);
        Dialog busy = AppDriver.dialog();
        assertTrue(AppDriver.texts(busy.getWindow().getDecorView()).contains(str(R.string.live_special_busy)));
        busy.dismiss();
        // Ending Hanako's live frees the room.
        hanako.ask("room_finish", new JSONObject());

        form.findViewById(R.id.Button_Start).performClick();
        waitFor(() -> app.current() != form, 5000);
        app.run(500);
        // 500 minus the 100-point price.
        assertEquals(400, taro.profile.getInt("point"));
        JSONObject sent = live().specialRequests.get(3);
        assertEquals("Friday songs", sent.getString("title"));
        // Spinner position 2 sent view_point 50.
        assertEquals("50", sent.getString("view_point"));
        // Spinner position 0 sent capacity 10.
        assertEquals("10", sent.getString("capacity"));
        // With no message written, the default friend notice is sent.
        assertEquals(str(R.string.ac_host_create_friend_notify_message_defaul), sent.getString("message"));
        // The login user's points follow the purchase too, at 400.
        assertEquals(400, ((SaitoApplication) RuntimeEnvironment.getApplication()).getLoginUser().point);
        LiveSockets.Live special = live().specialLive(3);
        assertEquals(50, special.viewPoint);
        assertEquals(10, special.capacity);
        // on air, hosted by its creator from the host screen
        Activity host = app.current();
        assertEquals("yudo.work.saitosan.activity.LiveHostActivity", host.getClass().getName());
        assertTrue(form.isFinishing());
        // The special live is hosted by Taro from the host screen.
        assertEquals(special, live().sockets().hostedBy(taro));
        // The live has a host client, the socket that hosts it.
        assertNotNull(special.hostClient);
        assertTrue(AppDriver.texts(host.findViewById(R.id.Fragment_Header)).contains("Taro"));
    }

    @Test
    public void theSpecialFormAsksForANameOfThirtyLettersTheRulesAndMoreThanItsPrice() throws Exception {
        signedIn();
        // Opens the form of room 2 and pays first.
        Activity form = specialForm(2);
        AppDriver.dialog().findViewById(R.id.Button_Yes).performClick();
        app.run(200);
        EditText name = form.findViewById(R.id.EditText_LiveName);
        View start = form.findViewById(R.id.Button_Start);

        // With no name, start shows the missing-name message.
        start.performClick();
        app.run(300);
        assertEquals(str(R.string.ac_host_special_miss_name), message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();
        // 34 characters is 4 too many for the 30 allowed, and the message says so.
        name.setText("1234567890123456789012345678901234");
        start.performClick();
        app.run(300);
        assertEquals(str(R.string.ac_host_special_title_too_long, 4), message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();
        // Exactly 30 characters, accepted.
        name.setText("A special live of thirty chars");
        start.performClick();
        app.run(300);
        // The rules check is not yet ticked, so the hint message shows.
        assertEquals(str(R.string.ac_host_create_hint_message), message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();
        // a friends' notice needs its message
        form.findViewById(R.id.Button_Confirm_Check).performClick();
        ((EditText) form.findViewById(R.id.EditText_Message)).setText("  ");
        // A message of spaces counts as empty.
        start.performClick();
        app.run(300);
        assertEquals(str(R.string.ac_host_create_friend_notify_message_empty), message(AppDriver.dialog()));
        AppDriver.dialog().dismiss();
        // Nothing was created in room 2.
        assertNull(live().specialLive(2));

        // the price must stay below the points held: 100 of 100 is not enough
        UserProfile me = ((SaitoApplication) RuntimeEnvironment.getApplication()).getLoginUser();
        // 100 points against a price of 100 is not enough.
        me.point = 100;
        // Turning the friends' notice off means no message is sent and the setting is saved as
        // false.
        form.findViewById(R.id.Button_PushNotify_Check).performClick();
        start.performClick();
        app.run(300);
        assertEquals(str(R.string.ac_host_create_paying_lack_point_title),
                ((TextView) AppDriver.dialog().findViewById(R.id.Text_Dialog_Title)).getText().toString());
        AppDriver.dialog().dismiss();
        // With 500 points the special live is created.
        me.point = 500;
        start.performClick();
        app.run(1000);
        assertEquals("A special live of thirty chars", live().specialRequests.get(2).getString("title"));
        // The request has no message field.
        assertTrue(!live().specialRequests.get(2).has("message"));
        assertEquals(false, prefs().getBoolean("KEY_MESSAGE_SETTING", true));
    }

    @Test
    public void aViewerJoinsASpecialLiveFromItsSlotForItsViewPointsAndHearsItsHost() throws Exception {
        signedIn();
        // Room 1 is a special room.
        live().specialRooms.add(1);
        Peer hanako = new Peer("Hanako");
        hanako.account.profile.put("point", 1000);
        // Hanako's special live costs 50 points to watch.
        int liveId = specialLive(hanako, 1, "Quiz night", 50);
        ListView rows = liveList().findViewById(R.id.List_View);
        // Closes the list guide.
        AppDriver.dialog().dismiss();
        // The slot's row shows the live's title and its host.
        assertTrue(rowTexts(rows).toString(), rowTexts(rows).containsAll(List.of("Quiz night", "Hanako")));

        tapRow(rows, 0);
        waitFor(() -> AppDriver.dialog() != null, 8000);
        Activity watch = app.current();
        Dialog pay = AppDriver.dialog();
        // The pay dialog shows the 50 needed and the 500 held.
        assertEquals(str(R.string.ac_paying_for_watch_point, 50), ((TextView) pay.findViewById(R.id.Text_NeedPoint)).getText().toString());
        assertEquals(str(R.string.ac_paying_for_watch_point, 500), ((TextView) pay.findViewById(R.id.Text_HavingPoint)).getText().toString());
        // Paying joins the live.
        pay.findViewById(R.id.Button_UsePoint).performClick();
        app.run(1500);
        // 500 minus 50.
        assertEquals(450, taro.profile.getInt("point"));
        assertTrue(live().sockets().lives.get(liveId).members.containsKey(taro.userId));
        assertTrue(AppDriver.texts(watch.findViewById(R.id.Fragment_Header)).contains("Hanako"));
        hanako.ask("room_comment", new JSONObject().put("text", "Welcome to the quiz"));
        app.run(800);
        assertTrue(comments(watch).toString(), comments(watch).get(0).contains("Welcome to the quiz"));
    }

    @Test
    public void aViewerSendsAChipToTheHostAndSeesTheChipsOfOthers() throws Exception {
        signedIn();
        // Chip 7, Rose, at 30 points, under item 901.
        live().chipItem(901, 7, "Rose", 30);
        Peer hanako = new Peer("Hanako");
        int liveId = hanako.goLive("normal");
        List<String> heard = new ArrayList<>();
        // Hanako records the chip events she receives.
        hanako.socket.on("room_chip", a -> heard.add(a[0].toString()));
        Activity watch = watchPastTheAd(liveId);

        // The chip button opens the chip bar.
        watch.findViewById(R.id.Image_Chip_Button).performClick();
        app.run(500);
        ViewGroup chips = watch.findViewById(R.id.Layout_Chips_Root);
        // One chip offered, with its 30-point price.
        assertEquals(1, chips.getChildCount());
        assertTrue(AppDriver.texts(chips).contains(str(R.string.chip_price_pt, 30)));
        // Choosing the chip opens the purchase dialog.
        chips.getChildAt(0).performClick();
        app.run(1500);
        Dialog buying = AppDriver.dialog();
        assertTrue(AppDriver.texts(buying.getWindow().getDecorView()).contains("Rose"));
        buying.findViewById(R.id.purchase_button).performClick();
        app.run(2500);
        // 500 minus 30.
        assertEquals(470, taro.profile.getInt("point"));
        // One chip event, carrying chip 7 and Taro's user id.
        assertTrue(heard.toString(), heard.size() == 1 && heard.get(0).contains("\"chip_id\":7") && heard.get(0).contains("\"user_id\":\"" + taro.userId + "\""));
        buying.dismiss();
        app.run(500);
        // The chip notice is among the comments, not necessarily the newest.
        assertTrue(comments(watch).toString(), comments(watch).contains(str(R.string.ac_comment_getchip, "Taro", "Rose")));

        // another viewer's chip
        Peer jiro = new Peer("Jiro");
        // Jiro needs 100 points for his chip.
        jiro.account.profile.put("point", 100);
        jiro.ask("room_start_join", new JSONObject().put("room_id", liveId));
        jiro.ask("room_finish_join", new JSONObject());
        app.run(500);
        // Jiro buys a Rose for Hanako, and Taro sees it.
        buy(jiro.account, 901, new JSONObject().put("user_id", hanako.account.userId).put("broadcast_id", liveId));
        app.run(1500);
        // 100 minus 30.
        assertEquals(70, jiro.account.profile.getInt("point"));
        assertTrue(comments(watch).toString(), comments(watch).get(0).equals(str(R.string.ac_comment_getchip, "Jiro", "Rose")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNiceChipOnAViewersCommentShowsItsNoticeInTheCommentList() throws Exception {
        signedIn();
        // Chip 8, Nice, at 10 points, under item 103.
        live().chipItem(103, 8, "Nice", 10);
        Peer hanako = new Peer("Hanako");
        // Hanako needs points for the nice chips.
        hanako.account.profile.put("point", 100);
        int liveId = hanako.goLive("normal");
        Activity watch = watchPastTheAd(liveId);
        Peer jiro = new Peer("Jiro");
        jiro.ask("room_start_join", new JSONObject().put("room_id", liveId));
        jiro.ask("room_finish_join", new JSONObject());
        // Jiro's comment id, which the nice chip targets.
        int commentId = jiro.ask("room_comment", new JSONObject().put("text", "Hello")).getInt("id");
        app.run(500);

        // an icon that cannot be read is fetched once, and the next notice fetches it again
        app.backend.pictures.put("live/item_103.png", new byte[] {1, 2, 3});
        // The nice chip's icon is fetched when the notice arrives; the bytes put above are not a
        // readable image.
        buy(hanako.account, 103, new JSONObject().put("user_id", jiro.account.userId).put("broadcast_id", liveId).put("comment_id", commentId));
        app.run(2000);
        // The backend served the icon once.
        assertEquals(Integer.valueOf(1), app.backend.served.get("live/item_103.png"));
        // The icon becomes StandInBackend.PLACEHOLDER_PNG, so the next fetch can read it.
        app.backend.pictures.put("live/item_103.png", StandInBackend.PLACEHOLDER_PNG);

        // the host gives Jiro's comment a nice chip
        buy(hanako.account, 103, new JSONObject().put("user_id", jiro.account.userId).put("broadcast_id", liveId).put("comment_id", commentId));
        app.run(2000);
        // The notice, newest, names Hanako, Jiro and the Nice chip.
        assertEquals(str(R.string.ac_comment_nicechip, "Hanako", "Jiro", "Nice"), comments(watch).get(0));
    }
}
