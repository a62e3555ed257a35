/*
 * Drives the talk room screen end to end under Robolectric, with the signed-in user in the app and
 * a second user as a separate Socket.IO client of the same talk server. Each test first calls
 * openRoom, which creates app, registers both accounts in the backend, opens the room from the
 * main screen's talk tab and returns its activity. The second client logs every event it receives
 * as text in heard. Tests poll that log and the room fragment's fields (socket, userViews,
 * roomLayout, statusText) with until to check both sides. stop then tears down the second socket,
 * the app and the talk server.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.dialog.UserProfileDialog;
import app.log.AndroidUtils;
import app.util.LocalAppIdStore;
import backend.CallMethods;
import backend.KeywordSockets;
import backend.StandInBackend;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import yudo.work.saitosan.activity.CallMatchingActivity;
import yudo.work.saitosan.activity.FenneVanActivity;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.activity.ReportActivity;
import yudo.work.saitosan.fragment.FenneVanFragment;
import yudo.work.saitosan.view.FenneVanUserView;

/** The FenneVan room from the main screen's talk tab, against the stand-in talk server. */
@RunWith(RobolectricTestRunner.class)
public class FenneVanTest {
    /**
     * Fixed 32-character app ids for the two accounts. APP_ID is also saved to preferences before
     * launch, so the app runs as that account; OTHER_APP_ID is what the second client sends in its
     * connect query.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private static final String OTHER_APP_ID = "fedcba9876543210fedcba9876543210";
    private AppDriver app;
    /**
     * Set by otherEnters and null until then, which is why stop checks it.
     */
    private Socket other;
    /**
     * The second account's user_id string, used as the key into userViews and into the stored deny
     * list.
     */
    private String otherId;
    /** Events the second user's client received: "name payload". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Runs even when a test fails partway. The null checks cover tests that stopped before
     * openRoom or otherEnters ran.
     */
    @After
    public void stop() {
        if (other != null) other.disconnect();
        if (app != null) {
            app.stop();
            KeywordSockets.stop(app.backend);
        }
    }

    /**
     * Registers an account for appId through the backend's register call and fills in the name, a
     * birthday flag and a mail address. It returns the profile object so callers can chain more
     * fields onto it, as openRoom does with gender and prefecture.
     */
    private JSONObject account(String appId, String name) throws Exception {
        // Call is an inner class, so each call is created on this backend instance.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        // A mail address is filled in by default because aUserWithoutMailIsSentBack shows the room
        // refuses a user without one.
        return app.backend.register(call).put("name", name).put("is_register_birthday", true)
                .put("auth_email_address", name + "@mail.example");
    }

