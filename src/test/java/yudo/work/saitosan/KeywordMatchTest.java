package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.KeywordMatchActivity;
import yudo.work.saitosan.activity.MainActivity;

/** J18: keyword matching from the main screen's talk tab, against the stand-in matching server. */
@RunWith(RobolectricTestRunner.class)
public class KeywordMatchTest {
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private static final String OTHER_APP_ID = "fedcba9876543210fedcba9876543210";
    private AppDriver app;
    private Socket other;
    /** Events the second user's client received: "name payload". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (other != null) other.disconnect();
        if (app != null) {
            app.stop();
            KeywordSockets.stop(app.backend);
        }
    }

    private static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    private JSONObject account(String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        return app.backend.register(call).put("name", name).put("is_register_birthday", true);
    }

    /** The registered user on the main screen's talk tab, a second user "Hanako" in the backend. */
    private MainActivity toTalkTab(boolean tutorialSeen) throws Exception {
        app = new AppDriver();
        account(APP_ID, "Taro");
        account(OTHER_APP_ID, "Hanako");
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth())
                .putBoolean("KEY_KEYWORD_MATCH_TUTORIAL", tutorialSeen).apply();
        app.launch(0);
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        app.current().findViewById(R.id.Button_Tabs_Talk).performClick();
        app.run(400);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();
        return (MainActivity) app.current();
    }

    private Fragment body() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    /** The second user waits on a keyword at the matching server and answers as the test says. */
    private void otherWaitsOn(String keyword) throws Exception {
        IO.Options opts = new IO.Options();
        opts.reconnection = false;
        opts.query = "app_id=" + OTHER_APP_ID + "&keyword=" + keyword + "&my_autocall=0";
        other = IO.socket(KeywordSockets.of(app.backend).matchUrl, opts);
        for (String event : new String[] {"user_found", "user_accept", "user_match", "user_reject"}) {
            other.on(event, args -> heard.add(event + " " + args[0]));
        }
        other.connect();
        long end = System.currentTimeMillis() + 3000;
        while (!other.connected() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("second user connected", other.connected());
    }

    /** Lets the app's clock and threads go on until the condition holds . */
    private void pump(java.util.function.BooleanSupplier done, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private boolean heard(String prefix) {
        for (String h : heard) if (h.startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void twoUsersOnOneKeywordAcceptEachOtherAndTheCallStarts() throws Exception {
        MainActivity main = toTalkTab(true);
        main.findViewById(R.id.Button_Call).performClick();
        app.runUntil(() -> app.current() instanceof KeywordMatchActivity, 3000);
        app.run(800);
        KeywordMatchActivity screen = (KeywordMatchActivity) app.current();
        String myId = app.backend.accounts.get(APP_ID).userId;
        String otherId = app.backend.accounts.get(OTHER_APP_ID).userId;

        otherWaitsOn("cats");
        ((EditText) screen.findViewById(R.id.EditText_Keyword)).setText("cats");
        screen.findViewById(R.id.Button_Search).performClick();
        // the searching button's shake repeats itself; its frames would keep the test's looper busy
        screen.findViewById(R.id.Button_Search).clearAnimation();
        // the connection starts 2 s after the search
        pump(() -> heard("user_found"), 5000);
        assertTrue(heard.toString(), heard.contains("user_found {\"user_id\":\"" + myId + "\"}"));
        pump(() -> false, 800);
        View confirm = screen.findViewById(R.id.View_PartnerConfirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Hanako", ((TextView) confirm.findViewById(R.id.Text_UserName)).getText().toString());
        assertEquals("cats", prefs().getString("KEY_MATCHING_KEYWORD", null));

        confirm.findViewById(R.id.Button_Accept).performClick();
        confirm.findViewById(R.id.Button_Accept).clearAnimation();
        pump(() -> heard("user_accept"), 3000);
        assertTrue(heard.toString(), heard.contains("user_accept {\"user_id\":\"" + myId + "\",\"on\":true}"));
        other.emit("accept", new JSONObject().put("on", true));
        pump(() -> heard("user_match"), 3000);
        assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith("user_match {\"user_id\":\"" + myId + "\""));
        // the call screen is asked for 300 ms after the match, with the matched user and the token both got
        pump(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 3000);
        android.content.Intent call = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals("yudo.work.saitosan.activity.CallMatchingActivity", call.getComponent().getClassName());
        assertEquals(Integer.parseInt(otherId), call.getIntExtra("user_id", 0));
        assertTrue(heard.get(heard.size() - 1).contains(call.getStringExtra("token")));
        assertTrue(call.getBooleanExtra("enable_camera", false));
    }
}
