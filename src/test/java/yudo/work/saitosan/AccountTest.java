/*
 * Robolectric tests that drive the account screens through AppDriver against the in-memory
 * StandInBackend: e-mail log-in with a mailed code, registering and changing an address, switching
 * accounts, the lock and unlock screens, and leaving. Each test makes a fresh AppDriver in the app
 * field, which every helper reads. It seeds backend accounts with account(), may mark the device
 * signed in with signedIn(), then opens a screen by intent or by a full launch. It types into
 * views and clicks them, advancing the looper a given number of milliseconds after each click so
 * backend calls and screen changes finish. Assertions read the top activity, the shown dialog,
 * shared preferences and the backend's own maps of accounts and codes; stop() tears the driver
 * down after each test.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.log.SafeJsonObject;
import app.model.UserProfile;
import app.util.LocalAppIdStore;
import backend.AccountMethods;
import backend.StandInBackend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yudo.work.saitosan.activity.AccountLockedActivity;
import yudo.work.saitosan.activity.AccountManagerActivity;
import yudo.work.saitosan.activity.EmailChangeActivity;
import yudo.work.saitosan.activity.EmailRegisterActivity;
import yudo.work.saitosan.activity.LeaveSaitoActivity;

/** Account and log-in, account lock, leaving: the account screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * App id of the account this device holds in the local-account tests; MAILED_ID is the second
     * account, reached through its address.
     */
    private static final String LOCAL_ID = "a0000000000000000000000000000001";
    private static final String MAILED_ID = "a0000000000000000000000000000002";

    /**
     * Set at the start of every test; the helpers use its backend and looper, so none of them may
     * run before it is assigned.
     */
    private AppDriver app;

    @After
    public void stop() {
        // A test that fails before creating the driver leaves this null, so there is nothing to
        // stop.
        if (app != null) app.stop();
    }

    /** An account on the stand-in backend, made as register makes it. */
    private StandInBackend.Account account(String appId, String name, String email) throws Exception {
        // Call is an inner class of the backend, so it is built on the driver's own backend
        // instance; register reads the app id from its params.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        // register returns the new account's profile object, which is filled with the fields the
        // screens read; an empty address means no address is registered yet.
        app.backend.register(call).put("name", name).put("auth_email_address", email)
                .put("is_register_birthday", true).put("public_flg", 1);
        // Returning the live account object lets tests read its profile after the screens have
        // changed it on the backend.
        return app.backend.accounts.get(appId);
    }

    private AccountMethods server() {
        // Gives the tests the codes the backend generated for each address, the contact messages
        // it received, and lock().
        return AccountMethods.of(app.backend);
    }

    private static SaitoApplication application() {
        // The cast holds because Robolectric creates the manifest's application class for the
        // test.
        return (SaitoApplication) RuntimeEnvironment.getApplication();
    }

    /** This device is signed in to the account, as the launch flow leaves it. */
    private static void signedIn(StandInBackend.Account account) {
        // Stores the app id and both terms flags in prefs, then gives the application singleton
        // the app id and a UserProfile built from the backend profile, so a screen started
        // straight from an intent finds a logged-in user.
        new LocalAppIdStore().saveAppId(prefs(), account.appId);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        application().setAppId(account.appId);
        application().setLoginUser(new UserProfile(SafeJsonObject.fromJsonObject(account.profile), account.userId));
    }

    private static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    private static void click(Dialog dialog, int id) {
        // Dialog views live in the dialog's own window, not in any activity, so the button is
        // found from its decor view.
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    private static String message(Dialog dialog) {
        // Every dialog checked in these tests shows its text in R.id.Text_Message.
        return ((TextView) dialog.getWindow().getDecorView().findViewById(R.id.Text_Message)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private void click(Activity a, int id, long millis) throws Exception {
        // performClick only starts the work; the run below lets posted tasks and backend replies
        // complete before the next assertion reads the screen.
        a.findViewById(id).performClick();
        app.run(millis);
    }

    private static boolean shown(Activity a, int id) {
        // isShown is false when the view or any ancestor is not visible, so a hidden parent layout
        // hides its buttons too.
        return a.findViewById(id).isShown();
    }

    /** The e-mail log-in screens: the address, then the mailed code. */
    private void logInByMail(String address) throws Exception {
        // Must be called while the e-mail log-in screen is on top; it leaves the code screen
        // confirmed after 800 ms.
        Activity login = app.current();
        type(login, R.id.Text_Email, address);
        click(login, R.id.Button_Send, 800);
        Activity code = app.current();
        // The code the backend generated on Send is kept under the address, so the test types
        // exactly that code.
        type(code, R.id.Text_Code, server().transferCodes.get(address));
        click(code, R.id.Button_Confirm, 800);
    }


    @Test
    public void newDeviceLogsInToAnEmailAccountWithTheMailedCode() throws Exception {
        // No app id is saved on this device, so the launch first shows its dialogs; the steps
        // below answer them one by one before the account top screen can open.
        app = new AppDriver();
        StandInBackend.Account hanako = account(MAILED_ID, "Hanako", "hanako@example.com");
        app.launch(3000);
        // Yes on the first dialog, Ok on the second, and the third is dismissed; only after these
        // does the 1500 ms run bring up AccountTopActivity.
        click(AppDriver.dialog(), R.id.Button_Yes);
        app.run(800);
        click(AppDriver.dialog(), R.id.Button_Ok);
        app.run(800);
        AppDriver.dialog().dismiss();
        app.run(1500);
        Activity top = app.current();
        assertEquals("yudo.work.saitosan.activity.AccountTopActivity", top.getClass().getName());

        click(top, R.id.Button_Login, 800);
        Activity manager = app.current();
        // With no account chosen yet the start button offers registering; after the log-in below
        // it offers selecting.
        assertEquals(manager.getString(R.string.acc_manager_register_button_text), text(manager, R.id.Button_Start));
        click(manager, R.id.Button_Login, 800);
        Activity login = app.current();
        type(login, R.id.Text_Email, "hanako@example.com");
        click(login, R.id.Button_Send, 800);
        Activity code = app.current();
        assertEquals("yudo.work.saitosan.activity.EmailLoginCodeActivity", code.getClass().getName());
        assertEquals("hanako@example.com", text(code, R.id.Text_Email));
        type(code, R.id.Text_Code, server().transferCodes.get("hanako@example.com"));
        click(code, R.id.Button_Confirm, 800);

        // Confirming the code closes both log-in screens and returns to the same manager instance,
        // which now lists Hanako as the selected account.
        assertEquals(manager, app.current());
        assertTrue(AppDriver.texts(manager.findViewById(R.id.viewAccountSelected)).contains("Hanako"));
        assertEquals(manager.getString(R.string.acc_manager_select_button_text), text(manager, R.id.Button_Start));
        // 5000 ms gives the start button time to load the account and open MainActivity.
        click(manager, R.id.Button_Start, 5000);
        assertEquals("yudo.work.saitosan.activity.MainActivity", app.current().getClass().getName());
        // The chosen account becomes the application's login user, and its app id is the one now
        // saved in prefs.
        assertEquals(hanako.userId, application().getLoginUserId());
        assertEquals(hanako.appId, new LocalAppIdStore().getAppId(prefs()));
    }

    @Test
    public void emailLogInRefusesABadAddressAnUnknownOneAndAWrongCode() throws Exception {
        app = new AppDriver();
        account(MAILED_ID, "Hanako", "hanako@example.com");
        Activity login = app.start(intent(yudo.work.saitosan.activity.EmailLoginActivity.class), 500);

        // The leading space makes the address fail the format check, so the hint dialog shows and
        // no code is generated.
        type(login, R.id.Text_Email, " hanako@example.com");
        click(login, R.id.Button_Send, 500);
        assertEquals(login.getString(R.string.mail_adress_hint), message(AppDriver.dialog()));
        assertTrue(server().transferCodes.isEmpty());

        // A well-formed address that no account uses still calls the backend, but the screen stays
        // put and shows account_not_found.
        type(login, R.id.Text_Email, "taro@example.com");
        click(login, R.id.Button_Send, 800);
        assertEquals(login, app.current());
        assertEquals(login.getString(R.string.account_not_found), message(AppDriver.dialog()));

        type(login, R.id.Text_Email, "hanako@example.com");
        click(login, R.id.Button_Send, 800);
        Activity code = app.current();
        // A blank code is refused on the screen itself with the enter-code hint, which is why 300
        // ms is enough.
        type(code, R.id.Text_Code, "  ");
        click(code, R.id.Button_Confirm, 300);
        assertEquals(login.getString(R.string.code_confirm_enter_code_hint), message(AppDriver.dialog()));
        String mailed = server().transferCodes.get("hanako@example.com");
        // Picks a six-digit code sure to differ from the mailed one: if the mailed code is 000000
        // the test types 000001, otherwise 000000.
        type(code, R.id.Text_Code, mailed.equals("000000") ? "000001" : "000000");
        click(code, R.id.Button_Confirm, 800);
        assertEquals(code, app.current());
        // A wrong code is answered with the same account_not_found message as an unknown address,
        // and the code screen stays on top.
        assertEquals(login.getString(R.string.account_not_found), message(AppDriver.dialog()));

        // the redo button goes back to the address
        click(code, R.id.Button_Redo, 500);
        // The redo button closes the code screen, leaving the address screen on top again.
        assertEquals(login, app.current());
    }

    @Test
    public void signedInUserRegistersAnAddressWithTheMailedCode() throws Exception {
        app = new AppDriver();
        // An empty address stands for an account that has no address yet, which is the state
        // registering expects.
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        signedIn(taro);
        Activity register = app.start(intent(EmailRegisterActivity.class), 500);
        type(register, R.id.Text_Email, "taro@example.com");
        click(register, R.id.Button_Send, 800);
        Activity confirm = app.current();
        assertEquals("yudo.work.saitosan.activity.EmailRegisterConfirmActivity", confirm.getClass().getName());
        assertEquals("taro@example.com", text(confirm, R.id.Text_Email));
        // Registration codes are kept in activationCodes, apart from the log-in transferCodes,
        // again keyed by address.
        type(confirm, R.id.Text_Code, server().activationCodes.get("taro@example.com"));
        click(confirm, R.id.Button_Confirm, 800);

        Dialog done = AppDriver.dialog();
        assertEquals(confirm.getString(R.string.code_confirm_success), message(done));
        // Pressing the positive button on the success dialog finishes both the confirm and
        // register screens, and the register screen returns RESULT_OK to its caller.
        click(done, R.id.Button_Posi);
        app.run(500);
        assertTrue(confirm.isFinishing());
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The backend profile now carries the new address.
        assertEquals("taro@example.com", taro.profile.getString("auth_email_address"));
        // the address is counted against the daily limit
        JSONArray history = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE).getString("KEY_REGISTED_EMAILS", "[]"));
        // The confirmed address is written with its time into the JSON array under
        // KEY_REGISTED_EMAILS in the separate persistentlyPreferences file.
        assertEquals("taro@example.com", history.getJSONObject(0).getString("email"));
    }

    @Test
    public void anAddressConfirmedThreeTimesInADayIsRefusedButOlderOnesDoNotCount() throws Exception {
        app = new AppDriver();
        signedIn(account(LOCAL_ID, "Taro", ""));
        // History times are kept in seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // Two entries fall within the last day (60 s and 1 hour ago) and one is 25 hours old, so
        // only two count and this request is allowed.
        JSONArray history = new JSONArray()
                .put(new JSONObject().put("time", now - 60).put("email", "taro@example.com"))
                .put(new JSONObject().put("time", now - 3600).put("email", "taro@example.com"))
                .put(new JSONObject().put("time", now - 25 * 3600).put("email", "taro@example.com"));
        SharedPreferences persistent = RuntimeEnvironment.getApplication()
                .getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the screen opened next reads this history.
        persistent.edit().putString("KEY_REGISTED_EMAILS", history.toString()).commit();
        Activity register = app.start(intent(EmailRegisterActivity.class), 500);
        // The address is typed in mixed case; with only two recent entries the request still goes
        // through to the confirm screen.
        type(register, R.id.Text_Email, "Taro@Example.com");
        click(register, R.id.Button_Send, 800);
        assertEquals("yudo.work.saitosan.activity.EmailRegisterConfirmActivity", app.current().getClass().getName());

        // A fourth entry 10 s ago makes three within the day, the count the test name gives for
        // refusal.
        history.put(new JSONObject().put("time", now - 10).put("email", "taro@example.com"));
        persistent.edit().putString("KEY_REGISTED_EMAILS", history.toString()).commit();
        // Clearing the codes lets the last assertion prove that the refused request never reached
        // the backend.
        server().activationCodes.clear();
        register = app.start(intent(EmailRegisterActivity.class), 500);
        type(register, R.id.Text_Email, "taro@example.com");
        click(register, R.id.Button_Send, 500);
        // The register screen stays on top and shows email_registed_multi_times.
        assertEquals(register, app.current());
        assertEquals(register.getString(R.string.email_registed_multi_times), message(AppDriver.dialog()));
        assertTrue(server().activationCodes.isEmpty());
    }

    @Test
    public void emailChangeShowsBothAddressesAndRefusesOneThatAnotherAccountUses() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "taro@example.com");
        account(MAILED_ID, "Hanako", "hanako@example.com");
        signedIn(taro);
        Activity change = app.start(intent(EmailChangeActivity.class), 500);
        // The change screen shows the signed-in account's current address.
        assertEquals("taro@example.com", text(change, R.id.Text_Email_Old));

        // Hanako's address belongs to another account, so the backend refuses it and the change
        // screen stays on top.
        type(change, R.id.Text_Email, "hanako@example.com");
        click(change, R.id.Button_Send, 800);
        assertEquals(change, app.current());
        assertEquals(change.getString(R.string.email_already_used), message(AppDriver.dialog()));

        type(change, R.id.Text_Email, "taro2@example.com");
        click(change, R.id.Button_Send, 800);
        Activity confirm = app.current();
        // The confirm screen shows the old and the new address side by side.
        assertEquals("taro@example.com", text(confirm, R.id.Text_Email_Old));
        assertEquals("taro2@example.com", text(confirm, R.id.Text_Email_New));
        type(confirm, R.id.Text_Code, server().activationCodes.get("taro2@example.com"));
        click(confirm, R.id.Button_Confirm, 800);
        click(AppDriver.dialog(), R.id.Button_Posi);
        app.run(500);
        // Confirming and pressing the positive button returns RESULT_OK from the change screen,
        // and the profile carries the new address.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("taro2@example.com", taro.profile.getString("auth_email_address"));
    }

    @Test
    public void switchingFromAnUnmailedLocalAccountWithdrawsItAfterTwoConfirmations() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        StandInBackend.Account hanako = account(MAILED_ID, "Hanako", "hanako@example.com");
        // Only the app id is saved; signedIn is not called, so the manager reads the local account
        // itself.
        new LocalAppIdStore().saveAppId(prefs(), taro.appId);
        Activity manager = app.start(intent(AccountManagerActivity.class), 800);
        assertTrue(AppDriver.texts(manager.findViewById(R.id.viewAccountSelected)).contains("Taro"));
        // Layout_TopView is not shown while the local account is the one selected.
        assertFalse(shown(manager, R.id.Layout_TopView));

        click(manager, R.id.Button_Login, 500);
        logInByMail("hanako@example.com");
        assertEquals(manager, app.current());
        // The newly logged-in account waits below the selected one, and the log-in button hides,
        // so only one account can wait.
        assertTrue(AppDriver.texts(manager.findViewById(R.id.viewAccountWaiting)).contains("Hanako"));
        assertFalse(shown(manager, R.id.Button_Login));
        // Switching swaps the two: Hanako becomes selected and Taro waits.
        click(manager, R.id.Button_Switch_Account, 300);
        assertTrue(AppDriver.texts(manager.findViewById(R.id.viewAccountSelected)).contains("Hanako"));
        assertTrue(AppDriver.texts(manager.findViewById(R.id.viewAccountWaiting)).contains("Taro"));

        // Leaving an account with no address asks twice; the first dialog names the account
        // through switch_unauth_acc_confirm_msg_1.
        click(manager, R.id.Button_Start, 300);
        Dialog ask = AppDriver.dialog();
        assertTrue(AppDriver.texts(ask.getWindow().getDecorView()).contains(
                manager.getString(R.string.switch_unauth_acc_confirm_msg_1, "Taro")));
        click(ask, R.id.Button_Confirm);
        app.run(300);
        click(AppDriver.dialog(), R.id.Button_Confirm);
        app.run(800);
        // After the second confirmation the backend no longer holds Taro's account.
        assertNull(app.backend.accounts.get(taro.appId));
        assertTrue(manager.isFinishing());
        // The manager finishes and returns the chosen account as a UserProfile under the user_data
        // extra.
        UserProfile chosen = (UserProfile) shadowOf(manager).getResultIntent().getSerializableExtra("user_data");
        assertEquals(hanako.appId, chosen.appId);
    }

    @Test
    public void aMailedLocalAccountIsLoggedOutAndTheSameAccountCannotBeChosenTwice() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "taro@example.com");
        account(MAILED_ID, "Hanako", "hanako@example.com");
        // A device token is set so the log-out below can be seen clearing it.
        taro.profile.put("device_token", "push-token");
        new LocalAppIdStore().saveAppId(prefs(), taro.appId);
        Activity manager = app.start(intent(AccountManagerActivity.class), 800);

        click(manager, R.id.Button_Login, 500);
        // Logging in by mail to the account already selected is refused with account_already_used,
        // and the top view stays hidden.
        logInByMail("taro@example.com");
        assertEquals(manager.getString(R.string.account_already_used), message(AppDriver.dialog()));
        assertFalse(shown(manager, R.id.Layout_TopView));

        click(manager, R.id.Button_Login, 500);
        logInByMail("hanako@example.com");
        click(manager, R.id.Button_Switch_Account, 300);
        click(manager, R.id.Button_Start, 800);
        assertTrue(manager.isFinishing());
        // Taro has an address, so switching away only clears its device token to an empty string
        // and keeps the account on the backend.
        assertEquals("", taro.profile.getString("device_token"));
        assertNotNull(app.backend.accounts.get(taro.appId));
    }


    @Test
    public void levelOneLockIsLiftedAfterTheTermsAreConfirmed() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        // lock sets the account's lock level and reason on its backend profile before the screen
        // reads them.
        server().lock(taro, 1, "Spam messages");
        signedIn(taro);
        Activity locked = app.start(intent(AccountLockedActivity.class), 800);
        assertEquals("Spam messages", text(locked, R.id.Text_Reason));
        assertEquals(locked.getString(R.string.account_locked_title_level_1), text(locked, R.id.Text_LockTitle));
        assertEquals(locked.getString(R.string.account_locked_level_1), text(locked, R.id.Text_LockLevel));
        assertEquals(locked.getString(R.string.user_id_format, taro.userId), text(locked, R.id.Text_UserId));
        // no way back: the back key does nothing and level 1 hides the close button
        locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(locked.isFinishing());
        assertFalse(shown(locked, R.id.Button_Close));

        click(locked, R.id.Button_RequestUnlock, 300);
        // Asking to unlock before ticking the terms check shows did_not_confirm_term, and the lock
        // level stays 1.
        assertEquals(locked.getString(R.string.account_locked_did_not_confirm_term), message(AppDriver.dialog()));
        assertEquals(1, taro.profile.getInt("locked_level"));

        // Zero ms: ticking the check needs no backend call.
        click(locked, R.id.Button_Confirm_Check, 0);
        click(locked, R.id.Button_RequestUnlock, 800);
        assertTrue(locked.isFinishing());
        // Level 1 unlocks at once: the screen finishes, the application is set to restart, the
        // level drops to 0 and public_flg stays 1.
        assertEquals(SaitoApplication.AppState.RESTART, application().appState);
        assertEquals(0, taro.profile.getInt("locked_level"));
        assertEquals(1, taro.profile.getInt("public_flg"));
    }

    @Test
    public void levelTwoRequestCountsDownThenOpensTheUnlockScreen() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        server().lock(taro, 2, "Rude comments");
        signedIn(taro);
        Activity locked = app.start(intent(AccountLockedActivity.class), 800);
        assertTrue(shown(locked, R.id.Button_RequestUnlock));
        // The remaining-time row is hidden until a request has been made.
        assertFalse(shown(locked, R.id.Layout_RemainTime));
        click(locked, R.id.Button_Confirm_Check, 0);
        click(locked, R.id.Button_RequestUnlock, 800);

        // Level 2 is not lifted at once: the request is marked REQUESTED, the request button hides
        // and the terms check is disabled.
        assertEquals(AccountMethods.REQUESTED, taro.profile.getInt("locked_status"));
        assertFalse(shown(locked, R.id.Button_RequestUnlock));
        assertFalse(locked.findViewById(R.id.Button_Confirm_Check).isEnabled());
        String remain = text(locked, R.id.Text_RemainTime);
        // The wait reads as one day, with room for the seconds that pass during the run: either 1
        // days 00:00:00 or 23:59:5x.
        assertTrue(remain, remain.matches(".* (1 days 00:00:00|23:59:5\\d)"));
        // level 2 may close the screen
        assertTrue(shown(locked, R.id.Button_Close));

        // the waiting time is over: the next check opens the unlock screen
        taro.profile.put("locked_until", System.currentTimeMillis() - 1000);
        // Opening the mail screen and closing it brings the lock screen back, whose check now
        // finds the wait over and opens AccountUnlockActivity.
        click(locked, R.id.Text_SendMail, 500);
        click(app.current(), R.id.Button_Close, 800);
        Activity unlock = app.current();
        assertEquals("yudo.work.saitosan.activity.AccountUnlockActivity", unlock.getClass().getName());
        // The unlock screen also swallows the back key.
        unlock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(unlock.isFinishing());
        click(unlock, R.id.Button_Unlock, 800);
        assertTrue(unlock.isFinishing());
        // Unlocking finishes the screen, sets the application to restart and clears the lock
        // level.
        assertEquals(SaitoApplication.AppState.RESTART, application().appState);
        assertEquals(0, taro.profile.getInt("locked_level"));
    }

    @Test
    public void topLevelsCannotAskToUnlockButCanMailARequest() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        // Level 5 is one of the top levels, so the title uses the level-5 string and no unlock
        // request is offered.
        server().lock(taro, 5, "Fraud");
        signedIn(taro);
        Activity locked = app.start(intent(AccountLockedActivity.class), 800);
        assertEquals(locked.getString(R.string.account_locked_title_level_5), text(locked, R.id.Text_LockTitle));
        // The unlock buttons are hidden, and at this level the close button does not finish the
        // screen.
        assertFalse(shown(locked, R.id.Layout_Unlock_Button));
        locked.findViewById(R.id.Button_Close).performClick();
        assertFalse(locked.isFinishing());

        click(locked, R.id.Text_SendMail, 500);
        Activity request = app.current();
        // A padded four-letter message is refused with contact_message_hint.
        type(request, R.id.Text_Message, "  abcd  ");
        click(request, R.id.Button_Send, 300);
        assertEquals(request.getString(R.string.contact_message_hint), message(AppDriver.dialog()));
        type(request, R.id.Text_Message, "Please look again");
        // An incomplete address is refused with contact_wrong_email, and no contact has reached
        // the backend yet.
        type(request, R.id.Text_UserEmail, "taro@");
        click(request, R.id.Button_Send, 300);
        assertEquals(request.getString(R.string.contact_wrong_email), message(AppDriver.dialog()));
        assertTrue(server().contacts.isEmpty());

        // An empty address is allowed only after the without-email dialog is confirmed with its
        // positive button.
        type(request, R.id.Text_UserEmail, "");
        click(request, R.id.Button_Send, 300);
        Dialog withoutMail = AppDriver.dialog();
        assertEquals(request.getString(R.string.contact_without_email), message(withoutMail));
        click(withoutMail, R.id.Button_Posi);
        app.run(800);
        assertEquals(request.getString(R.string.contact_send_success), message(AppDriver.dialog()));
        // The contact is sent as category 1, with a device line appended to the message and no
        // mail_address key.
        JSONObject sent = server().contacts.get(0);
        assertEquals(1, sent.getInt("category_id"));
        assertTrue(sent.getString("detail").startsWith("Please look again\nDevice: "));
        assertFalse(sent.has("mail_address"));
        // The success dialog's positive button finishes the request screen.
        click(AppDriver.dialog(), R.id.Button_Posi);
        app.run(300);
        assertTrue(request.isFinishing());

        // level 4 keeps the close button
        server().lock(taro, 4, "Fraud");
        locked = app.start(intent(AccountLockedActivity.class), 800);
        assertFalse(shown(locked, R.id.Layout_Unlock_Button));
        locked.findViewById(R.id.Button_Close).performClick();
        assertTrue(locked.isFinishing());
    }

    @Test
    public void lockScreenShowsTheTermsFromTheServer() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        server().lock(taro, 1, "Spam");
        signedIn(taro);
        // Set before the screen starts, so the terms screen shows this text as the server's terms.
        app.backend.termsText = "Be kind to each other.";
        Activity locked = app.start(intent(AccountLockedActivity.class), 800);
        click(locked, R.id.Text_ReadTerm, 800);
        Activity terms = app.current();
        assertEquals("yudo.work.saitosan.activity.TextDetailActivity", terms.getClass().getName());
        assertEquals("Be kind to each other.", text(terms, R.id.Text_Desc));
        // the body's title (the header above it has its own)
        assertEquals(terms.getString(R.string.about_terms),
                ((TextView) terms.findViewById(R.id.Fragment_Body).findViewById(R.id.Text_Title)).getText().toString());
        // No date is shown for these terms.
        assertFalse(shown(terms, R.id.Text_Date));
    }


    @Test
    public void leavingDeletesTheAccountAndTheAppStartsAgainAsNew() throws Exception {
        app = new AppDriver();
        StandInBackend.Account taro = account(LOCAL_ID, "Taro", "");
        // Same stored state as signedIn but without touching the application, so the launch sets
        // the login user itself.
        new LocalAppIdStore().saveAppId(prefs(), taro.appId);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        // A full launch with 5000 ms reaches MainActivity, which the leave flow is started from.
        Activity main = app.launch(5000);
        assertEquals("yudo.work.saitosan.activity.MainActivity", main.getClass().getName());
        main.startActivity(LeaveSaitoActivity.createIntent(main));
        app.run(800);
        Activity leave = app.current();
        // The leave screen shows the account's name.
        assertTrue(AppDriver.texts(leave.findViewById(R.id.Fragment_Body)).contains("Taro"));

        // "no" on the last confirmation keeps everything
        click(leave, R.id.Button_Yes, 300);
        // Cancel on the final dialog leaves the backend account in place.
        click(AppDriver.dialog(), R.id.Button_Cancel);
        app.run(300);
        assertNotNull(app.backend.accounts.get(taro.appId));

        click(leave, R.id.Button_Yes, 300);
        click(AppDriver.dialog(), R.id.Button_Confirm);
        // 3000 ms lets the delete call and the sign-out and restart that follow it finish.
        app.run(3000);
        assertNull(app.backend.accounts.get(taro.appId));
        assertTrue(leave.isFinishing());
        // Both the application's login user and the saved app id are cleared, so the device is
        // treated as new.
        assertNull(application().getLoginUser());
        assertNull(new LocalAppIdStore().getAppId(prefs()));
        // the main screen closes and the launch flow starts over for a new device: the terms again
        assertTrue(main.isFinishing());
        assertEquals("yudo.work.saitosan.activity.LaunchActivity", app.current().getClass().getName());
        // The fresh LaunchActivity shows its first dialog again.
        assertNotNull(AppDriver.dialog());
    }
}
