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

/** J7 own profile edit and J8 a partner's profile, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static final String ME = "0123456789abcdef0123456789abcdef";

    private AppDriver app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** A registered account in the stand-in backend. */
    static StandInBackend.Account account(AppDriver app, String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        app.backend.register(call).put("name", name).put("is_register_birthday", true);
        return app.backend.accounts.get(appId);
    }

    /** This device signed in as a registered user: the app runs from its launcher to the main screen. */
    static Activity signIn(AppDriver app, String name) throws Exception {
        account(app, ME, name);
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, ME);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        Activity main = app.launch(4000);
        assertEquals("yudo.work.saitosan.activity.MainActivity", main.getClass().getName());
        return main;
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
    }

    static View dialogView() {
        Dialog d = AppDriver.dialog();
        assertNotNull("a dialog", d);
        return d.getWindow().getDecorView();
    }

    /** Picks a row of the showing list dialog (the profile editor's pickers). */
    static void pick(int position) {
        AlertDialog d = (AlertDialog) AppDriver.dialog();
        d.getListView().performItemClick(null, position, position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void editedProfileIsSavedAndShownAgainFromTheBackend() throws Exception {
        app = new AppDriver();
        app.backend.prefectures = new JSONArray().put(new JSONObject().put("id", 13).put("name", "Tokyo"));
        Activity main = signIn(app, "Taro");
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
        pick(1);
        click(root, R.id.Button_Birthday_Month);
        pick(2);
        click(root, R.id.Button_Birthday_Day);
        pick(29);
        click(root, R.id.Image_Scope_Prefecture);
        app.run(300);
        dialogView().findViewById(R.id.Button_Close).performClick();
        app.run(300);
        assertEquals("Tokyo▼", text(root, R.id.Button_Prefecture));

        // Leaving asks about the changes; saving sends them.
        click(edit.findViewById(R.id.Fragment_Header), R.id.Button_Back);
        app.run(300);
        click(dialogView(), R.id.Button_Posi);
        app.run(1000);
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
        assertTrue(edit.isFinishing());
        main.startActivity(ProfileEditActivity.createIntent(main));
        app.run(1500);
        root = app.current().findViewById(R.id.Fragment_Profile);
        assertEquals("Jiro", text(root, R.id.Text_Name));
        assertEquals("Hello", text(root, R.id.Text_Message));
        assertEquals("Tokyo▼", text(root, R.id.Button_Prefecture));
    }

    static final String PARTNER = "fedcba9876543210fedcba9876543210";

    /** Opens the partner's profile with the intent the app's screens send. */
    Activity openPartner(Activity from, String userId) throws Exception {
        from.startActivity(ProfilePartnerActivity.createUserIntent(from, userId));
        app.run(1200);
        Activity partner = app.current();
        assertTrue(partner instanceof ProfilePartnerActivity);
        return partner;
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void partnerProfileSendsAndCancelsAFriendRequestWatchesAndBlocks() throws Exception {
        app = new AppDriver();
        StandInBackend.Account partner = account(app, PARTNER, "Hanako");
        partner.profile.put("gender", 2).put("message", "Hi there");
        Activity main = signIn(app, "Taro");
        StandInBackend.Account me = app.backend.accounts.get(ME);

        Activity screen = openPartner(main, partner.userId);
        View root = screen.findViewById(R.id.Fragment_Profile);
        assertEquals("Hanako", text(root, R.id.Text_Name));
        assertEquals("Hi there", text(root, R.id.Text_Message));
        assertEquals(screen.getString(R.string.prof_gender_female), text(root, R.id.Text_Gender));

        // friend request, then its cancellation
        click(root, R.id.Button_FriendRequest);
        app.run(300);
        assertEquals("Hanako", text(dialogView(), R.id.Text_Name));
        click(dialogView(), R.id.Button_Yes);
        app.run(600);
        assertTrue(me.relation("friend_request").contains(partner.userId));
        assertTrue(shown(root, R.id.Image_FriendRequestStatus));
        assertTrue(!shown(root, R.id.Button_FriendRequest));
        click(root, R.id.Image_FriendRequestStatus);
        app.run(300);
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
        assertTrue(me.relation("watch").isEmpty());
        assertTrue(shown(root, R.id.Button_Unblock));
        assertTrue(!shown(root, R.id.Button_FriendRequest));
        click(dialogView(), R.id.Button_Posi);
        app.run(300);
        click(root, R.id.Button_Unblock);
        app.run(600);
        assertTrue(me.relation("block").isEmpty());
        assertTrue(shown(root, R.id.Button_Block));
        assertTrue(shown(root, R.id.Button_FriendRequest));
    }
}
