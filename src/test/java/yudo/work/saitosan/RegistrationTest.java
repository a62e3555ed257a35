/*
 * Drives the app under Robolectric through AppDriver, against a backend that runs inside the test,
 * and checks the new-device flow from registration to the birthday entry and the avatar screen.
 * The helpers toAccountScreen and register walk the launch dialogs and the profile form up to the
 * birthday dialog. registeredDevice instead seeds a backend account and the device preferences, so
 * a launch goes straight to the birthday dialog or past it. Each test builds its own AppDriver in
 * the shared field, and stop() tears it down after every test.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import app.util.IconCache;
import app.util.LocalAppIdStore;
import backend.StandInBackend;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import yudo.work.saitosan.activity.SelectAvatarActivity;

/** A new device registers through the account screen, the profile form and the birthday entry. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Set by toAccountScreen or registeredDevice; it stays null if a test fails before either
     * runs, which is why stop() checks it.
     */
    private AppDriver app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * A dialog's views live in its window's decor view, not in any activity, so lookups on a
     * dialog must go through the window.
     */
    private static View find(Dialog dialog, int id) {
        return dialog.getWindow().getDecorView().findViewById(id);
    }

    /** Whether a dialog holding the view is showing. */
    private static boolean dialogWith(int id) {
        // Checks for null first, because AppDriver.dialog() can be null between dialogs; used as
        // the polling condition of runUntil.
        return AppDriver.dialog() != null && find(AppDriver.dialog(), id) != null;
    }

    private boolean showing(String activity) {
        // Compares the simple class name, so waits can name a screen without importing its class.
        return app.current().getClass().getSimpleName().equals(activity);
    }

    /** From the launcher through terms and crash-report consent to the account screen. */
    private Activity toAccountScreen() throws Exception {
        app = new AppDriver();
        app.launch(0);
        // Each launch dialog appears only after the previous one is answered, so the waits must
        // run in this order: Yes, then Ok, then the Button_Posi dialog.
        app.runUntil(() -> dialogWith(R.id.Button_Yes), 5000);
        find(AppDriver.dialog(), R.id.Button_Yes).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Ok), 3000);
        find(AppDriver.dialog(), R.id.Button_Ok).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Posi), 3000);
        // This last launch dialog is dismissed rather than answered with its button.
        AppDriver.dialog().dismiss();
        app.runUntil(() -> showing("AccountTopActivity"), 5000);
        return app.current();
    }

    /** Fills the profile form and sends it; the launch flow then registers and asks for the birthday. */
    private Dialog register(String name, int gender, int age, String message) throws Exception {
        toAccountScreen().findViewById(R.id.Button_Register).performClick();
        app.runUntil(() -> showing("RegisterActivity"), 2000);
        Activity form = app.current();
        // Asserting the full class name makes a wrong screen fail here rather than at a missing
        // view below.
        assertEquals("yudo.work.saitosan.activity.RegisterActivity", form.getClass().getName());
        ((EditText) form.findViewById(R.id.Text_Name)).setText(name);
        ((Spinner) form.findViewById(R.id.Spinner_Gender)).setSelection(gender);
        ((Spinner) form.findViewById(R.id.Spinner_Age)).setSelection(age);
        ((EditText) form.findViewById(R.id.Text_Message)).setText(message);
        // Gives the form 100 ms of run time after the edits, before the send tap reads them.
        app.run(100);
        form.findViewById(R.id.Button_Register).performClick();
        // The birthday dialog showing means the registration call has returned; the wait allows up
        // to 8000 ms for it.
        app.runUntil(() -> dialogWith(R.id.EditText_Year), 8000);
        return AppDriver.dialog();
    }

    /**
     * year takes four digits and monthDay takes MMDD, so "0315" is March 15; the short run after
     * the edits lets the dialog re-check the fields.
     */
    private void enterBirthday(Dialog dialog, String year, String monthDay) throws Exception {
        ((EditText) find(dialog, R.id.EditText_Year)).setText(year);
        ((EditText) find(dialog, R.id.EditText_MonthDay)).setText(monthDay);
        app.run(100);
    }

    @Test
    public void newDeviceRegistersWithItsProfileAndBirthdayAndReachesTheMainScreen() throws Exception {
        // gender 2 and age 3 are spinner positions, and the profile assertions below expect the
        // same integers.
        Dialog birthday = register("Hanako", 2, 3, "Hello");
        assertNotNull("birthday dialog", find(birthday, R.id.EditText_Year));
        enterBirthday(birthday, "1990", "0315");
        find(birthday, R.id.Button_Start).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Confirm), 2000);
        Dialog confirm = AppDriver.dialog();
        // The confirmation shows the date as yyyy/MM/dd, while the profile stores it as
        // yyyy-MM-dd.
        assertEquals("1990/03/15", ((TextView) find(confirm, R.id.Text_Birthday)).getText().toString());
        find(confirm, R.id.Button_Confirm).performClick();
        app.runUntil(() -> showing("MainActivity"), 5000);

        assertEquals("yudo.work.saitosan.activity.MainActivity", app.current().getClass().getName());
        // Only one account exists because the device registered once, so the first value is the
        // account just created.
        StandInBackend.Account account = app.backend.accounts.values().iterator().next();
        JSONObject p = account.profile;
        assertEquals("Hanako", p.getString("name"));
        assertEquals(2, p.getInt("gender"));
        assertEquals(3, p.getInt("age"));
        assertEquals("Hello", p.getString("message"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), p.getString("lang"));
        assertEquals("1990-03-15", p.getString("birthday"));
        assertTrue(p.getBoolean("is_register_birthday"));
    }

    /**
     * One app id shared by the backend account and the device's stored id, so that a launch finds
     * the account.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";

    /** A device registered earlier (its app id stored, terms agreed) whose account is in the backend. */
    private JSONObject registeredDevice() throws Exception {
        app = new AppDriver();
        // The profile returned by register is the backend's live JSON object, so the caller can
        // later read what the app sent into it.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        JSONObject profile = app.backend.register(call).put("name", "Taro");
        SharedPreferences prefs = prefs();
        new LocalAppIdStore().saveAppId(prefs, APP_ID);
        // Both term flags set to true skip the consent dialogs; the profile has no
        // is_register_birthday, so a launch asks for the birthday.
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        return profile;
    }

    /**
     * The error line's colour and text together show the state: a blue hint for incomplete input,
     * a red hint for invalid input and a blue confirm text when Start is enabled.
     */
    private void assertBirthdayState(Dialog dialog, boolean startEnabled, int colorId, int textId) {
        Context ctx = RuntimeEnvironment.getApplication();
        TextView error = (TextView) find(dialog, R.id.Text_Error);
        assertEquals(startEnabled, find(dialog, R.id.Button_Start).isEnabled());
        assertEquals(ctx.getColor(colorId), error.getCurrentTextColor());
        assertEquals(ctx.getString(textId), error.getText().toString());
    }

    @Test
    public void birthdayEntryChecksYearAndDateAndRedoClearsTheFields() throws Exception {
        JSONObject profile = registeredDevice();
        app.launch(0);
        app.runUntil(() -> dialogWith(R.id.EditText_Year), 6000);
        Dialog birthday = AppDriver.dialog();
        // Start stays disabled until both fields hold a valid date.
        assertFalse(find(birthday, R.id.Button_Start).isEnabled());

        enterBirthday(birthday, "19", "0315");
        assertBirthdayState(birthday, false, R.color.text_blue_dark, R.string.birthday_enter_birthday_hint);
        // a short field outranks a wrong one
        enterBirthday(birthday, "19", "1399");
        assertBirthdayState(birthday, false, R.color.text_blue_dark, R.string.birthday_enter_birthday_hint);
        // 1949 is refused while 1950 is accepted below, so the accepted years start at 1950.
        enterBirthday(birthday, "1949", "0315");
        assertBirthdayState(birthday, false, R.color.text_meat_red, R.string.birthday_enter_birthday_hint);
        // The next calendar year comes from the current date, so this case stays in the future
        // whenever the test runs.
        enterBirthday(birthday, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1), "0315");
        assertBirthdayState(birthday, false, R.color.text_meat_red, R.string.birthday_enter_birthday_hint);
        // Month 13 is refused.
        enterBirthday(birthday, "1990", "1301");
        assertBirthdayState(birthday, false, R.color.text_meat_red, R.string.birthday_enter_birthday_hint);
        // Day 32 is refused.
        enterBirthday(birthday, "1990", "0132");
        assertBirthdayState(birthday, false, R.color.text_meat_red, R.string.birthday_enter_birthday_hint);
        // 1950 with 1231 is the first input that enables Start.
        enterBirthday(birthday, "1950", "1231");
        assertBirthdayState(birthday, true, R.color.text_blue_dark, R.string.birthday_enter_birthday_confirm);

        find(birthday, R.id.Button_Start).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Confirm), 2000);
        Dialog confirm = AppDriver.dialog();
        assertEquals("1950/12/31", ((TextView) find(confirm, R.id.Text_Birthday)).getText().toString());
        // Redo must go back to the same birthday dialog with empty fields and Start disabled, and
        // nothing is sent to the backend.
        find(confirm, R.id.Button_Redo).performClick();
        app.run(200);
        assertEquals("", ((EditText) find(birthday, R.id.EditText_Year)).getText().toString());
        assertEquals("", ((EditText) find(birthday, R.id.EditText_MonthDay)).getText().toString());
        assertTrue(birthday.isShowing());
        assertFalse(find(birthday, R.id.Button_Start).isEnabled());
        assertFalse("nothing sent", profile.has("birthday"));
    }

    @Test
    public void birthdayTheServerRefusesShowsTheNetworkMessageAndCanBeSentAgain() throws Exception {
        registeredDevice();
        app.launch(0);
        app.runUntil(() -> dialogWith(R.id.EditText_Year), 6000);
        Dialog birthday = AppDriver.dialog();
        enterBirthday(birthday, "1985", "0704");
        // Removing the account makes the backend refuse the birthday call; the account is kept so
        // it can be put back.
        StandInBackend.Account account = app.backend.accounts.remove(APP_ID);
        find(birthday, R.id.Button_Start).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Confirm), 2000);
        find(AppDriver.dialog(), R.id.Button_Confirm).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Posi), 3000);
        Dialog error = AppDriver.dialog();
        assertTrue(AppDriver.texts(error.getWindow().getDecorView())
                .contains(app.current().getString(R.string.network_error_common_message)));
        error.dismiss();
        app.run(100);
        // After the error the birthday dialog stays open with its fields kept, so Start is still
        // enabled.
        assertTrue(birthday.isShowing());
        assertTrue(find(birthday, R.id.Button_Start).isEnabled());

        // Putting the account back lets the same entry succeed without retyping it.
        app.backend.accounts.put(APP_ID, account);
        find(birthday, R.id.Button_Start).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Confirm), 2000);
        find(AppDriver.dialog(), R.id.Button_Confirm).performClick();
        app.runUntil(() -> showing("MainActivity"), 5000);
        assertEquals("1985-07-04", account.profile.getString("birthday"));
        assertEquals("yudo.work.saitosan.activity.MainActivity", app.current().getClass().getName());
    }

    @Test
    public void aDayPastTheMonthsEndIsSentAsTheRolledForwardDateTheConfirmationShows() throws Exception {
        JSONObject profile = registeredDevice();
        app.launch(0);
        app.runUntil(() -> dialogWith(R.id.EditText_Year), 6000);
        // 0231 in 1990: February has 28 days, so day 31 runs 3 days past its end and gives March
        // 3, both in the confirmation and in the value sent.
        enterBirthday(AppDriver.dialog(), "1990", "0231");
        find(AppDriver.dialog(), R.id.Button_Start).performClick();
        app.runUntil(() -> dialogWith(R.id.Button_Confirm), 2000);
        Dialog confirm = AppDriver.dialog();
        assertEquals("1990/03/03", ((TextView) find(confirm, R.id.Text_Birthday)).getText().toString());
        find(confirm, R.id.Button_Confirm).performClick();
        app.runUntil(() -> showing("MainActivity"), 5000);
        assertEquals("1990-03-03", profile.getString("birthday"));
    }

    /**
     * Builds a 4×4 bitmap of one colour and encodes it as PNG; the quality argument is ignored for
     * PNG.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        return out.toByteArray();
    }

    @Test
    public void avatarScreenShowsTheSlotsAndDeletesOnlyOneNotInUse() throws Exception {
        // Setting is_register_birthday lets the launch skip the birthday dialog and reach the main
        // screen.
        registeredDevice().put("is_register_birthday", true);
        Context ctx = RuntimeEnvironment.getApplication();
        String userId = app.backend.accounts.get(APP_ID).userId;
        IconCache icons = new IconCache();
        // The current icon and slot 0 hold the same green image, slot 4 holds a red one, and the
        // stored current index marks slot 0 as in use.
        icons.saveIcon(png(0xFF00FF00), ctx, userId);
        icons.saveIconFile(png(0xFF00FF00), ctx, userId, 0);
        icons.saveIconFile(png(0xFFFF0000), ctx, userId, 4);
        prefs().edit().putInt("KEY_AVATAR_CUR_INDEX_" + userId, 0).apply();
        app.launch(0);
        app.runUntil(() -> showing("MainActivity"), 6000);
        Activity screen = app.start(SelectAvatarActivity.createIntent(app.current()), 300);
        assertTrue(AppDriver.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.select_avatar_title)));
        // the tutorial shows the first time only, and a tap anywhere hides it
        View tutorial = screen.findViewById(R.id.Image_Tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // A positive height shows that the tutorial image was laid out, not only marked visible.
        assertTrue(tutorial.getHeight() > 0);
        screen.findViewById(R.id.View_FullscreenClickable).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        // The flag turns false once the tutorial is hidden, so the tutorial is not shown again.
        assertFalse(prefs().getBoolean("KEY_TUTORIAL_MULTI_AVATAR", true));

        GridView grid = screen.findViewById(R.id.grid_view);
        // The grid always offers 9 slots, drawn or empty.
        assertEquals(9, grid.getAdapter().getCount());
        ImageView empty = grid.getAdapter().getView(1, null, grid).findViewById(R.id.Image_Avatar);
        // Slot 1 has no file, so it shows the empty-user drawable.
        assertEquals(R.drawable.icon_user_none, shadowOf(empty.getDrawable()).getCreatedFromResId());
        assertEquals(0x7f080105, R.drawable.icon_user_none);

        // the slot in use cannot be deleted
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        app.run(100);
        // Entry 2 of the slot's option list is delete; for the slot in use it only brings up a
        // refusal message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        app.run(100);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.can_not_delete_current_avatar)));
        AppDriver.dialog().dismiss();
        app.run(100);

        // another drawn slot is deleted after a yes
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        app.run(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        app.run(100);
        // Deleting slot 4 needs the yes of a second confirmation dialog.
        find(AppDriver.dialog(), R.id.Button_Posi).performClick();
        app.run(100);
        // Only slot 4's file is gone; slot 0, still in use, keeps its file.
        assertEquals(null, icons.readIconBytes(ctx, userId, 4));
        assertNotNull(icons.readIconBytes(ctx, userId, 0));

        // an empty slot opens the drawing canvas for that slot
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        // The empty slot starts the canvas for a result, so the intent is read from the activity's
        // started-for-result queue.
        ShadowActivity.IntentForResult canvas = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("yudo.work.saitosan.activity.TegakiCanvasActivity", canvas.intent.getComponent().getClassName());
    }
}
