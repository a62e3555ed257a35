package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.SongSelectDialog;
import app.karaoke.model.Song;
import app.karaoke.model.SongMasterData;
import app.log.AndroidUtils;
import app.util.LocalAppIdStore;
import backend.KaraokeMethods;
import backend.KaraokeSockets;
import backend.StandInBackend;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.KaraokeCreateRoomActivity;
import yudo.work.saitosan.activity.KaraokeListActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.fragment.KaraokeRoomFragment;

/** J16: songs in the maker's own karaoke room: choosing one from the catalogue and singing it. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeSongTest {
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private AppDriver app;

    @Before
    public void freshCatalogue() {
        SongMasterData.releaseInstance();
    }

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

    /** A registered user with a confirmed mail address, in the room it has just made. */
    private KaraokeRoomFragment ownRoom() throws Exception {
        app = new AppDriver();
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true)
                .put("auth_email_address", "taro@example.com");
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth()).apply();
        app.launch(0);
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        body().getView().findViewById(R.id.Button_Karaoke).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeListActivity
                && app.current().findViewById(R.id.Button_Create_Room).isEnabled(), 8000);
        app.current().findViewById(R.id.Button_Create_Room).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeCreateRoomActivity, 3000);
        ((EditText) app.current().findViewById(R.id.EditText_LiveName)).setText("Song night");
        app.current().findViewById(R.id.Button_Create_Room).performClick();
        app.run(200);
        AppDriver.dialog().findViewById(R.id.Button_Confirm_Check).performClick();
        AppDriver.dialog().findViewById(R.id.Button_Confirm).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity, 8000);
        app.run(300);
        return (KaraokeRoomFragment) body();
    }

    private Fragment body() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    /** Opens the song dialog from the room's select button, once the catalogue has loaded. */
    private SongSelectDialog openSongs(KaraokeRoomFragment room) throws Exception {
        room.centerFragment.getView().findViewById(R.id.Button_Select_Song).performClick();
        app.runUntil(() -> songDialog(room) != null && songDialog(room).getView()
                .findViewById(R.id.Grid_Hiragana_Keyboard).getVisibility() == View.VISIBLE, 8000);
        return songDialog(room);
    }

    private static SongSelectDialog songDialog(KaraokeRoomFragment room) {
        for (Fragment f : room.getParentFragmentManager().getFragments()) {
            if (f instanceof SongSelectDialog && f.isAdded()) return (SongSelectDialog) f;
        }
        return null;
    }

    /** The rows a list shows (laid out), as their texts. */
    private List<String> rows(View dialogView, int listId) throws Exception {
        RecyclerView list = dialogView.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", AppDriver.texts(list.getChildAt(i))));
        return out;
    }

    private void clickRow(View dialogView, int listId, String text) throws Exception {
        RecyclerView list = dialogView.findViewById(listId);
        int at = rows(dialogView, listId).indexOf(text);
        assertTrue(text + " in " + rows(dialogView, listId), at >= 0);
        list.getChildAt(at).performClick();
        app.run(100);
    }

    private void pressKana(View dialogView, String kana) throws Exception {
        GridView grid = dialogView.findViewById(R.id.Grid_Hiragana_Keyboard);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (kana.equals(grid.getAdapter().getItem(i))) grid.performItemClick(null, i, i);
        }
        app.run(100);
    }

    @Test
    public void makerChoosesASongByArtistAndSingsIt() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        SongSelectDialog dialog = openSongs(room);
        View v = dialog.getView();
        assertEquals(4, SongMasterData.getInstance().songs.size());

        // the kana key of the artist's reading, the artist, the song
        pressKana(v, "さ");
        List<String> artists = rows(v, R.id.List_View_Artist);
        assertEquals(artists.indexOf("さ") + 1, artists.indexOf("Sakura Band"));
        clickRow(v, R.id.List_View_Artist, "Sakura Band");
        assertEquals("Sakura Band", ((TextView) v.findViewById(R.id.Text_SelectInfo)).getText().toString());
        assertEquals(List.of("Sakura Band Spring Wind", "Sakura Band Night Train"), rows(v, R.id.List_View_Song));
        assertFalse(v.findViewById(R.id.Button_Select_Song).isEnabled());
        clickRow(v, R.id.List_View_Song, "Sakura Band Spring Wind");
        v.findViewById(R.id.Button_Select_Song).performClick();

        // the room's server queues it and hands the maker the singer's media socket; the song's
        // lyrics and file come from the stand-in
        app.runUntil(() -> room.hostFragment != null, 8000);
        Song song = room.hostFragment == null ? null : SongMasterData.getInstance().findSong(1);
        assertNotNull(song);
        assertEquals("1", prefs().getString("KEY_KARAOKE_HISTORY_SONG", null));
        app.runUntil(() -> new File(SongMasterData.getSongFilePath(song)).exists() && AppDriver.dialog() != null, 8000);
        assertTrue(song.lyrics.startsWith("Spring wind blows"));

        // no codec decodes the song here: the singing ends with the app's message and the song leaves the queue
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(room.getString(R.string.karaoke_make_media_fail)));
        app.runUntil(() -> sockets.songQueues.get(1).isEmpty(), 5000);
        assertTrue(sockets.songQueues.get(1).isEmpty());
        assertFalse(sockets.rooms.get(1).has("performance"));
    }
}
