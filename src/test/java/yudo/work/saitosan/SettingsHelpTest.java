/*
 * Checks the settings, information, help, web link and contact screens under Robolectric against a
 * backend that runs inside the test. registered() seeds a backend account and the device
 * preferences so that a launch reaches the main screen. signedIn() also puts the app id and login
 * user on the application, so single screens can be started directly with app.start. After each
 * interaction the tests read the account's profile JSON, the backend lists reached through
 * server(), the device preferences and the dialogs shown, to see both what was sent and what the
 * screen shows.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.dialog.InputTextDialog;
import app.log.SafeJsonObject;
import app.model.UserProfile;
import app.util.LocalAppIdStore;
import backend.AccountMethods;
import backend.StandInBackend;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.ContactActivity;
import yudo.work.saitosan.activity.FaqActivity;
import yudo.work.saitosan.activity.InfoListActivity;
import yudo.work.saitosan.activity.SettingActivity;

/** Settings, information and help: the screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
    /**
     * App id shared by the backend account and the device's stored id, so that a launch signs in
     * to that account.
     */
    private static final String APP_ID = "b0000000000000000000000000000001";

    private AppDriver app;
    /**
     * The live backend account, whose profile JSON reflects every change the app sends.
     */
    private StandInBackend.Account taro;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * Wraps the backend so tests can seed its information, web link and contact category lists and
     * read the contacts it received.
     */
    private AccountMethods server() {
        return AccountMethods.of(app.backend);
    }

    /**
     * Formats a string resource with arguments, as the setting titles that embed a state word
     * need.
     */
    private static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A registered account whose app id this device holds, as StartTest seeds it. */
    private void registered() throws Exception {
        app = new AppDriver();
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        // is_register_birthday keeps the launch from asking for a birthday, so a launch ends on
        // the main screen.
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true).put("public_flg", 1);
        taro = app.backend.accounts.get(APP_ID);
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
    }

    /** registered(), and signed in as the launch flow leaves the app, for screens opened on their own. */
    private void signedIn() throws Exception {
        registered();
        SaitoApplication application = (SaitoApplication) RuntimeEnvironment.getApplication();
        // Screens started on their own skip the launch flow that would set the app id and login
        // user, so both are set here from the account's profile.
        application.setAppId(APP_ID);
        application.setLoginUser(new UserProfile(SafeJsonObject.fromJsonObject(taro.profile), taro.userId));
    }

    private static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * Dialog views are found through the dialog's window, not through an activity.
     */
    private static void click(Dialog dialog, int id) {
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.getWindow().getDecorView().findViewById(R.id.Text_Message)).getText().toString();
    }

    private static String title(Activity a, int item) {
        // Each setting item is an included layout with its own Text_Title, so the lookup is scoped
        // to the item first.
        return ((TextView) a.findViewById(item).findViewById(R.id.Text_Title)).getText().toString();
    }

    /** Taps the n-th (0-based) button of a setting item. */
    private void tap(Activity a, int item, int n, long millis) throws Exception {
        // n indexes this array, so only 0 to 2 are valid; the short run afterwards lets the
        // request answer and the screen update.
        int[] ids = {R.id.Button_Setting_1, R.id.Button_Setting_2, R.id.Button_Setting_3};
        a.findViewById(item).findViewById(ids[n]).performClick();
        app.run(millis);
    }

    private static boolean selected(Activity a, int item, int n) {
        int[] ids = {R.id.Button_Setting_1, R.id.Button_Setting_2, R.id.Button_Setting_3};
        // A setting item shows its current choice as the disabled button, so "selected" means not
        // enabled.
        return !a.findViewById(item).findViewById(ids[n]).isEnabled();
    }

    private static String bodyText(Activity a, int id) {
        // Scoped to Fragment_Body, so views in the header with the same ids are not matched.
        return ((TextView) a.findViewById(R.id.Fragment_Body).findViewById(id)).getText().toString();
    }


    @Test
    public void settingsFromTheMenuShowTheServerValuesAndSendEachChange() throws Exception {
        registered();
        // The values are changed on the server before launch, so the screen must show what the
        // server holds, not its defaults.
        taro.profile.put("watch_push", false).put("phone_scope", 2);
        Activity main = app.launch(5000);
        main.startActivity(BaseActivity.createIntentWithExtras(main, R.layout.activity_setting, main.getString(R.string.menu_setting), 4));
        app.run(800);
        Activity settings = app.current();
        assertTrue(AppDriver.texts(settings.findViewById(R.id.Fragment_Header)).contains(settings.getString(R.string.menu_setting)));
        assertEquals(str(R.string.setting_push_tel, str(R.string.setting_will_do)), title(settings, R.id.View_Setting_Push_Tel));
        assertEquals(str(R.string.setting_push_watch, str(R.string.setting_dont_do)), title(settings, R.id.View_Setting_Push_Watch));
        assertEquals(str(R.string.setting_button_display_telcall, str(R.string.setting_button_display_scope_friend)),
                title(settings, R.id.View_Setting_ButtonDisplay_Tel));
        // phone_scope 2 from the server is also copied into the local preference.
        assertEquals(2, prefs().getInt("KEY_SETTING_BUTTON_CALL", -1));

        // Button 1 turns the push off: the server value, the local preference and the title all
        // change.
        tap(settings, R.id.View_Setting_Push_Tel, 1, 500);
        assertFalse(taro.profile.getBoolean("tel_push"));
        assertFalse(prefs().getBoolean("KEY_SETTING_PUSH_TEL", true));
        assertEquals(str(R.string.setting_push_tel, str(R.string.setting_dont_do)), title(settings, R.id.View_Setting_Push_Tel));

        // Button 2 of the message display item sends message_scope 2 and stores the same value
        // locally.
        tap(settings, R.id.View_Setting_ButtonDisplay_Message, 2, 500);
        assertEquals(2, taro.profile.getInt("message_scope"));
        assertEquals(2, prefs().getInt("KEY_SETTING_BUTTON_MESSAGE", -1));

        // Button 0 of the call display item sends phone_scope 1.
        tap(settings, R.id.View_Setting_ButtonDisplay_Tel, 0, 500);
        assertEquals(1, taro.profile.getInt("phone_scope"));
        // Making the number public sends tel_published 1, shows a confirmation message and updates
        // the signed-in user in memory.
        tap(settings, R.id.View_Setting_PublicTel, 0, 500);
        assertEquals(1, taro.profile.getInt("tel_published"));
        assertEquals(str(R.string.tel_public_on), message(AppDriver.dialog()));
        assertTrue(((SaitoApplication) RuntimeEnvironment.getApplication()).getLoginUser().telPublished);

        // kept on this device only
        tap(settings, R.id.View_Setting_AutoCall, 0, 0);
        // Auto call is stored only in the preferences, and the server profile gets no autocall
        // field.
        assertTrue(prefs().getBoolean("KEY_SETTING_AUTOCALL", false));
        assertFalse(taro.profile.has("autocall"));
    }

    @Test
    public void aPushAlreadyInTheAskedStateCountsAsDoneAndAFailedChangeIsUndone() throws Exception {
        signedIn();
        Activity settings = app.start(intent(SettingActivity.class), 800);
        // The watch push starts on, shown as button 0 selected.
        assertTrue(selected(settings, R.id.View_Setting_Push_Watch, 0));
        // another device turned it off meanwhile: the server answers ALREADY_OFF
        taro.profile.put("watch_push", false);
        // Turning the push off after the server already has it off still counts as success: the
        // choice moves, the preference updates and no dialog appears.
        tap(settings, R.id.View_Setting_Push_Watch, 1, 500);
        assertTrue(selected(settings, R.id.View_Setting_Push_Watch, 1));
        assertFalse(prefs().getBoolean("KEY_SETTING_PUSH_WATCH", true));
        assertNull(AppDriver.dialog());

        // With the backend stopped, the next change fails.
        app.backend.stop();
        tap(settings, R.id.View_Setting_ButtonDisplay_Message, 1, 800);
        // A failed change puts the selection back to button 0, keeps the preference at 0 and shows
        // the common error message.
        assertTrue(selected(settings, R.id.View_Setting_ButtonDisplay_Message, 0));
        assertEquals(0, prefs().getInt("KEY_SETTING_BUTTON_MESSAGE", -1));
        assertEquals(str(R.string.error_common_message), message(AppDriver.dialog()));
    }

    @Test
    public void hidingTheCallButtonLocksPublicTelAndUserIdSearch() throws Exception {
        signedIn();
        Activity settings = app.start(intent(SettingActivity.class), 800);
        // adding friends offers show and hide only
        assertEquals(View.GONE, settings.findViewById(R.id.View_Setting_ButtonDisplay_AddFriend)
                .findViewById(R.id.Button_Setting_3).getVisibility());

        // Button 1 hides the call button and sends phone_scope 0.
        tap(settings, R.id.View_Setting_ButtonDisplay_Tel, 1, 500);
        assertEquals(0, taro.profile.getInt("phone_scope"));
        tap(settings, R.id.View_Setting_PublicTel, 0, 500);
        tap(settings, R.id.View_Setting_Search_UserId, 1, 500);
        // While the call button is hidden, the public number and user id search taps send nothing:
        // tel_published stays 0 and user_id_search stays unset, read as its default true.
        assertEquals(0, taro.profile.getInt("tel_published"));
        assertTrue(taro.profile.optBoolean("user_id_search", true));

        // Showing the call button again unlocks the user id search, so the same tap now sends
        // false and stores it locally.
        tap(settings, R.id.View_Setting_ButtonDisplay_Tel, 0, 500);
        tap(settings, R.id.View_Setting_Search_UserId, 1, 500);
        assertFalse(taro.profile.getBoolean("user_id_search"));
        assertFalse(prefs().getBoolean("KEY_SETTING_SEARCH_BY_USERID", true));
    }

    @Test
    public void settingScreenFaqButtonOpensTheHelpPageForThisUser() throws Exception {
        signedIn();
        Activity settings = app.start(intent(SettingActivity.class), 500);
        // The header's Button_Profile on this screen opens the help page in a viewer, with this
        // user's id as a query parameter.
        settings.findViewById(R.id.Fragment_Header).findViewById(R.id.Button_Profile).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://help.example/faq?user_id=" + taro.userId, open.getDataString());
    }


    @Test
    public void faqLeadsToTheInformationListAndEachEntryOpensItsText() throws Exception {
        registered();
        // Information times are in seconds: one entry is a minute old and the other three days
        // old.
        long now = System.currentTimeMillis() / 1000;
        server().information.put(new JSONObject().put("title", "Summer event").put("text", "From July 1st.").put("time", now - 60));
        server().information.put(new JSONObject().put("title", "Maintenance").put("text", "Done.").put("time", now - 86400 * 3));
        Activity main = app.launch(5000);
        main.startActivity(FaqActivity.createIntent(main));
        app.run(500);
        Activity faq = app.current();
        // The FAQ banner opens a page carrying this user's id.
        faq.findViewById(R.id.Image_Banner).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("http://news.app.example/faq/main?user_id=" + taro.userId, open.getDataString());

        faq.findViewById(R.id.Button_Info_Link).performClick();
        app.run(800);
        Activity info = app.current();
        ListView list = info.findViewById(android.R.id.list);
        // Two entries give three rows, because row 0 is the release note, as item 0 opening the
        // release-note dialog in the next test shows.
        assertEquals(3, list.getAdapter().getCount());
        List<String> rows = AppDriver.texts(list);
        assertTrue(rows.toString(), rows.contains("Summer event") && rows.contains("Maintenance"));
        // Position 1 is the first list entry, here the newer one.
        list.performItemClick(null, 1, 1);
        app.run(500);
        Activity detail = app.current();
        assertEquals("yudo.work.saitosan.activity.TextDetailActivity", detail.getClass().getName());
        assertEquals("Summer event", bodyText(detail, R.id.Text_Title));
        assertEquals("From July 1st.", bodyText(detail, R.id.Text_Desc));
        // The detail date is the entry's time in milliseconds, formatted as M/d in the default
        // time zone.
        assertEquals(new java.text.SimpleDateFormat("M/d").format(new java.util.Date((now - 60) * 1000)),
                bodyText(detail, R.id.Text_Date));
    }

    @Test
    public void informationMarksWhatIsNewAndTheReleaseNoteOnce() throws Exception {
        signedIn();
        long now = System.currentTimeMillis() / 1000;
        int version = ((SaitoApplication) RuntimeEnvironment.getApplication()).getVersionCode();
        // Last check an hour ago and a last version one below the current one, so the release note
        // counts as new.
        prefs().edit().putInt("KEY_INFO_LASTCHECK_TIME", (int) (now - 3600)).putInt("KEY_INFO_LAST_VERSION", version - 1).apply();
        server().information.put(new JSONObject().put("title", "New").put("text", "a").put("time", now - 60));
        server().information.put(new JSONObject().put("title", "Old").put("text", "b").put("time", now - 7200));
        Activity info = app.start(intent(InfoListActivity.class), 800);
        ListView list = info.findViewById(android.R.id.list);
        // Row 0, the release note, is new because of the version; row 1 at now-60 is newer than
        // the last check at now-3600, while row 2 at now-7200 is older.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.Image_New).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.Image_New).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.Image_New).getVisibility());
        // Opening the list stores the newest entry time and clears the all-new flag.
        assertEquals(now - 60, prefs().getInt("KEY_INFO_ALL_LASTTIME", 0));
        assertFalse(prefs().getBoolean("KEY_INFO_ALL_ISNEW", true));

        // Opening the release note stores the current version, so its new mark is gone once the
        // dialog is closed.
        list.performItemClick(null, 0, 0);
        app.run(300);
        Dialog note = AppDriver.dialog();
        assertTrue(AppDriver.texts(note.getWindow().getDecorView()).contains(info.getString(R.string.release_note)));
        assertEquals(version, prefs().getInt("KEY_INFO_LAST_VERSION", -1));
        click(note, R.id.Button_Ok);
        app.run(300);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.Image_New).getVisibility());
    }

    @Test
    public void webLinksFromTheMenuOpenTheirAddress() throws Exception {
        signedIn();
        // The banner image address lies under the backend's base URL, so the app loads it from the
        // backend.
        server().weblinks.put(new JSONObject().put("title", "Official blog").put("url", "https://blog.example/")
                .put("image", app.backend.baseUrl + "banner/blog.png").put("width", 640).put("height", 100));
        Activity faq = app.start(intent(FaqActivity.class), 300);
        faq.startActivity(BaseActivity.createIntentWithExtras(faq, R.layout.activity_weblink_list, faq.getString(R.string.menu_weblink), 4));
        app.run(800);
        Activity links = app.current();
        ListView list = links.findViewById(R.id.List_View);
        assertTrue(AppDriver.texts(list).contains("Official blog"));
        // Tapping the banner opens the link's url in a viewer.
        list.getChildAt(0).findViewById(R.id.Image_Banner).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://blog.example/", open.getDataString());
    }

    @Test
    public void contactFormNeedsACategoryAMessageAndAValidAddress() throws Exception {
        registered();
        server().contactCategories.put(new JSONObject().put("category_id", 3).put("detail", "Bug report"));
        server().contactCategories.put(new JSONObject().put("category_id", 5).put("detail", "Other"));
        // the menu's last row
        Activity main = app.launch(5000);
        main.findViewById(R.id.Button_Tabs_Menu).performClick();
        app.run(300);
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 8, 8);
        app.run(800);
        Activity contact = app.current();
        assertTrue(contact instanceof ContactActivity);
        Spinner spinner = contact.findViewById(R.id.Spinner_Category);
        // One placeholder row plus the two seeded categories.
        assertEquals(3, spinner.getCount());
        assertEquals(contact.getString(R.string.no_selected), spinner.getItemAtPosition(0));
        ((TextView) contact.findViewById(R.id.Text_Message)).setText("The chat list does not scroll");
        // With no category chosen, sending is refused with the category hint.
        contact.findViewById(R.id.Button_Send).performClick();
        app.run(200);
        assertEquals(contact.getString(R.string.contact_elect_category_hint), message(AppDriver.dialog()));

        // Position 1 is the first seeded category, which is why category_id 3 is sent below.
        spinner.setSelection(1);
        app.run(200);
        ((TextView) contact.findViewById(R.id.Text_Message)).setText(" hey ");
        // The short, space-padded message is refused with the message hint.
        contact.findViewById(R.id.Button_Send).performClick();
        app.run(200);
        assertEquals(contact.getString(R.string.contact_message_hint), message(AppDriver.dialog()));

        ((TextView) contact.findViewById(R.id.Text_Message)).setText("The chat list does not scroll");
        ((TextView) contact.findViewById(R.id.Text_UserEmail)).setText("taro@example");
        // An address without a dotted domain is refused, and nothing reaches the backend.
        contact.findViewById(R.id.Button_Send).performClick();
        app.run(200);
        assertEquals(contact.getString(R.string.contact_wrong_email), message(AppDriver.dialog()));
        assertTrue(server().contacts.isEmpty());

        ((TextView) contact.findViewById(R.id.Text_UserEmail)).setText("taro@example.com");
        contact.findViewById(R.id.Button_Send).performClick();
        app.run(800);
        JSONObject sent = server().contacts.get(0);
        assertEquals(3, sent.getInt("category_id"));
        assertEquals("taro@example.com", sent.getString("mail_address"));
        assertEquals(APP_ID, sent.getString("app_id"));
        // The detail sent is the typed message followed by a line with device information.
        assertTrue(sent.getString("detail").startsWith("The chat list does not scroll\nDevice: "));
        Dialog done = AppDriver.dialog();
        assertEquals(contact.getString(R.string.contact_send_success), message(done));
        // Closing the success dialog finishes the form.
        click(done, R.id.Button_Posi);
        app.run(200);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void unlockContactHasItsFixedCategoryAndAFailedCategoryLoadClosesTheForm() throws Exception {
        signedIn();
        // The unlock extra hides the category choice, and sending asks for a confirmation first.
        Activity contact = app.start(intent(ContactActivity.class).putExtra("KEY_IS_UNLOCK_CONTACT", true), 500);
        assertEquals(View.GONE, contact.findViewById(R.id.Layout_Category).getVisibility());
        ((TextView) contact.findViewById(R.id.Text_Message)).setText("Please unlock my account");
        contact.findViewById(R.id.Button_Send).performClick();
        app.run(200);
        click(AppDriver.dialog(), R.id.Button_Posi);
        app.run(800);
        // An unlock contact always sends category 1, and no mail address since none was typed.
        assertEquals(1, server().contacts.get(0).getInt("category_id"));
        assertFalse(server().contacts.get(0).has("mail_address"));

        app.backend.stop();
        // With the backend stopped, loading the categories fails, the network error shows, and
        // closing it finishes the form.
        contact = app.start(intent(ContactActivity.class), 800);
        Dialog error = AppDriver.dialog();
        assertEquals(contact.getString(R.string.network_error_common_message), message(error));
        click(error, R.id.Button_Posi);
        app.run(200);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void inputTextDialogHandsOverTheTrimmedText() throws Exception {
        signedIn();
        // The dialog is a fragment, so it needs a fragment activity's manager to be shown.
        FragmentActivity faq = (FragmentActivity) app.start(intent(FaqActivity.class), 300);
        List<String> got = new ArrayList<>();
        InputTextDialog dialog = InputTextDialog.newInstance(null, "Room name");
        // The listener collects every text the dialog hands over.
        dialog.setListener(got::add);
        dialog.showDialog(faq.getSupportFragmentManager());
        app.run(200);
        View view = dialog.getView();
        assertEquals("Room name", ((TextView) view.findViewById(R.id.Text_Message)).getText().toString());
        ((TextView) view.findViewById(R.id.Input_Text)).setText("  Friday songs  ");
        view.findViewById(R.id.Button_Ok).performClick();
        app.run(200);
        // Surrounding spaces are trimmed before the text is handed over, and OK closes the dialog.
        assertEquals(List.of("Friday songs"), got);
        assertFalse(dialog.isAdded());
    }
}
