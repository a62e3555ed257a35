/*
 * Drives the app under Robolectric through its own-profile editor, a partner's profile, the report
 * screen and several reusable dialogs and views, checking both what they display and what reaches
 * the StandInBackend that AppDriver holds. Every test builds a new AppDriver, seeds accounts and
 * profile JSON in its backend, then calls signIn, which stores ME's app id in preferences and
 * launches to MainActivity; later screens are started from that activity. Interaction goes through
 * static helpers that click by view id, pick list-dialog rows and read text from the showing
 * dialog's decor view. The tests call app.run between steps before asserting, and the @After hook
 * stops each driver.
 */
package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.ColorPickerDialog;
import app.dialog.UserFilterDialog;
import app.dialog.UserProfileDialog;
import app.dialog.WatchPointDialog;
import app.model.FilterSettings;
import app.model.UserProfile;
import app.state.ExpiryRegistry;
import app.util.LocalAppIdStore;
import backend.StandInBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.activity.ProfilePartnerActivity;
import yudo.work.saitosan.activity.ReportActivity;

/** Own profile edit and a partner's profile, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * App id of the signed-in device; signIn registers it in the backend and saves it locally, and
     * tests look the account up by it.
     */
    static final String ME = "0123456789abcdef0123456789abcdef";

    private AppDriver app;

    @After
    public void stop() {
        // The guard keeps a NullPointerException here from hiding a failure thrown while the
        // AppDriver itself was being built.
        if (app != null) app.stop();
    }

    /** A registered account in the stand-in backend. */
    static StandInBackend.Account account(AppDriver app, String appId, String name) throws Exception {
        // An inner-class Call bound to this driver's backend, carrying the app_id parameter the
        // register method reads.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        // The object register returns is edited directly, so the name and birthday flag land on
        // the new account before any screen reads it.
        app.backend.register(call).put("name", name).put("is_register_birthday", true);
        // Returns the account stored under the same appId, so callers can keep adding profile
        // fields or relations to it.
        return app.backend.accounts.get(appId);
    }

    /** This device signed in as a registered user: the app runs from its launcher to the main screen. */
    static Activity signIn(AppDriver app, String name) throws Exception {
        account(app, ME, name);
        Context ctx = RuntimeEnvironment.getApplication();
        // The file name comes from R.string.preferences, the same lookup the tests use later when
        // they write more flags.
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, ME);
        // These flags are set before launch so the run from the launcher ends on MainActivity,
        // which the following lines wait for and assert.
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        app.launch(1000);
        // Waits up to 6000 for MainActivity to become current, then runs a further 300 so it
        // settles before the class name is checked.
        app.runUntil(() -> app.current() instanceof yudo.work.saitosan.activity.MainActivity, 6000);
        app.run(300);
        Activity main = app.current();
        assertEquals("yudo.work.saitosan.activity.MainActivity", main.getClass().getName());
        return main;
    }

    /**
     * Fails with the id in the message when the view is absent, instead of a bare
     * NullPointerException on performClick.
     */
    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
    }

    static View dialogView() {
        // Asserts a dialog is showing and returns its decor view, so findViewById searches the
        // dialog's whole window.
        Dialog d = AppDriver.dialog();
        assertNotNull("a dialog", d);
        return d.getWindow().getDecorView();
    }

    /** Picks a row of the showing list dialog (the profile editor's pickers). */
    static void pick(int position) {
        // laid out first, as the user sees the list before choosing
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The cast requires the showing dialog to be an AlertDialog; the profile editor's pickers
        // are expected to be one.
        AlertDialog d = (AlertDialog) AppDriver.dialog();
        // A zero child count would mean the list was never laid out and the click below would
        // select nothing.
        assertTrue(d.getListView().getChildCount() > 0);
        // The row view is passed as null and the position doubles as the item id.
        d.getListView().performItemClick(null, position, position);
    }

    /**
     * Works for EditText and Button as well, since both extend TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void editedProfileIsSavedAndShownAgainFromTheBackend() throws Exception {
        app = new AppDriver();
        // Tokyo with id 13 is the only prefecture the backend offers, so the saved prefecture can
        // only be 13.
        app.backend.prefectures = new JSONArray().put(new JSONObject().put("id", 13).put("name", "Tokyo"));
        Activity main = signIn(app, "Taro");
        // The same two flags openEdit sets, written here because this test opens the editor
        // itself.
        main.getSharedPreferences(main.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", true)
                .putLong("KEY_REGISTER_MEMBER_TUTORIAL", Long.MAX_VALUE).apply();

        main.startActivity(ProfileEditActivity.createIntent(main));
        app.run(1500);
        Activity edit = app.current();
        assertTrue(edit instanceof ProfileEditActivity);
        View root = edit.findViewById(R.id.Fragment_Profile);
        assertEquals("Taro", text(root, R.id.Text_Name));

        ((EditText) root.findViewById(R.id.Text_Name)).setText("Jiro");
        ((EditText) root.findViewById(R.id.Text_Message)).setText("Hello");
        click(root, R.id.Button_Prefecture);
        // Position 1, not 0, is expected to be Tokyo; the saved prefecture becomes 13 below.
        pick(1);
        click(root, R.id.Button_Birthday_Month);
        // Month and day positions are expected to equal the saved values: position 2 saves month 2
        // and position 29 saves day 29.
        pick(2);
        click(root, R.id.Button_Birthday_Day);
        pick(29);
        // Tapping the prefecture's scope image opens a dialog; after it is closed the saved
        // public_scope prefecture is expected to be 1.
        click(root, R.id.Image_Scope_Prefecture);
        app.run(300);
        dialogView().findViewById(R.id.Button_Close).performClick();
        app.run(300);
        // The button label is the picked name followed by ▼.
        assertEquals("Tokyo▼", text(root, R.id.Button_Prefecture));

        // Leaving asks about the changes; saving sends them.
        click(edit.findViewById(R.id.Fragment_Header), R.id.Button_Back);
        app.run(300);
        // Back with unsaved edits asks first; the positive button saves, and the assertions below
        // read what the backend stored.
        click(dialogView(), R.id.Button_Posi);
        app.run(1000);
        // Read straight from the backend account, so these checks hold only if the save request
        // actually reached it.
        JSONObject saved = app.backend.accounts.get(ME).profile;
        assertEquals("Jiro", saved.getString("name"));
        assertEquals("Hello", saved.getString("message"));
        assertEquals(13, saved.getInt("prefecture"));
        assertEquals(2, saved.getInt("month"));
        assertEquals(29, saved.getInt("day"));
        assertEquals(1, saved.getJSONObject("public_scope").getInt("prefecture"));

        // Nothing is left to save, so back leaves; the screen opened again shows the backend's profile.
        click(edit.findViewById(R.id.Fragment_Header), R.id.Button_Back);
        app.run(300);
        // A second back with nothing changed finishes the screen without a dialog.
        assertTrue(edit.isFinishing());
        main.startActivity(ProfileEditActivity.createIntent(main));
        app.run(1500);
        // The reopened editor is a new activity, so root is looked up again instead of reusing the
        // finished one's view.
        root = app.current().findViewById(R.id.Fragment_Profile);
        assertEquals("Jiro", text(root, R.id.Text_Name));
        assertEquals("Hello", text(root, R.id.Text_Message));
        assertEquals("Tokyo▼", text(root, R.id.Button_Prefecture));
    }

    /**
     * App id of the partner account that the partner-screen tests register next to ME.
     */
    static final String PARTNER = "fedcba9876543210fedcba9876543210";

    /** Opens the partner's profile with the intent the app's screens send. */
    Activity openPartner(Activity from, String userId) throws Exception {
        // Built with ProfilePartnerActivity.createUserIntent, so each call starts a new partner
        // screen on top of the one passed in.
        from.startActivity(ProfilePartnerActivity.createUserIntent(from, userId));
        app.run(1200);
        Activity partner = app.current();
        assertTrue(partner instanceof ProfilePartnerActivity);
        return partner;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void partnerProfileSendsAndCancelsAFriendRequestWatchesAndBlocks() throws Exception {
        app = new AppDriver();
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        // Gender 2 is expected to display as the female label checked below.
        partner.profile.put("gender", 2).put("message", "Hi there");
        Activity main = signIn(app, "Taro");
        // Held for the whole test; relation reads it as the backend changes it.
        StandInBackend.Account me = app.backend.accounts.get(ME);

        Activity screen = openPartner(main, partner.userId);
        View root = screen.findViewById(R.id.Fragment_Profile);
        assertEquals("Hanako", text(root, R.id.Text_Name));
        assertEquals("Hi there", text(root, R.id.Text_Message));
        assertEquals(screen.getString(R.string.prof_gender_female), text(root, R.id.Text_Gender));

        // friend request, then its cancellation
        click(root, R.id.Button_FriendRequest);
        app.run(300);
        // The confirmation dialog repeats the partner's name before the request is sent.
        assertEquals("Hanako", text(dialogView(), R.id.Text_Name));
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        // relation returns the user ids in one of the account's relation lists, here the sent
        // friend requests.
        assertTrue(me.relation("friend_request").contains(partner.userId));
        assertTrue(shown(root, R.id.Image_FriendRequestStatus));
        // While a request is pending the status image takes the request button's place; cancelling
        // brings the button back.
        assertTrue(!shown(root, R.id.Button_FriendRequest));
        click(root, R.id.Image_FriendRequestStatus);
        app.run(300);
        // The negative button of the status dialog cancels the pending request.
        click(dialogView(), R.id.Button_Nega);
        app.run(600);
        assertTrue(me.relation("friend_request").isEmpty());
        assertTrue(shown(root, R.id.Button_FriendRequest));

        // watch
        click(root, R.id.Image_ButtonWatch);
        app.run(600);
        assertTrue(me.relation("watch").contains(partner.userId));

        // block: asked first, then the unblock button replaces it
        click(root, R.id.Button_Block);
        app.run(300);
        click(dialogView(), R.id.Button_Posi);
        app.run(600);
        assertTrue(me.relation("block").contains(partner.userId));
        // Blocking also empties the watch list, so the partner watched just before is no longer
        // watched.
        assertTrue(me.relation("watch").isEmpty());
        assertTrue(shown(root, R.id.Button_Unblock));
        assertTrue(!shown(root, R.id.Button_FriendRequest));
        // A second dialog follows the block and is closed before the unblock button is used.
        click(dialogView(), R.id.Button_Posi);
        app.run(300);
        click(root, R.id.Button_Unblock);
        app.run(600);
        assertTrue(me.relation("block").isEmpty());
        // After unblocking, both the block and friend-request buttons are visible again.
        assertTrue(shown(root, R.id.Button_Block));
        assertTrue(shown(root, R.id.Button_FriendRequest));
    }

    /** Opens the own profile editor from the main screen, its first-time dialogs already seen. */
    Activity openEdit(Activity main) throws Exception {
        main.getSharedPreferences(main.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", true)
                .putLong("KEY_REGISTER_MEMBER_TUTORIAL", Long.MAX_VALUE).apply();
        main.startActivity(ProfileEditActivity.createIntent(main));
        app.run(1200);
        assertTrue(app.current() instanceof ProfileEditActivity);
        return app.current();
    }

    /**
     * Joins with newlines every text AppDriver.texts finds in the dialog, so contains can match
     * one message or two adjacent lines.
     */
    static String dialogText() {
        return String.join("\n", AppDriver.texts(dialogView()));
    }

    @Test
    public void leavingWithUnsavedEditsListsThemAndDiscardsOnRequest() throws Exception {
        app = new AppDriver();
        Activity main = signIn(app, "Taro");
        Activity edit = openEdit(main);
        View root = edit.findViewById(R.id.Fragment_Profile);
        ((EditText) root.findViewById(R.id.Text_Name)).setText("Jiro");
        click(root, R.id.Button_Gender);
        // Gender position 1 is expected to show the male label; the age pick is a second non-name
        // edit.
        pick(1);
        click(root, R.id.Button_Age);
        pick(3);
        assertEquals(edit.getString(R.string.prof_gender_male) + "▼", text(root, R.id.Button_Gender));

        click(edit.findViewById(R.id.Fragment_Header), R.id.Button_Back);
        app.run(300);
        // The dialog lists the name change on one line and the other changes on the next, which
        // the next check matches as two adjacent lines.
        String message = dialogText();
        assertTrue(message, message.contains(edit.getString(R.string.prof_editting_name) + "\n"
                + edit.getString(R.string.prof_editting_other)));
        // The negative button discards: the screen finishes and the backend keeps the name Taro
        // and gender 0.
        click(dialogView(), R.id.Button_Nega);
        app.run(300);
        assertTrue(edit.isFinishing());
        assertEquals("Taro", app.backend.accounts.get(ME).profile.getString("name"));
        assertEquals(0, app.backend.accounts.get(ME).profile.getInt("gender"));
    }

    @Test
    public void saitoIdNeedsAnEmailAndAFreeIdOfFiveCharacters() throws Exception {
        app = new AppDriver();
        // The partner owns the saitosan_id hanako, so that id is reported as taken later.
        account(app, PARTNER, "Hanako").profile.put("saitosan_id", "hanako");
        Activity main = signIn(app, "Taro");
        Activity edit = openEdit(main);
        View root = edit.findViewById(R.id.Fragment_Profile);
        EditText id = root.findViewById(R.id.Edit_SaitoId);

        // without an e-mail address the id cannot be set
        id.setText("taro1");
        // The set button opens a confirmation; its positive button sends the check, and the result
        // arrives in a second dialog.
        click(root, R.id.Button_Set_SaitoId);
        app.run(300);
        click(dialogView(), R.id.Button_Posi);
        app.run(300);
        assertTrue(dialogText().contains(edit.getString(R.string.prof_saitosan_id_authen_email_first_msg)));
        click(dialogView(), R.id.Button_Posi);
        // The editor is finished and reopened so it reads the profile again after the e-mail is
        // added below.
        edit.finish();

        // With auth_email_address present the id may be set, and the cases below reach the length
        // and uniqueness checks.
        app.backend.accounts.get(ME).profile.put("auth_email_address", "taro@example.com");
        edit = openEdit(main);
        root = edit.findViewById(R.id.Fragment_Profile);
        id = root.findViewById(R.id.Edit_SaitoId);
        // Each row pairs an id with the message expected: taro has 4 characters and is too short,
        // hanako is already used, and taro1 has 5 characters and is free.
        String[][] cases = {
                {"taro", edit.getString(R.string.prof_saitosan_id_check_failure_short)},
                {"hanako", edit.getString(R.string.prof_saitosan_id_check_failure_existed)},
                {"taro1", edit.getString(R.string.prof_saitosan_id_check_success)}};
        // Each round confirms, waits for the result dialog, checks its text and closes it, leaving
        // no dialog open for the next round.
        for (String[] c : cases) {
            id.setText(c[0]);
            click(root, R.id.Button_Set_SaitoId);
            app.run(300);
            click(dialogView(), R.id.Button_Posi);
            app.run(500);
            assertTrue(c[0], dialogText().contains(c[1]));
            click(dialogView(), R.id.Button_Posi);
            app.run(500);
        }
        // Only the successful taro1 is stored; the two refused ids changed nothing.
        assertEquals("taro1", app.backend.accounts.get(ME).profile.getString("saitosan_id"));
        assertEquals(String.format(edit.getString(R.string.saito_id_format), "taro1"), text(root, R.id.Text_SaitoId));
        // Once an id is set, the entry layout is hidden and the id is shown formatted with
        // saito_id_format.
        assertEquals(View.GONE, root.findViewById(R.id.Layout_Enter_SaitoId).getVisibility());
    }

    @Test
    public void partnerRowsFollowThePartnersPublicScope() throws Exception {
        app = new AppDriver();
        app.backend.prefectures = new JSONArray().put(new JSONObject().put("id", 13).put("name", "Tokyo"));
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        // The assertions treat scope 0 as visible to anyone, 1 as visible to friends only and 2 as
        // hidden even from friends.
        partner.profile.put("prefecture", 13).put("month", 4).put("day", 1).put("chip_score", 7)
                .put("public_scope", new JSONObject().put("prefecture", 0).put("birthday", 1).put("chip", 2));
        Activity main = signIn(app, "Taro");

        View root = openPartner(main, partner.userId).findViewById(R.id.Fragment_Profile);
        // Prefecture scope 0 shows Tokyo to a non-friend, while birthday at 1 and chip at 2 stay
        // hidden.
        assertEquals("Tokyo", text(root, R.id.Text_Prefecture));
        assertTrue(!shown(root, R.id.Row_Birthday));
        assertTrue(!shown(root, R.id.Row_Chip));
        assertTrue(shown(root, R.id.Row_Friend));

        // friends see what the partner shows to friends only
        StandInBackend.Account me = app.backend.accounts.get(ME);
        // Friendship is written into both accounts before the screen is opened again, and the new
        // screen reads it.
        me.relation("friend").add(partner.userId);
        partner.relation("friend").add(me.userId);
        root = openPartner(main, partner.userId).findViewById(R.id.Fragment_Profile);
        // Now a friend, the viewer sees the birthday as month/day, 4/1, while chip at scope 2
        // stays hidden.
        assertEquals("4/1", text(root, R.id.Text_Birthday));
        assertTrue(!shown(root, R.id.Row_Chip));
        // For a friend, the friend indicator and the delete-friend button are shown.
        assertTrue(shown(root, R.id.Text_IsFriend));
        assertTrue(shown(root, R.id.Button_FriendDelete));
    }

    @Test
    public void memoIsKeptPerPartnerOnTheDevice() throws Exception {
        app = new AppDriver();
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        Activity main = signIn(app, "Taro");
        View root = openPartner(main, partner.userId).findViewById(R.id.Fragment_Profile);
        click(root, R.id.Button_Memo);
        app.run(300);
        ((EditText) dialogView().findViewById(R.id.Edit_Memo)).setText("  met at karaoke ");
        click(dialogView(), R.id.Button_Save);
        app.run(300);

        // A new partner screen reads the memo stored for this partner, which shows it survives the
        // previous screen.
        root = openPartner(main, partner.userId).findViewById(R.id.Fragment_Profile);
        click(root, R.id.Button_Memo);
        app.run(300);
        assertEquals("met at karaoke", text(dialogView(), R.id.Edit_Memo));
    }

    @Test
    public void reportFromThePartnersHeaderSendsTheReasonsAndOffersABlock() throws Exception {
        app = new AppDriver();
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        Activity main = signIn(app, "Taro");
        Activity profile = openPartner(main, partner.userId);
        click(profile.findViewById(R.id.Fragment_Header), R.id.Button_Report);
        app.run(800);
        Activity report = app.current();
        assertTrue(report instanceof ReportActivity);
        View root = report.findViewById(R.id.Fragment_Body);

        // nothing ticked: a hint, nothing sent
        click(root, R.id.Button_Send);
        app.run(300);
        assertTrue(dialogText().contains(report.getString(R.string.report_reason_select_hint)));
        click(dialogView(), R.id.Button_Posi);
        android.view.ViewGroup reasons = root.findViewById(R.id.Layout_Reason_Items);
        // Eight reason rows; clicks toggle them, so child 5 clicked twice ends unticked and only
        // children 2 and 0 remain.
        assertEquals(8, reasons.getChildCount());
        reasons.getChildAt(2).performClick();
        reasons.getChildAt(0).performClick();
        reasons.getChildAt(5).performClick();
        reasons.getChildAt(5).performClick();

        // a comment over 200 characters is refused with the overage
        EditText comment = root.findViewById(R.id.Text_Reason);
        // A string of 215 x characters; with the 200 limit the error is formatted with 215 - 200 =
        // 15.
        comment.setText(new String(new char[215]).replace('\0', 'x'));
        click(root, R.id.Button_Send);
        app.run(300);
        assertTrue(dialogText().contains(String.format(report.getString(R.string.report_error_reason_over), 15)));
        click(dialogView(), R.id.Button_Posi);
        // The refused send records nothing in ProfileMethods' reports list.
        assertTrue(backend.ProfileMethods.of(app.backend).reports.isEmpty());

        comment.setText("rude");
        click(root, R.id.Button_Send);
        app.run(600);
        java.util.Map<String, String> sent = backend.ProfileMethods.of(app.backend).reports.get(0);
        assertEquals(partner.userId, sent.get("target_user_id"));
        assertEquals("profile", sent.get("type"));
        // Children 2 then 0 give reason ids 3 then 1, in the order ticked rather than by position,
        // followed by the comment after the prefix 備考:.
        assertEquals(report.getString(R.string.report_reason_id_3) + "," + report.getString(R.string.report_reason_id_1)
                + ",備考:rude", sent.get("details"));

        // the block offered afterwards
        assertTrue(dialogText().contains(report.getString(R.string.report_success_block_quest)));
        // The success dialog offers a block; accepting adds the partner to ME's block list, and
        // the next dialog's positive button ends the screen.
        click(dialogView(), R.id.Button_Posi);
        app.run(600);
        assertTrue(app.backend.accounts.get(ME).relation("block").contains(partner.userId));
        click(dialogView(), R.id.Button_Posi);
        app.run(300);
        assertTrue(report.isFinishing());
        // The result intent carries the blocked partner's id as an int, so the test parses the
        // userId string to compare.
        assertEquals(Integer.parseInt(partner.userId), org.robolectric.Shadows.shadowOf(report).getResultIntent()
                .getIntExtra("KEY_BLOCKED_USER_ID", 0));
    }

    @Test
    public void watchAndFriendRequestRefusalsShowTheirReasons() throws Exception {
        app = new AppDriver();
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        Activity main = signIn(app, "Taro");
        // Limits of 0 are set after sign-in, so the first watch and the first friend request are
        // both refused.
        backend.ProfileMethods.of(app.backend).watchLimit = 0;
        backend.ProfileMethods.of(app.backend).friendLimit = 0;
        Activity screen = openPartner(main, partner.userId);
        View root = screen.findViewById(R.id.Fragment_Profile);

        click(root, R.id.Image_ButtonWatch);
        app.run(600);
        // The refused watch shows its reason, and nothing is added to the watch list.
        assertTrue(dialogText().contains(screen.getString(R.string.watch_error_over_watch_limit)));
        click(dialogView(), R.id.Button_Posi);
        assertTrue(app.backend.accounts.get(ME).relation("watch").isEmpty());

        click(root, R.id.Button_FriendRequest);
        app.run(300);
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(dialogText().contains(screen.getString(R.string.friend_error_over_own_friend_limit)));
        assertTrue(app.backend.accounts.get(ME).relation("friend_request").isEmpty());
        // After the refused request the request button stays visible, with no pending request.
        assertTrue(shown(root, R.id.Button_FriendRequest));
    }

    // The parts other screens open: shown here over the main screen with data the stand-in computed.

    @Test
    public void colorPickerReportsTheChosenColorOnlyOnOk() throws Exception {
        app = new AppDriver();
        androidx.fragment.app.FragmentActivity main = (androidx.fragment.app.FragmentActivity) signIn(app, "Taro");
        // A one-element array so the lambda can write the chosen color back to the test.
        int[] chosen = {0};
        ColorPickerDialog picker = ColorPickerDialog.newInstance(
                android.graphics.Color.RED, android.graphics.Color.BLUE, v -> chosen[0] = v);
        picker.show(main.getSupportFragmentManager());
        app.run(300);
        View root = dialogView();
        assertEquals(android.graphics.Color.BLUE, background(root, R.id.view_old_color));
        assertEquals(android.graphics.Color.BLUE, background(root, R.id.view_new_color));

        // a touch at the top of the brightness bar gives the full-brightness color
        View slider = root.findViewById(R.id.color_slider);
        assertTrue(slider.getHeight() > 0);
        // ACTION_DOWN at x 1 and y 0, the top edge of the slider, which must already have a height
        // from layout.
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 0, 0));
        // The new-color swatch follows the picker's current color after the touch.
        assertEquals(picker.colorPicker.getColor(), background(root, R.id.view_new_color));
        click(root, R.id.Button_OriginColor);
        assertEquals(android.graphics.Color.RED, background(root, R.id.view_new_color));
        click(root, R.id.Button_Ok);
        app.run(300);
        // OK hands the listener the color then shown, here RED after the origin button.
        assertEquals(android.graphics.Color.RED, chosen[0]);

        chosen[0] = 0;
        ColorPickerDialog.newInstance(android.graphics.Color.RED, android.graphics.Color.BLUE, v -> chosen[0] = v)
                .show(main.getSupportFragmentManager());
        app.run(300);
        click(dialogView(), R.id.Button_Cancel);
        app.run(300);
        // Cancel never calls the listener, so the value reset to 0 above stays 0.
        assertEquals(0, chosen[0]);
    }

    static int background(View root, int id) {
        // The swatches are expected to use a ColorDrawable background; any other drawable would
        // fail the cast.
        return ((android.graphics.drawable.ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void userBasicInfoAndUserDataDialogShowTheSignedInUser() throws Exception {
        app = new AppDriver();
        androidx.fragment.app.FragmentActivity main = (androidx.fragment.app.FragmentActivity) signIn(app, "Taro");
        // point 120 and point2 5 add up to the 125 total checked below; chip_score is set
        // alongside.
        app.backend.accounts.get(ME).profile.put("point", 120).put("point2", 5).put("chip_score", 9);

        // the points the dialog fetched become the signed-in user's
        WatchPointDialog.newInstance(null, 10, 60).show(main.getSupportFragmentManager());
        app.run(600);
        SaitoApplication application = (SaitoApplication) main.getApplication();
        // The dialog's fetch updates the login user held by SaitoApplication: 120 + 5 = 125.
        assertEquals(125, application.getLoginUser().getTotalPoints());
        AppDriver.dialog().dismiss();

        yudo.work.saitosan.fragment.parts.UserBasicInfoFragment info = new yudo.work.saitosan.fragment.parts.UserBasicInfoFragment();
        android.os.Bundle args = new android.os.Bundle();
        // The fragment reads its user from the userData argument, so it must be set before the
        // fragment is added.
        args.putSerializable("userData", application.getLoginUser());
        info.setArguments(args);
        // commitNow attaches the fragment at once, so getView is ready for the checks right after.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        assertEquals("Taro", text(info.getView(), R.id.Text_Name));
        assertEquals("125", text(info.getView(), R.id.Text_Point));
        // No authenticated e-mail is set on this account, and the authentication image is hidden.
        assertEquals(View.GONE, info.getView().findViewById(R.id.Image_Authen).getVisibility());

        // a failed fetch ends in the connection error
        app.backend.methods.put("get_user", c -> { throw new StandInBackend.Failure("NOT_FOUND"); });
        // get_user now throws a Failure with NOT_FOUND, and the dialog is expected to show the
        // generic connection error.
        WatchPointDialog.newInstance(null, 10, 60).show(main.getSupportFragmentManager());
        app.run(600);
        assertTrue(dialogText().contains(main.getString(R.string.connection_error_unknown)));
    }

    @Test
    public void userProfileDialogReportsTheButtonPressedWhenItCloses() throws Exception {
        app = new AppDriver();
        app.backend.prefectures = new JSONArray().put(new JSONObject().put("id", 13).put("name", "Tokyo"));
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        partner.profile.put("prefecture", 13).put("age", 2).put("message", "Hi");
        androidx.fragment.app.FragmentActivity main = (androidx.fragment.app.FragmentActivity) signIn(app, "Taro");
        backend.ProfileMethods m = backend.ProfileMethods.of(app.backend);
        // The dialog gets the same JSON the partner screen would get, built by partnerView for ME
        // viewing the partner.
        UserProfile user = new UserProfile(m.partnerView(app.backend.accounts.get(ME), partner));

        java.util.List<String> actions = new java.util.ArrayList<>();
        UserProfileDialog.ActionListener listener = new UserProfileDialog.ActionListener() {
            public void onCall(String id) { actions.add("call " + id); }
            public void onDeny(String id) { actions.add("deny " + id); }
            public void onReport(String id) { actions.add("report " + id); }
        };
        UserProfileDialog dialog = UserProfileDialog.Factory.newInstance(user);
        dialog.setListener(listener);
        dialog.show(main.getSupportFragmentManager());
        app.run(300);
        View root = dialogView();
        assertEquals("Hanako", text(root, R.id.Text_Name));
        assertEquals(String.format(main.getString(R.string.user_id_format), partner.userId), text(root, R.id.Text_UserId));
        assertTrue(text(root, R.id.Text_Detail).contains("Tokyo"));
        // The partner's age value 2 is expected to show as the prof_age_two label in the detail
        // text.
        assertTrue(text(root, R.id.Text_Detail).contains(main.getString(R.string.prof_age_two)));
        click(root, R.id.Button_Report);
        app.run(300);
        // Report closes the dialog and calls onReport once with the partner's id.
        assertEquals(java.util.Arrays.asList("report " + partner.userId), actions);

        // closed without a choice: nothing reported
        dialog = UserProfileDialog.Factory.newInstance(user);
        dialog.setListener(listener);
        dialog.show(main.getSupportFragmentManager());
        app.run(300);
        // The close button lives inside Layout_Content, so it is found from there.
        click(dialogView().findViewById(R.id.Layout_Content), R.id.Button_Close);
        app.run(300);
        // Closing without a choice adds no action, so the list still holds only the earlier
        // report.
        assertEquals(1, actions.size());
    }

    @Test
    public void userFilterRefusesTwiceTheSameConditionAndSavesDistinctOnes() throws Exception {
        app = new AppDriver();
        androidx.fragment.app.FragmentActivity main = (androidx.fragment.app.FragmentActivity) signIn(app, "Taro");

        // without the filter item only the purchase is offered
        UserFilterDialog dialog = UserFilterDialog.newInstance();
        dialog.show(main.getSupportFragmentManager());
        app.run(300);
        // Before the item is registered only the buy button shows and the search button is gone.
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.Button_Buy).getVisibility());
        assertEquals(View.GONE, dialogView().findViewById(R.id.Button_Search).getVisibility());
        dialog.closeDialog();
        app.run(300);

        // Registering item 200004 in ExpiryRegistry makes the filter dialog offer the search
        // button.
        ExpiryRegistry.getInstance().addItem(200004, 600);
        FilterSettings[] result = {null};
        dialog = UserFilterDialog.newInstance();
        dialog.setResultListener(f -> result[0] = f);
        dialog.show(main.getSupportFragmentManager());
        app.run(300);
        View root = dialogView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.Button_Search).getVisibility());
        ((android.widget.Spinner) root.findViewById(R.id.Spinner_Condition1)).setSelection(1);
        ((android.widget.Spinner) root.findViewById(R.id.Spinner_Condition2)).setSelection(1);
        // With condition 1 at 1 its value spinner offers 4 values; condition 2 is also 1, which
        // the search treats as a duplicate.
        app.run(300);
        assertEquals(4, ((android.widget.Spinner) root.findViewById(R.id.Spinner_Value1)).getAdapter().getCount());
        ((android.widget.Spinner) root.findViewById(R.id.Spinner_Value1)).setSelection(2);
        app.run(300);
        click(root, R.id.Button_Search);
        app.run(300);
        // The duplicate is shown inline in Text_Error and the result listener is not called.
        assertEquals(View.VISIBLE, root.findViewById(R.id.Text_Error).getVisibility());
        assertEquals(main.getString(R.string.user_filter_error_duplicate), text(root, R.id.Text_Error));
        assertEquals(null, result[0]);

        ((android.widget.Spinner) root.findViewById(R.id.Spinner_Condition2)).setSelection(2);
        // Condition 2 set to 2 differs from condition 1, so the search now succeeds.
        app.run(300);
        click(root, R.id.Button_Search);
        app.run(300);
        // The result carries type 1 with value position 2, type 2 is 2, and type 2 is also saved
        // in preferences.
        assertEquals(1, result[0].filterType1);
        assertEquals(2, result[0].filterValue1);
        assertEquals(2, result[0].filterType2);
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.preferences), Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt(FilterSettings.KEY_USER_FILTER_TYPE_2, 0));
    }

    @Test
    public void callPartnerConfirmShowsThePartnerAndTheAcceptStates() throws Exception {
        app = new AppDriver();
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        partner.profile.put("month", 4).put("day", 1).put("public_scope", new JSONObject().put("tag", 2));
        Activity main = signIn(app, "Taro");
        // The same partner JSON the app would receive, including tag scope 2 and a birthday of
        // 4/1.
        JSONObject data = backend.ProfileMethods.of(app.backend).partnerView(app.backend.accounts.get(ME), partner);

        yudo.work.saitosan.view.CallPartnerConfirmView view = new yudo.work.saitosan.view.CallPartnerConfirmView(
                main, org.robolectric.Robolectric.buildAttributeSet().build());
        java.util.List<String> events = new java.util.ArrayList<>();
        yudo.work.saitosan.view.CallPartnerConfirmView.ConfirmListener listener =
                new yudo.work.saitosan.view.CallPartnerConfirmView.ConfirmListener() {
                    public void onRetry() { events.add("retry"); }
                    public void onBlock() { events.add("block"); }
                    public void onBack() { events.add("back"); }
                    public void onReport() { events.add("report"); }
                    public void onAccept() { events.add("accept"); }
                };
        view.setUserData(data);
        // Data set before show is not displayed; it is set again after show, and only then does
        // the name appear.
        assertEquals("", text(view, R.id.Text_UserName));
        view.show(false, listener);
        view.setUserData(data);
        assertEquals("Hanako", text(view, R.id.Text_UserName));
        assertEquals("4/1", text(view, R.id.Text_Birthday));
        // The tag row is hidden for tag scope 2.
        assertEquals(View.GONE, view.findViewById(R.id.Row_Tag).getVisibility());

        // When the partner accepts first, the status reads as a call received and the button
        // offers accept.
        view.setPartnerAccept(true);
        assertEquals(main.getString(R.string.matching_hint_receive_call), text(view, R.id.Text_Status));
        assertEquals(main.getString(R.string.matching_button_accept), text(view, R.id.Button_Accept));
        view.setMyselfAccept(true);
        // Accepting as well leaves the received-call status.
        assertEquals(main.getString(R.string.matching_hint_receive_call), text(view, R.id.Text_Status));
        view.setMyselfAccept(false);
        view.setPartnerAccept(false);
        // With only ME accepting, the status reads as calling and the same button becomes a
        // cancel.
        view.setMyselfAccept(true);
        assertEquals(main.getString(R.string.matching_hint_doing_call), text(view, R.id.Text_Status));
        assertEquals(main.getString(R.string.matching_button_cancel), text(view, R.id.Button_Accept));
        // Each click calls its own listener method, and the events list keeps the click order.
        for (int id : new int[] {R.id.Button_Accept, R.id.Button_Retry, R.id.Button_Back, R.id.Button_Block, R.id.Button_Report}) {
            click(view, id);
        }
        assertEquals(java.util.Arrays.asList("accept", "retry", "back", "block", "report"), events);

        // shown with auto accept: the accept comes by itself unless the user accepted
        events.clear();
        // Shown with auto accept, the view calls onAccept by itself within 500 without any click.
        view.show(true, listener);
        app.run(500);
        assertEquals(java.util.Arrays.asList("accept"), events);
    }
}
