package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.log.AndroidUtils;
import app.util.LocalAppIdStore;
import backend.KaraokeMethods;
import backend.KaraokeSockets;
import backend.StandInBackend;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.KaraokeCreateRoomActivity;
import yudo.work.saitosan.activity.KaraokeListActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.MainActivity;

/** J16: karaoke, from the home tab's button: the room list from the socket lobby, making a room. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeTest {
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private AppDriver app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
            KaraokeMethods.sockets(app.backend).stop();
        }
    }

    private static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /** A registered device with a confirmed mail address. */
    private JSONObject registered(String name) throws Exception {
        app = new AppDriver();
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        JSONObject profile = app.backend.register(call).put("name", name).put("is_register_birthday", true)
                .put("auth_email_address", "taro@example.com");
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth()).apply();
        return profile;
    }

    /** From the main screen's home tab to the room list, once the lobby has answered. */
    private KaraokeListActivity toRoomList() throws Exception {
        app.launch(0);
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        body().getView().findViewById(R.id.Button_Karaoke).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeListActivity
                && app.current().findViewById(R.id.Button_Create_Room).isEnabled(), 8000);
        return (KaraokeListActivity) app.current();
    }

    private Fragment body() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    private static ListView roomList(KaraokeListActivity list) {
        return (ListView) list.findViewById(R.id.List_View);
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.Text_Title)).getText().toString();
    }

    /** Another registered user. */
    private StandInBackend.Account other(String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", "fedcba9876543210fedcba9876543210");
        app.backend.register(call).put("name", name);
        return app.backend.accounts.get("fedcba9876543210fedcba9876543210");
    }

    private static JSONObject roomFields(String name, int lockType) throws Exception {
        return new JSONObject().put("name", name).put("lock_type", lockType).put("room_type", "normal")
                .put("public_scope", "public").put("notify", 1);
    }

    @Test
    public void roomListShowsTheLobbyAndFollowsItsRoomEvents() throws Exception {
        registered("Taro");
        StandInBackend.Account hanako = other("Hanako");
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        JSONObject first = sockets.open(hanako, roomFields("Hanako's room", 0));
        KaraokeListActivity list = toRoomList();
        ListView rows = roomList(list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Hanako's room", title(rows, 0));

        // a room opened while the list shows comes in; a closed one goes
        sockets.lobbyEvent("room_appear", sockets.open(hanako, roomFields("Late room", 2)));
        app.runUntil(() -> rows.getAdapter().getCount() == 2, 3000);
        assertEquals("Late room", title(rows, 1));
        sockets.rooms.remove(first.getInt("id"));
        sockets.lobbyEvent("room_disappear", first);
        app.runUntil(() -> rows.getAdapter().getCount() == 1, 3000);
        assertEquals("Late room", title(rows, 0));
    }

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
        app.followStarts = false;
        rules.findViewById(R.id.Button_Confirm).performClick();
        app.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);

        Intent room = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(KaraokeRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(1, room.getIntExtra("KEY_ROOM_ID", 0));
        assertEquals("Song night", room.getStringExtra("KEY_ROOM_NAME"));
        assertTrue(room.getBooleanExtra("KEY_CREATOR", false));
        assertTrue(room.getIntExtra("KEY_REMAIN_TIME", 0) > 0);
        assertTrue(create.isFinishing());
        JSONObject made = KaraokeMethods.sockets(app.backend).rooms.get(1);
        assertEquals("Song night", made.getString("name"));
        assertEquals(app.backend.accounts.get(APP_ID).userId, String.valueOf(made.getInt("user_id")));
        assertEquals(1, prefs().getInt("KEY_CREATED_ROOM_ID", 0));

        // the room screen opens for its maker, titled with the room's name
        app.followStarts = true;
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity, 5000);
        app.run(300);
        assertTrue(app.current() instanceof KaraokeRoomActivity);
        assertTrue(AppDriver.texts(app.current().getWindow().getDecorView()).contains("Song night"));
    }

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
