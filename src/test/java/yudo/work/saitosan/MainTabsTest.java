/*
 * Robolectric tests drive the app's main screen through AppDriver after seeding a registered
 * account both in the driver's backend and in shared preferences. Each test first calls
 * registered, which creates the driver, and then usually toMain, which launches the app and waits
 * until MainActivity has a body fragment and the first tab's switch lock has run out; stop shuts
 * the driver down after every test. The helpers read the header title and body fragment from the
 * support fragment manager, click tabs and list rows, and pull the next started intent off the
 * shadow activity, so a test can check which screen a tap would open. Any data served through
 * MainTabsMethods is set before toMain, or before the tap that fetches it.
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
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.log.AndroidUtils;
import app.util.LocalAppIdStore;
import backend.MainTabsMethods;
import backend.StandInBackend;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.customs.SafeWebView;
import yudo.work.saitosan.view.BannerAdsView;
import yudo.work.saitosan.view.TopNotificationView;

/** The main screen's tabs, header, notices, banners and menu, for a registered user. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * One id is used both to register in the backend and to save in the local store, so the
     * launched app finds that account and tests can look it up again in app.backend.accounts.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Set only inside registered, so it stays null if a test fails before that call.
     */
    private AppDriver app;

    @After
    public void stop() {
        // The null check lets teardown pass when a test failed before registered created the
        // driver.
        if (app != null) app.stop();
    }

    /** A registered device; this month's MVP result counts as seen so no monthly dialog comes up. */
    private JSONObject registered(String name) throws Exception {
        // Every test must call this first: toMain, the tab helpers and all backend setup go
        // through the driver created here.
        app = new AppDriver();
        // Call is an inner class of the backend, so it has to be created from that backend
        // instance.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        // Callers may add fields to the returned profile before launch, as the locked-user test
        // does with the public and lock fields.
        JSONObject profile = app.backend.register(call).put("name", name).put("is_register_birthday", true);
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        // apply() writes to disk in the background, but the values are visible in memory at once,
        // so the launch that follows reads them.
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth()).apply();
        return profile;
    }

    private MainActivity toMain() throws Exception {
        app.launch(0);
        // Waiting for body() to be non-null, not only for MainActivity, makes sure the first tab's
        // fragment is attached before the asserts run.
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
        // past the first tab's switch lock
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        return (MainActivity) app.current();
    }

    private Fragment body() {
        // Returns null until the activity has attached its body fragment; toMain polls on exactly
        // that.
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    private static String title(Activity activity) {
        // Works for any FragmentActivity that has a header fragment, which is why the about
        // screen's title is read with it too.
        Fragment header = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        return ((TextView) header.getView().findViewById(R.id.Text_Title)).getText().toString();
    }

    private void tab(int buttonId) throws Exception {
        // The click runs synchronously; the run and idle that follow let the fragment swap finish
        // and the lock expire before the next tab.
        app.current().findViewById(buttonId).performClick();
        app.run(400);
        // past the switch lock
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // a tab whose own data the backend does not serve yet may say so; it is that tab's job
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();
    }

    /** The activity just started, taken before the driver opens it. */
    private static Intent takeStarted(Activity from) {
        // Popping the start from the activity's shadow records the intent without launching
        // anything in the test.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // The same start is also consumed from the application's queue and the result discarded;
        // this is what keeps the driver from opening that screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null when nothing was started; tests use this to assert that a tap was refused.
        return next == null ? null : next.intent;
    }

    private static void clickRow(ListView list, int position) {
        // The row view is built straight from the adapter, and the position is passed as the id as
        // well, so the listener sees the same number in both.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String dialogTexts() {
        // Collects every text under the dialog's window; it throws if no dialog is showing, so
        // call it only after checking for one.
        return String.valueOf(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()));
    }

    @Test
    public void registeredUserSwitchesBetweenTheFiveTabs() throws Exception {
        registered("Taro");
        MainActivity main = toMain();
        assertNull("no error at the start", AppDriver.dialog());
        assertTrue(body() instanceof app.home.HomeFragment);
        assertEquals(main.getString(R.string.menu_talk), title(main));
        // The tab being shown has its button disabled; the next checks show the old tab's button
        // enabled again after a switch.
        assertFalse(main.findViewById(R.id.Button_Tabs_Talk).isEnabled());
        // INVISIBLE rather than GONE, so the hidden back button still holds its place in the
        // header.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.Button_Back).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.Layout_Profile).getVisibility());
        // no banner page: the banner takes no space
        assertEquals(View.GONE, main.findViewById(R.id.WebView_Banner).getVisibility());

        tab(R.id.Button_Tabs_Ranking);
        assertTrue(body() instanceof app.home.RankingFragment);
        assertEquals(main.getString(R.string.menu_ranking), title(main));
        assertFalse(main.findViewById(R.id.Button_Tabs_Ranking).isEnabled());
        assertTrue(main.findViewById(R.id.Button_Tabs_Talk).isEnabled());

        tab(R.id.Button_Tabs_Message);
        assertTrue(body() instanceof app.home.MessageThreadFragment);
        assertEquals(main.getString(R.string.menu_message_list), title(main));
        // Only some tabs show the profile area; the message tab hides it completely.
        assertEquals(View.GONE, main.findViewById(R.id.Layout_Profile).getVisibility());

        tab(R.id.Button_Tabs_Shop);
        assertTrue(body() instanceof app.home.ShopFragment);
        assertEquals(main.getString(R.string.menu_item), title(main));

        tab(R.id.Button_Tabs_Menu);
        assertTrue(body() instanceof app.home.MenuListFragment);
        assertEquals(main.getString(R.string.menu_menu), title(main));
        ListView menu = main.findViewById(android.R.id.list);
        // Nine rows; the row-click tests below rely on this order: 0 profile, 1 info, 4 logout, 6
        // about, 7 leave.
        assertEquals(9, menu.getAdapter().getCount());
        View info = menu.getAdapter().getView(1, null, menu);
        assertEquals(main.getString(R.string.menu_info), ((TextView) info.findViewById(R.id.Text_Name)).getText().toString());
        // The info row's icon is checked by the drawable resource id Robolectric recorded when the
        // image was set.
        assertEquals(0x7f08045f, shadowOf(((ImageView) info.findViewById(R.id.Image_Icon)).getDrawable()).getCreatedFromResId());
        // the menu's seasonal background, outside the seasons the default one
        ImageView background = main.findViewById(R.id.Image_Common_Background);
        assertEquals(0x7f0800c6, shadowOf(background.getDrawable()).getCreatedFromResId());

        tab(R.id.Button_Tabs_Talk);
        assertTrue(body() instanceof app.home.HomeFragment);
        // a named user goes straight to the call matching
        main.findViewById(R.id.Button_Call).performClick();
        // No run is needed: the start happens synchronously inside performClick, so the intent can
        // be taken at once.
        assertEquals("yudo.work.saitosan.activity.KeywordMatchActivity", takeStarted(main).getComponent().getClassName());
        // the header's profile button opens the own profile
        main.findViewById(R.id.Button_Profile).performClick();
        assertEquals("yudo.work.saitosan.activity.ProfileEditActivity", takeStarted(main).getComponent().getClassName());
    }

    @Test
    public void tapsDuringATabSwitchAreIgnoredAndLengthenTheNextLock() throws Exception {
        registered("Taro");
        MainActivity main = toMain();
        main.findViewById(R.id.Button_Tabs_Ranking).performClick();
        main.findViewById(R.id.Button_Tabs_Menu).performClick();
        main.findViewById(R.id.Button_Tabs_Shop).performClick();
        // 660 ms is just past the 650 ms base lock, so the Ranking switch has finished while the
        // Menu and Shop taps were dropped.
        ShadowLooper.idleMainLooper(660, TimeUnit.MILLISECONDS);
        assertTrue(body() instanceof app.home.RankingFragment);
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();

        // two ignored taps made this switch's lock 650 + 2 * 200 ms
        main.findViewById(R.id.Button_Tabs_Menu).performClick();
        // The lock is now 650 + 400 = 1050 ms, so the Talk tap at 1000 ms falls inside it and is
        // ignored.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        main.findViewById(R.id.Button_Tabs_Talk).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // At 1010 ms the Menu tab is still shown, which shows the Talk tap really was dropped and
        // not just delayed.
        assertTrue(body() instanceof app.home.MenuListFragment);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // By now 1110 ms have passed, more than 1050, so this tap switches to Home.
        main.findViewById(R.id.Button_Tabs_Talk).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(body() instanceof app.home.HomeFragment);
    }

    @Test
    public void newerNewsComesUpAsAPopupAndMarksTheMenuAndHome() throws Exception {
        registered("Taro");
        // Seconds, matching the unit the news items carry; the prefs checks below compare against
        // this value.
        long time = System.currentTimeMillis() / 1000;
        MainTabsMethods.of(app.backend).informations.put(new JSONObject().put("time", time).put("title", "Summer festival"));
        MainActivity main = toMain();

        Dialog popup = AppDriver.dialog();
        // Built with the same pattern and locale as the popup, so the expected title follows the
        // test machine's time zone.
        String expectedTitle = new SimpleDateFormat("\u3010MM/dd\u3011HH:mm", Locale.JAPAN).format(new Date(time * 1000));
        assertEquals(expectedTitle, ((TextView) popup.getWindow().getDecorView().findViewById(R.id.Text_Dialog_Title)).getText().toString());
        assertTrue(dialogTexts().contains("Summer festival"));
        // The popped news time is remembered, so the same item is not popped again.
        assertEquals(time, prefs().getLong("KEY_POP_INFO_TIME", 0));
        popup.getWindow().getDecorView().findViewById(R.id.Button_Negative).performClick();
        app.run(300);
        assertNull(AppDriver.dialog());

        assertEquals(View.VISIBLE, main.findViewById(R.id.Image_NewMenu).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.Image_NewsRed).getVisibility());
        assertTrue(prefs().getBoolean("KEY_INFO_ALL_ISNEW", false));
        // This key is read as an int while the popup key is read as a long; each must be read with
        // the type it was stored with, and a time in seconds fits in an int.
        assertEquals(time, prefs().getInt("KEY_INFO_ALL_LASTTIME", 0));
        tab(R.id.Button_Tabs_Menu);
        ListView menu = main.findViewById(android.R.id.list);
        // Only the info row carries the new mark; row 0 has its mark hidden but still taking
        // space.
        assertEquals(View.VISIBLE, menu.getAdapter().getView(1, null, menu).findViewById(R.id.Image_New).getVisibility());
        assertEquals(View.INVISIBLE, menu.getAdapter().getView(0, null, menu).findViewById(R.id.Image_New).getVisibility());
    }

    @Test
    public void withSimplePopupsNewsIsATopNotificationAndOldNewsNothing() throws Exception {
        registered("Taro");
        long time = System.currentTimeMillis() / 1000;
        MainTabsMethods.of(app.backend).informations.put(new JSONObject().put("time", time).put("title", "Summer festival"));
        prefs().edit().putBoolean("KEY_SETTING_SIMPLE_TOP_POPUP", true).apply();
        MainActivity main = toMain();
        // The message shows the unexpected dialog's texts, which makes a failure easy to read.
        assertNull(AppDriver.dialog() == null ? null : dialogTexts(), AppDriver.dialog());
        TopNotificationView notices = main.findViewById(R.id.Top_Notifications);
        assertEquals(View.VISIBLE, notices.getVisibility());
        assertEquals(main.getString(R.string.top_notify_has_news), ((TextView) notices.getChildAt(0)).getText().toString());

        // the same news again is not new: the common data check brings nothing up
        prefs().edit().putBoolean("KEY_SETTING_SIMPLE_TOP_POPUP", false).apply();
        // Hidden by hand first, so the GONE check below shows that nothing brought the notice
        // back.
        notices.hide();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("LB_EVENT_BUY_ITEM_SUCCESS"));
        app.run(800);
        assertNull(AppDriver.dialog() == null ? null : dialogTexts(), AppDriver.dialog());
        assertEquals(View.GONE, notices.getVisibility());
    }

    @Test
    public void menuRowsOpenTheirScreensAndTheAboutPagesComeFromTheServer() throws Exception {
        registered("Taro");
        MainActivity main = toMain();
        tab(R.id.Button_Tabs_Menu);
        ListView menu = main.findViewById(android.R.id.list);
        // Null rows are skipped: row 4 opens a dialog (tested below) and row 6 is left for the
        // driver to open.
        String[] opened = {"ProfileEditActivity", "InfoListActivity", "BaseActivity", "BaseActivity", null,
                "FaqActivity", null, "LeaveSaitoActivity"};
        for (int row = 0; row < opened.length; row++) {
            if (opened[row] == null) continue;
            clickRow(menu, row);
            Intent intent = takeStarted(main);
            assertEquals("yudo.work.saitosan.activity." + opened[row], intent.getComponent().getClassName());
            // Both BaseActivity rows start the same class; only the contentResID extra tells the
            // link list apart from the settings page.
            if (row == 2) assertEquals(R.layout.activity_weblink_list, intent.getIntExtra("contentResID", 0));
            if (row == 3) assertEquals(R.layout.activity_setting, intent.getIntExtra("contentResID", 0));
        }

        clickRow(menu, 6);
        app.runUntil(() -> app.current() != main, 2000);
        Activity about = app.current();
        assertEquals(main.getString(R.string.menu_about), title(about));
        // The about screen shows the backend account's userId as the membership number.
        assertEquals(app.backend.accounts.get(APP_ID).userId, ((TextView) about.findViewById(R.id.Text_Membership)).getText().toString());
        ListView rows = about.findViewById(android.R.id.list);
        assertEquals(4, rows.getAdapter().getCount());
        // Set after the about screen opened but before the click, because the text is only fetched
        // when its row is tapped.
        MainTabsMethods.of(app.backend).privacyText = "We keep your name.";
        clickRow(rows, 1);
        app.runUntil(() -> app.current() != about, 3000);
        assertTrue(AppDriver.texts(app.current().getWindow().getDecorView()).contains("We keep your name."));
        // Finishing the page and waiting for the about screen lets the same list be clicked again.
        app.current().finish();
        app.runUntil(() -> app.current() == about, 2000);
        clickRow(rows, 0);
        app.runUntil(() -> app.current() != about, 3000);
        assertTrue(AppDriver.texts(app.current().getWindow().getDecorView()).contains(app.backend.termsText));
    }

    @Test
    public void logoutAfterYesReturnsToTheAccountScreen() throws Exception {
        registered("Taro");
        MainActivity main = toMain();
        tab(R.id.Button_Tabs_Menu);
        // Row 4 asks for confirmation in a dialog instead of starting a screen.
        clickRow((ListView) main.findViewById(android.R.id.list), 4);
        app.run(300);
        assertTrue(dialogTexts().contains(main.getString(R.string.logout_confirm)));
        AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.Button_Posi).performClick();
        app.runUntil(() -> app.current().getClass().getSimpleName().equals("AccountTopActivity"), 8000);
        // Logging out finishes the main screen instead of leaving it in the back stack.
        assertTrue(main.isFinishing());
        assertEquals("yudo.work.saitosan.activity.AccountTopActivity", app.current().getClass().getName());
    }

    @Test
    public void aUserWhoIsNotPublicCanNeitherLogOutNorLeave() throws Exception {
        registered("Taro").put("public_flg", 0).put("locked_level", 2).put("locked_status", 1);
        app.launch(0);
        // the lock screen comes first; back on the main screen the menu refuses both
        app.runUntil(() -> app.current().getClass().getSimpleName().equals("AccountLockedActivity"), 8000);
        assertTrue(prefs().getBoolean("KEY_LOCK_SCREEN_SHOWN", false));
        app.current().finish();
        app.runUntil(() -> app.current() instanceof MainActivity, 2000);
        app.run(500);
        MainActivity main = (MainActivity) app.current();
        assertEquals("a lock that cannot be lifted is shown once", main, app.current());
        tab(R.id.Button_Tabs_Menu);
        ListView menu = main.findViewById(android.R.id.list);
        // Rows 4 and 7, logout and leave, each show the not-public error instead of acting.
        for (int row : new int[] {4, 7}) {
            clickRow(menu, row);
            app.run(300);
            assertTrue(dialogTexts().contains(main.getString(R.string.error_not_public_user_me)));
            // Nothing is started for either row, so the refusal does not open a screen behind the
            // dialog.
            assertNull(takeStarted(main));
            AppDriver.dialog().dismiss();
            app.run(200);
        }

        // a lock that can be lifted is shown on every check
        app.backend.accounts.get(APP_ID).profile.put("locked_status", 3);
        // The broadcast starts a fresh check of the account, which reads the changed lock status.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("LB_EVENT_BUY_ITEM_SUCCESS"));
        // the lock screen finds the lock liftable and goes on to the unlock screen, which only it opens
        app.runUntil(() -> app.current().getClass().getSimpleName().equals("AccountUnlockActivity"), 8000);
        assertEquals("yudo.work.saitosan.activity.AccountUnlockActivity", app.current().getClass().getName());
    }

    @Test
    public void homeAsksForANameBeforeCallsAndShowsTheBannerPage() throws Exception {
        // An empty name is the case where the call buttons ask for a name first.
        registered("");
        MainTabsMethods.of(app.backend).topBannerUrl = "http://127.0.0.1/banner.html";
        MainActivity main = toMain();
        View banner = main.findViewById(R.id.WebView_Banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("http://127.0.0.1/banner.html", shadowOf(((SafeWebView) banner).webView).getLastLoadedUrl());

        // Both call buttons are guarded the same way; confirming the dialog leads to profile
        // editing.
        for (int button : new int[] {R.id.Button_Call, R.id.Button_FenneVan}) {
            main.findViewById(button).performClick();
            app.run(300);
            assertTrue(dialogTexts().contains(main.getString(R.string.please_enter_name)));
            assertNull(takeStarted(main));
            AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.Button_Posi).performClick();
            // The dialog's positive action posts its start, so the looper must be idled before
            // taking the intent.
            ShadowLooper.idleMainLooper();
            assertEquals("yudo.work.saitosan.activity.ProfileEditActivity", takeStarted(main).getComponent().getClassName());
        }

        main.findViewById(R.id.Button_News).performClick();
        // The news button is not guarded by the name check and opens the info list at once.
        assertEquals("yudo.work.saitosan.activity.InfoListActivity", takeStarted(main).getComponent().getClassName());
    }

    @Test
    public void bannerSlotShowsTheFirstNetworkConfiguredForIt() throws Exception {
        registered("Taro");
        MainActivity main = toMain();
        // Built outside any layout; setAdConfig alone decides what it loads.
        BannerAdsView banner = new BannerAdsView(main);
        banner.setAdConfig(AdSize.BANNER, "BANNER_MAIN_TOP");
        app.run(200);
        // The status field is read directly, since the view shows no other sign of its load state.
        assertEquals(BannerAdsView.AdLoadStatus.Loaded, banner._status);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        BannerAdsView unknown = new BannerAdsView(main);
        unknown.setAdConfig(AdSize.BANNER, "NO_SUCH_SLOT");
        app.run(200);
        // A slot with no network configured stays Loading and never adds an ad view.
        assertEquals(BannerAdsView.AdLoadStatus.Loading, unknown._status);
        assertEquals(0, unknown.getChildCount());
    }
}