    /** The registered user "Taro" taps the talk room on the main screen's talk tab; "Hanako" exists too. */
    private FenneVanActivity openRoom(JSONObject... edits) throws Exception {
        // A fresh driver per test; every helper below reads app, so openRoom must come before
        // them.
        app = new AppDriver();
        JSONObject me = account(APP_ID, "Taro");
        // Each edit is copied key by key onto the first account's profile, and a later edit
        // overrides an earlier one. For example, {"auth_email_address": ""} blanks the default
        // mail.
        for (JSONObject edit : edits) {
            for (java.util.Iterator<String> k = edit.keys(); k.hasNext(); ) {
                String key = k.next();
                me.put(key, edit.get(key));
            }
        }
        // The second account gets gender 2 and prefecture 13. The prefecture list set below maps
        // id 13 to a name, which the row's detail line then shows.
        otherId = account(OTHER_APP_ID, "Hanako").put("gender", 2).put("prefecture", 13).getString("user_id");
        app.backend.prefectures = new JSONArray().put(new JSONObject().put("id", 13).put("name", "Tokyo"));
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        // These keys are written before launch so the app reaches MainActivity without first-run
        // steps, which the runUntil after launch waits for.
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth()).apply();
        app.launch(0);
        app.runUntil(() -> app.current() instanceof MainActivity, 8000);
        // Short runs between clicks let posted UI work finish before the next view is looked up.
        app.run(500);
        app.current().findViewById(R.id.Button_Tabs_Talk).performClick();
        app.run(500);
        // A dialog may be up after switching tabs; it is dismissed so the room button's click
        // reaches the screen.
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();
        app.current().findViewById(R.id.Button_FenneVan).performClick();
        app.runUntil(() -> app.current() instanceof FenneVanActivity, 3000);
        return (FenneVanActivity) app.current();
    }

    /**
     * Null if no fragment sits in Fragment_Body; the cast then yields null as well.
     */
    private static FenneVanFragment room(FragmentActivity screen) {
        return (FenneVanFragment) screen.getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    /**
     * Polls for up to 8000 and then asserts, so a timeout fails the test here instead of at a
     * later, less telling line.
     */
    private void until(BooleanSupplier done) throws Exception {
        app.runUntil(done, 8000);
        assertTrue(done.getAsBoolean());
    }

    /** The second user enters the talk room as another client of the talk server. */
    private void otherEnters() throws Exception {
        IO.Options opts = new IO.Options();
        // Reconnection is off so that a stopped server or a disconnect leaves this client gone for
        // good, which the leave test relies on.
        opts.reconnection = false;
        // The query names the second account by app id; the room identifies its users this way.
        opts.query = "app_id=" + OTHER_APP_ID + "&camera=1";
        other = IO.socket(KeywordSockets.of(app.backend).talkUrl, opts);
        for (String event : new String[] {"user_enter", "user_leave", "user_invite", "user_uninvite", "user_match"}) {
            // Each event is logged as its name, a space and the first argument's string form, e.g.
            // "user_invite {\"user_id\":\"…\"}". Callbacks run on the socket's thread while the
            // test reads on its own, hence the copy-on-write list.
            other.on(event, args -> heard.add(event + " " + args[0]));
        }
        // Listeners are attached before connecting so no event sent right on entry is lost.
        other.connect();
    }

    /**
     * A prefix match is used because some payloads carry more fields than a test checks, such as
     * the token in user_match.
     */
    private boolean heard(String prefix) {
        for (String h : heard) if (h.startsWith(prefix)) return true;
        return false;
    }

    /** The room showing with its socket up and Hanako listed. */
    private FenneVanUserView hanakoListed(FenneVanFragment room) throws Exception {
        // Waits for the room's own socket first, so the room is in the talk room when the second
        // client arrives and is told of the entry.
        until(() -> room.socket != null && room.socket.connected());
        otherEnters();
        // The row must exist and also be visible before it counts as listed.
        until(() -> room.userViews.get(otherId) != null && room.userViews.get(otherId).getVisibility() == View.VISIBLE);
        return room.userViews.get(otherId);
    }

    /** Leaves the room with its back button and opens it again from the main screen. */
    private FenneVanFragment reopen(FenneVanActivity screen) throws Exception {
        screen.findViewById(R.id.Button_Back).performClick();
        app.run(300);
        app.current().findViewById(R.id.Button_FenneVan).performClick();
        // Checks for a new FenneVanActivity instance, not the one that was just left, so a stale
        // screen cannot pass the wait.
        until(() -> app.current() instanceof FenneVanActivity && app.current() != screen);
        return room((FragmentActivity) app.current());
    }

    /** Selects a listed user, opens the profile and presses one of its buttons. */
    private void profileAction(FenneVanFragment room, FenneVanUserView row, int button) throws Exception {
        // The row's Button_Calling is used only once visible; clicking the row's first child
        // reveals it when it is hidden.
        if (row.findViewById(R.id.Button_Calling).getVisibility() != View.VISIBLE) row.getChildAt(0).performClick();
        // With no call pending this opens the profile.
        // aCallIsTakenBackFromItsRowAndALeavingUserIsRemoved shows that while an invite is out,
        // the same button takes it back instead.
        row.findViewById(R.id.Button_Calling).performClick();
        // Waits until the UserProfileDialog has a view, so the button looked up on the dialog
        // exists.
        until(() -> room.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserProfileDialog && f.getView() != null));
        Dialog d = AppDriver.dialog();
        d.findViewById(button).performClick();
        app.run(300);
    }

    @Test
    public void theRoomListsItsUsersAndAnInviteAnsweredStartsTheCall() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        assertEquals("Taro", ((TextView) screen.findViewById(R.id.Text_My_Name)).getText().toString());
        FenneVanUserView row = hanakoListed(room);
        assertEquals("Hanako", ((TextView) row.findViewById(R.id.Text_Name)).getText().toString());
        // the detail line: gender, then the prefecture in the short format
        assertEquals(screen.getString(R.string.prof_gender_female) + "\u3000" + screen.getString(R.string.talk_room_prefecture_format_short, "Tokyo"),
                ((TextView) row.findViewById(R.id.Text_Detail)).getText().toString());
        // The signed-in account's user id as the backend knows it. Payloads sent to the second
        // client carry this id.
        String myId = app.backend.accounts.get(APP_ID).userId;
        until(() -> heard("user_enter {\"user_id\":\"" + myId + "\""));

        profileAction(room, row, R.id.Button_Call);
        until(() -> heard("user_invite"));
        // An invite sends only the caller's id to the invited client, and it is the newest event
        // logged.
        assertEquals("user_invite {\"user_id\":\"" + myId + "\"}", heard.get(heard.size() - 1));
        assertEquals(FenneVanUserView.State.Calling, row.getStatus());
        assertEquals(screen.getString(R.string.talk_room_status_calling), room.statusText.getText().toString());

        // Hanako invites back: the app answers with a match, and both get the pair's token
        other.emit("invite", new JSONObject().put("user_id", myId));
        until(() -> app.current() instanceof CallMatchingActivity);
        Intent call = app.current().getIntent();
        // The call screen gets the partner id as an int extra, so the string id is parsed to
        // compare; a missing extra would read as the default 0.
        assertEquals(Integer.parseInt(otherId), call.getIntExtra("user_id", 0));
        // The user_match payload carries the same token the call screen received, so both sides
        // join the same pair.
        assertTrue(heard.toString(), heard.contains("user_match {\"user_id\":\"" + myId + "\",\"token\":\"" + call.getStringExtra("token") + "\"}"));
        // the call screen joins the stand-in's signalling server with that token
        until(() -> !CallMethods.of(app.backend).sockets().pairs.get(call.getStringExtra("token")).isEmpty());
    }

    @Test
    public void everyUserInTheRoomShowsInARowOfItsOwn() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        FenneVanUserView hanako = hanakoListed(room);
        // A third account under its own padded id. Its client below connects without listeners,
        // only to be present in the room.
        String jiroId = account("00112233445566778899aabbccddeeff", "Jiro").getString("user_id");
        IO.Options opts = new IO.Options();
        opts.reconnection = false;
        opts.query = "app_id=00112233445566778899aabbccddeeff&camera=1";
        Socket jiro = IO.socket(KeywordSockets.of(app.backend).talkUrl, opts).connect();
        until(() -> room.userViews.get(jiroId) != null && room.userViews.get(jiroId).getVisibility() == View.VISIBLE);
        // Lets the new row be laid out, since the checks below read sizes and positions.
        app.run(300);
        for (FenneVanUserView row : new FenneVanUserView[] {hanako, room.userViews.get(jiroId)}) {
            // Each row spans the full width of roomLayout.
            assertEquals(room.roomLayout.getWidth(), row.getWidth());
            View name = row.findViewById(R.id.Text_Name), detail = row.findViewById(R.id.Text_Detail);
            // Name and detail do not overlap vertically: one lies wholly above the other.
            assertTrue(name.getTop() >= detail.getBottom() || detail.getTop() >= name.getBottom());
        }
        jiro.disconnect();
    }

    // An invite from another user rings on that user's row until it is taken back; a second one is
    // answered from the profile, and the other camera chosen in the room goes to the call screen.
    @Test
    public void anIncomingInviteRingsUntilTakenBackAndIsAnsweredFromTheProfile() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        until(() -> room.socket != null && room.socket.connected());
        // Button_Right switches cameraMode from its start value to 1 before any call. The
        // enable_camera check at the end shows this mode turns the camera off on the call screen.
        screen.findViewById(R.id.Button_Right).performClick();
        assertEquals(1, room.cameraMode);
        FenneVanUserView row = hanakoListed(room);
        String myId = app.backend.accounts.get(APP_ID).userId;

        other.emit("invite", new JSONObject().put("user_id", myId));
        // An invite from the second user puts that row in Incoming and fills the room's status
        // text.
        until(() -> row.getStatus() == FenneVanUserView.State.Incoming);
        assertEquals(screen.getString(R.string.talk_room_status_incoming), room.statusText.getText().toString());
        // Taking the invite back returns the row to Idle and empties the status text.
        other.emit("uninvite", new JSONObject().put("user_id", myId));
        until(() -> row.getStatus() == FenneVanUserView.State.Idle);
        assertEquals("", room.statusText.getText().toString());

        other.emit("invite", new JSONObject().put("user_id", myId));
        until(() -> row.getStatus() == FenneVanUserView.State.Incoming);
        // With an invite pending, the profile's Call button answers it. The app sends user_match
        // and opens the call screen instead of sending its own invite.
        profileAction(room, row, R.id.Button_Call);
        until(() -> heard("user_match") && app.current() instanceof CallMatchingActivity);
        assertTrue(heard.toString().contains("user_match {\"user_id\":\"" + myId + "\""));
        // The default true would make a missing extra fail this check, so the false must come from
        // the chosen camera mode.
        assertFalse(app.current().getIntent().getBooleanExtra("enable_camera", true));
    }

    // Calling again from the row's speak button takes the invite back; a user who leaves the room
    // leaves the list.
    @Test
    public void aCallIsTakenBackFromItsRowAndALeavingUserIsRemoved() throws Exception {
        FenneVanFragment room = room(openRoom());
        FenneVanUserView row = hanakoListed(room);
        String myId = app.backend.accounts.get(APP_ID).userId;
        profileAction(room, row, R.id.Button_Call);
        until(() -> heard("user_invite"));

        // The second press of the same button takes the pending invite back.
        row.findViewById(R.id.Button_Calling).performClick();
        until(() -> heard("user_uninvite"));
        assertEquals("user_uninvite {\"user_id\":\"" + myId + "\"}", heard.get(heard.size() - 1));
        assertEquals(FenneVanUserView.State.Idle, row.getStatus());
        // callingUsers holds the users with an invite out; taking it back empties it.
        assertTrue(room.callingUsers.isEmpty());

        // Reconnection is off, so this disconnect is a lasting leave that the room must act on.
        other.disconnect();
        until(() -> room.roomLayout.getChildCount() == 0);
        // The leaving user is removed from the map as well as from the layout.
        assertNull(room.userViews.get(otherId));
    }

    // A denied user leaves the list and is kept out for 15 minutes, also after the room is
    // refreshed.
    @Test
    public void aDeniedUserStaysOutAfterARefresh() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        FenneVanUserView row = hanakoListed(room);
        // Deny removes the row and stores an expiry for that user in preferences.
        profileAction(room, row, R.id.Button_Deny);
        until(() -> room.roomLayout.getChildCount() == 0);
        long until = new JSONObject(prefs().getString("KEY_TALK_ROOM_DENY_USERS", "{}")).getLong(otherId);
        // The stored value is a time in seconds, now plus 15 minutes (900 s), checked to within 5
        // s of this test's own clock reading.
        assertEquals(AndroidUtils.currentTimeSeconds() + 15 * 60, until, 5);

        // The log is cleared so that only events after the refresh count.
        heard.clear();
        screen.findViewById(R.id.Button_Update).performClick();
        // The update button is disabled while a refresh runs. It is enabled again once the room
        // has reconnected, and the entry is heard again.
        assertFalse(screen.findViewById(R.id.Button_Update).isEnabled());
        until(() -> heard("user_enter") && screen.findViewById(R.id.Button_Update).isEnabled());
        app.run(500);
        // Even after re-entering the room, the denied user is not listed again.
        assertEquals(0, room.roomLayout.getChildCount());
    }

    // A user blocked earlier is not listed when entering.
    @Test
    public void aBlockedUserIsNotListed() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        // Taro's block list, as the friends screens keep it, is read when the room opens
        app.backend.accounts.get(APP_ID).relation("block").add(otherId);
        FenneVanFragment again = reopen(screen);
        until(() -> again.socket != null && again.socket.connected());
        otherEnters();
        until(() -> heard("user_enter"));
        // The entry has already reached the other side; the extra run gives the room time to act
        // on it before the empty layout is asserted.
        app.run(500);
        assertEquals(0, again.roomLayout.getChildCount());
    }

    // A user's report opens the report screen for that user; back in the room, it connects again
    // and lists who is in.
    @Test
    public void aReportOpensTheReportScreenAndTheRoomComesBack() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        profileAction(room, hanakoListed(room), R.id.Button_Report);
        until(() -> app.current() instanceof ReportActivity);
        // The report screen is told which user, by the string id extra userId.
        assertEquals(otherId, app.current().getIntent().getStringExtra("userId"));
        // The room's socket is cleared while the report screen is in front.
        assertNull(room.socket);

        app.current().finish();
        // Finishing the report screen returns to the same room activity, which must reconnect on
        // its own.
        until(() -> app.current() == screen && room.socket != null && room.socket.connected());
        // The second client never left, so the reconnected room lists that user again.
        until(() -> room.userViews.get(otherId) != null);
    }

    // Each refresh counts down to the patrol: once reached, the patrol shows as the room connects,
    // and its tap opens the help page.
    @Test
    public void refreshesBringThePatrolWhoseTapOpensHelp() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        until(() -> room.socket != null && room.socket.connected());
        // Refreshes up to five times and stops as soon as a patrol row appears. If none appears,
        // getChildAt returns null and the name check below fails.
        for (int i = 0; i < 5 && room.patrolLayout.getChildCount() == 0; i++) {
            screen.findViewById(R.id.Button_Update).performClick();
            until(() -> room.updateButton.isEnabled());
            app.run(100);
        }
        FenneVanUserView patrol = (FenneVanUserView) room.patrolLayout.getChildAt(0);
        assertTrue(((TextView) patrol.findViewById(R.id.Text_Name)).getText().toString().startsWith("Saito patrol"));
        // Turned off before the tap so the started intent can be read from the activity's shadow
        // instead of being followed.
        app.followStarts = false;
        patrol.getChildAt(0).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.talkapp.example/helpcenter/kochiratips/", help.getDataString());
    }

    // Without a confirmed mail address the room does not connect: a notice sends the user back.
    @Test
    public void aUserWithoutMailIsSentBack() throws Exception {
        // The edit blanks the mail address the account otherwise gets from account().
        FenneVanActivity screen = openRoom(new JSONObject().put("auth_email_address", ""));
        // The first text in the dialog is the mail-confirmation notice.
        assertEquals(screen.getString(R.string.need_confirm_email), AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).get(0));
        assertNull(room(screen).socket);
        // The dialog's positive button closes the room screen.
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(200);
        assertTrue(screen.isFinishing());
    }

    // A user no longer public is refused the room's server and sent back.
    @Test
    public void aUserNoLongerPublicIsSentBack() throws Exception {
        FenneVanActivity screen = openRoom();
        // Public status is withdrawn on the backend after the first open, so only the reopened
        // room meets the refusal.
        app.backend.accounts.get(APP_ID).profile.put("public_flg", 0);
        FenneVanFragment again = reopen(screen);
        until(() -> AppDriver.dialog() != null);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(again.getString(R.string.error_not_public_user_me)));
        assertNull(again.socket);
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        app.run(200);
        // Confirming the refusal leads back to the main screen.
        assertTrue(app.current() instanceof MainActivity);
    }

    // A lost talk server offers a retry, which fails again while the server is away, and a way back.
    @Test
    public void aLostServerOffersRetryAndBack() throws Exception {
        FenneVanActivity screen = openRoom();
        FenneVanFragment room = room(screen);
        until(() -> room.socket != null && room.socket.connected());
        // Stops the talk server while the room is connected. stop() stops it again after the test.
        KeywordSockets.stop(app.backend);
        until(() -> AppDriver.dialog() != null);
        Dialog lost = AppDriver.dialog();
        assertTrue(AppDriver.texts(lost.getWindow().getDecorView()).contains(room.getString(R.string.connection_error_failed)));
        lost.findViewById(R.id.Button_Posi).performClick();
        // The retry must produce a new dialog instance with the same failure text, since the
        // server is still down.
        until(() -> AppDriver.dialog() != null && AppDriver.dialog() != lost
                && AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(room.getString(R.string.connection_error_failed)));
        // The negative button is the way back; it closes the room screen.
        AppDriver.dialog().findViewById(R.id.Button_Nega).performClick();
        app.run(200);
        assertTrue(screen.isFinishing());
    }
}
