/*
 * Drives the app under Robolectric through AppDriver, from a registered user's main screen into a
 * karaoke room the user has just made, and exercises choosing, queueing, cancelling and refused
 * songs. Song queues and room objects live in the sockets that KaraokeMethods.sockets returns for
 * app.backend, so tests seed them before acting and read them afterwards. Each test gets a fresh
 * AppDriver from registered or ownRoom, after freshCatalogue has dropped the catalogue singleton,
 * and stop tears the app and the sockets down. The last two tests work below the screens: one
 * feeds VoiceSoundMixer by hand, the other parses hand-built WAV bytes with WavHeader.
 */
package yudo.work.saitosan;

import static yudo.work.saitosan.AppDriver.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.audio.wav.WavHeader;
import app.dialog.NewSongDialog;
import app.dialog.SongSelectDialog;
import app.karaoke.live.SocketHolder;
import app.karaoke.live.VoiceSoundMixer;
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
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.KaraokeCreateRoomActivity;
import yudo.work.saitosan.activity.KaraokeListActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.KaraokeTopActivity;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.fragment.KaraokeRoomFragment;

/** Songs in the maker's own karaoke room: choosing one from the catalogue and singing it. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeSongTest {
    /**
     * The device's app id, 32 hex digits: it goes into the backend's registration call and is
     * saved in the local store, so the launched app finds an account already registered under it.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private AppDriver app;

    /**
     * Runs before every test because SongMasterData is a process-wide singleton; without the
     * release, songs loaded in one test would still be there in the next, and neither the count of
     * four nor the empty catalogue after a failed check could be asserted.
     */
    @Before
    public void freshCatalogue() {
        SongMasterData.releaseInstance();
    }

    /**
     * Runs after every test; app is null when a test never built one, as in the WAV test, and then
     * there is nothing to stop. The app is stopped first, then the socket server belonging to the
     * same backend.
     */
    @After
    public void stop() {
        if (app != null) {
            app.stop();
            KaraokeMethods.sockets(app.backend).stop();
        }
    }

    /** A registered user with a confirmed mail address, on the main screen. */
    private void registered() throws Exception {
        app = new AppDriver();
        // The call carries only the app id; register answers the new account's profile, on which
        // the name, the birthday flag and a confirmed mail address are set.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true)
                .put("auth_email_address", "taro@example.com");
        // The same id saved on the device side, so the app launches as the registered user.
        new LocalAppIdStore().saveAppId(prefs(), APP_ID);
        // Both terms flags are set and the monthly result is recorded as shown for the previous
        // month, all before launch, so these are already settled when the app starts.
        prefs().edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true)
                .putInt("KEY_SHOWN_MVP_RESULT", AndroidUtils.previousMonth()).apply();
        app.launch(0);
        // Waits up to 8000 ms for the main screen with a body fragment attached; the extra 300 ms
        // run lets work it posted settle before callers click.
        app.runUntil(() -> app.current() instanceof MainActivity && body() != null, 8000);
        app.run(300);
    }

    /** A registered user in the room it has just made. */
    private KaraokeRoomFragment ownRoom() throws Exception {
        registered();
        // Idles the main looper for 700 ms of clock before the home tab's karaoke button is
        // clicked.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        body().getView().findViewById(R.id.Button_Karaoke).performClick();
        // Waits for the create button to be enabled as well as for the list screen, since a click
        // on a disabled button would do nothing.
        app.runUntil(() -> app.current() instanceof KaraokeListActivity
                && app.current().findViewById(R.id.Button_Create_Room).isEnabled(), 8000);
        app.current().findViewById(R.id.Button_Create_Room).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeCreateRoomActivity, 3000);
        ((EditText) app.current().findViewById(R.id.EditText_LiveName)).setText("Song night");
        // The create screen's own submit button shares the Button_Create_Room id with the list
        // screen's button.
        app.current().findViewById(R.id.Button_Create_Room).performClick();
        app.run(200);
        // The host rules dialog needs its check box ticked before its confirm button is pressed;
        // the room screen opens after that.
        AppDriver.dialog().findViewById(R.id.Button_Confirm_Check).performClick();
        AppDriver.dialog().findViewById(R.id.Button_Confirm).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity, 8000);
        app.run(300);
        // The cast holds because the room screen's body fragment is a KaraokeRoomFragment; callers
        // then use its centerFragment, hostFragment and currentSong fields.
        return (KaraokeRoomFragment) body();
    }

    /**
     * The fragment in the current activity's Fragment_Body container, or null while none is
     * attached; the cast throws ClassCastException if the current activity is not a
     * FragmentActivity.
     */
    private Fragment body() {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    /** Opens the song dialog from the room's select button, once the catalogue has loaded. */
    private SongSelectDialog openSongs(KaraokeRoomFragment room) throws Exception {
        room.centerFragment.getView().findViewById(R.id.Button_Select_Song).performClick();
        // songDialog is called again on each poll because the dialog is added only after the
        // click; a visible kana keyboard is taken as the sign that the catalogue has loaded into
        // it.
        app.runUntil(() -> songDialog(room) != null && songDialog(room).getView()
                .findViewById(R.id.Grid_Hiragana_Keyboard).getVisibility() == View.VISIBLE, 8000);
        return songDialog(room);
    }

    /**
     * Scans the room fragment's parent manager for the first SongSelectDialog that is still added;
     * a dismissed dialog no longer counts, so null means none is showing.
     */
    private static SongSelectDialog songDialog(KaraokeRoomFragment room) {
        for (Fragment f : room.getParentFragmentManager().getFragments()) {
            if (f instanceof SongSelectDialog && f.isAdded()) return (SongSelectDialog) f;
        }
        return null;
    }

    /** The rows a list shows (laid out), as their texts. */
    private List<String> rows(View dialogView, int listId) throws Exception {
        // Without a window the RecyclerView has no children until measured and laid out, so it is
        // forced to 480 by 2000 px; only rows that fit in that height become children. Each row's
        // texts are joined with single spaces, so an artist row followed by its title reads as
        // "artist title".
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
        // Finds the row by its exact joined text and fails listing all rows when it is missing;
        // rows() lays the list out again for the message and the click, keeping the same order, so
        // at still points at the right child.
        int at = rows(dialogView, listId).indexOf(text);
        assertTrue(text + " in " + rows(dialogView, listId), at >= 0);
        list.getChildAt(at).performClick();
        app.run(100);
    }

    /**
     * Clicks every keyboard cell whose adapter item equals the kana, passing no view and the
     * position as id; if no cell matches nothing is clicked, and only later asserts reveal it.
     */
    private void pressKana(View dialogView, String kana) throws Exception {
        GridView grid = dialogView.findViewById(R.id.Grid_Hiragana_Keyboard);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (kana.equals(grid.getAdapter().getItem(i))) grid.performItemClick(null, i, i);
        }
        app.run(100);
    }

    /**
     * The maker picks a kana key, then an artist, then a song, and the choice goes through to the
     * room server and the attempt to sing it.
     */
    @Test
    public void makerChoosesASongByArtistAndSingsIt() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        SongSelectDialog dialog = openSongs(room);
        View v = dialog.getView();
        // The catalogue the backend serves holds four songs; the other tests' lists show subsets
        // of these same four.
        assertEquals(4, SongMasterData.getInstance().songs.size());

        // the kana key of the artist's reading, the artist, the song
        pressKana(v, "さ");
        List<String> artists = rows(v, R.id.List_View_Artist);
        // The artist list shows the kana as a header row right above the matching artist, so the
        // artist's index is the header's plus one.
        assertEquals(artists.indexOf("さ") + 1, artists.indexOf("Sakura Band"));
        clickRow(v, R.id.List_View_Artist, "Sakura Band");
        assertEquals("Sakura Band", ((TextView) v.findViewById(R.id.Text_SelectInfo)).getText().toString());
        assertEquals(List.of("Sakura Band Spring Wind", "Sakura Band Night Train"), rows(v, R.id.List_View_Song));
        // With only an artist chosen the dialog's select button stays disabled; it is pressed only
        // after a song row is clicked.
        assertFalse(v.findViewById(R.id.Button_Select_Song).isEnabled());
        clickRow(v, R.id.List_View_Song, "Sakura Band Spring Wind");
        v.findViewById(R.id.Button_Select_Song).performClick();

        // the room's server queues it and hands the maker the singer's media socket; the song's
        // lyrics and file come from the stand-in
        app.runUntil(() -> room.hostFragment != null, 8000);
        assertNotNull(room.hostFragment);
        // Song id 1 is the chosen song: findSong looks it up by id, and the history preference
        // holds that id as the string "1".
        Song song = SongMasterData.getInstance().findSong(1);
        assertEquals("1", prefs().getString("KEY_KARAOKE_HISTORY_SONG", null));
        // Waits for the song file at the catalogue's path and for a dialog, which is the failure
        // message checked next; the lyrics are filled in by then.
        app.runUntil(() -> new File(SongMasterData.getSongFilePath(song)).exists() && AppDriver.dialog() != null, 8000);
        assertTrue(song.lyrics.startsWith("Spring wind blows"));

        // no codec decodes the song here: the singing ends with the app's message and the song leaves the queue
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(room.getString(R.string.karaoke_make_media_fail)));
        // Room 1 is the room made in ownRoom; the queue is polled because the song leaves it only
        // after the app reports the failure, and by then the room object has no performance left.
        app.runUntil(() -> sockets.songQueues.get(1).isEmpty(), 5000);
        assertTrue(sockets.songQueues.get(1).isEmpty());
        assertFalse(sockets.rooms.get(1).has("performance"));
    }

    /**
     * A room of another user is opened and sung in directly on the sockets; the top screen then
     * lists new songs, leads to the room list and shows the singing as a thumbnail that opens that
     * room.
     */
    @Test
    public void theKaraokeTopListsTheNewSongsAndJoinsTheRoomList() throws Exception {
        registered();
        // Hanako sings in her room
        StandInBackend.Call call = app.backend.new Call();
        // %032d pads 2 with 31 zeros, a second app id as wide as APP_ID.
        call.params.put("app_id", String.format("%032d", 2));
        app.backend.register(call).put("name", "Hanako");
        StandInBackend.Account hanako = app.backend.accounts.get(String.format("%032d", 2));
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        // The server is started here before a room is opened on it, since no peer socket is
        // involved in this test.
        sockets.start();
        int roomId = sockets.open(hanako, new JSONObject().put("name", "Hanako's room")).getInt("id");
        // The queue entry names the other user as singer, with a random sid and a fixed hid; it is
        // put in as a mutable list before startSinging is asked for that room.
        sockets.songQueues.put(roomId, new ArrayList<>(List.of(new JSONObject().put("user_id", hanako.userId)
                .put("title", "Blue Sky").put("artist", "Aoi").put("sid", UUID.randomUUID().toString()).put("hid", "h1"))));
        sockets.startSinging(roomId);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        body().getView().findViewById(R.id.Button_KaraokeTop).performClick();
        // Waits for both the top screen and a connected SocketHolder before the screen's buttons
        // are used.
        app.runUntil(() -> app.current() instanceof KaraokeTopActivity && SocketHolder.isConnected(), 8000);
        FragmentActivity top = (FragmentActivity) app.current();
        top.findViewById(R.id.Button_New_Song).performClick();
        // Waits until the dialog is added and its adapter has rows, then reads them laid out by
        // rows().
        app.runUntil(() -> newSongs(top) != null && newSongs(top).adapter.getItemCount() > 0, 8000);
        assertEquals(List.of("Sakura Band Spring Wind", "Aoi Blue Sky"), rows(newSongs(top).getView(), R.id.List_View_Song));

        newSongs(top).dismiss();
        top.findViewById(R.id.Button_Join).performClick();
        app.runUntil(() -> app.current() instanceof KaraokeListActivity
                && app.current().findViewById(R.id.Button_Create_Room).isEnabled(), 8000);
        assertTrue(app.current() instanceof KaraokeListActivity);

        // back on the top, the singing shows in a thumbnail, whose tap opens its room
        app.current().finish();
        // Finishing the list activity brings the top screen back; the thumbnail counts as loaded
        // only once it holds a BitmapDrawable that has a bitmap.
        ImageView thumb = top.findViewById(R.id.Image_Thumb1);
        app.runUntil(() -> app.current() == top && SocketHolder.isConnected() && thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null, 8000);
        thumb.performClick();
        app.runUntil(() -> app.current() instanceof KaraokeRoomActivity
                && AppDriver.texts(app.current().getWindow().getDecorView()).contains("Hanako's room"), 8000);
        assertTrue(AppDriver.texts(app.current().getWindow().getDecorView()).contains("Hanako's room"));
    }

    /**
     * First added NewSongDialog in the top screen's own fragment manager, or null while none
     * shows.
     */
    private static NewSongDialog newSongs(FragmentActivity top) {
        for (Fragment f : top.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewSongDialog && f.isAdded()) return (NewSongDialog) f;
        }
        return null;
    }

    /**
     * The song dialog's tabs: new songs, search across the whole catalogue, favourites set by a
     * long press, and an empty history.
     */
    @Test
    public void songDialogListsNewSongsSearchesAndKeepsFavoritesAndHistory() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        View v = openSongs(room).getView();

        // the new-songs tab: songs tagged new, by reading
        v.findViewById(R.id.Button_Tab_Song).performClick();
        app.run(200);
        assertEquals(List.of("Aoi Blue Sky", "Sakura Band Spring Wind"), rows(v, R.id.List_View_Song));
        // Rows on this tab carry the new sticker.
        assertEquals(View.VISIBLE, v.findViewById(R.id.Text_Song_New_Sticker).getVisibility());
        // a search looks through every song, by title or reading
        ((EditText) v.findViewById(R.id.EditText_Search)).setText("TRAIN");
        // The rows are read right after typing with no looper run, and upper-case TRAIN still
        // finds its title, so matching ignores case.
        assertEquals(List.of("Sakura Band Night Train"), rows(v, R.id.List_View_Song));
        ((EditText) v.findViewById(R.id.EditText_Search)).setText("ほし");
        // Kana input finds the song by its reading, here the fourth song, whose id the favourite
        // step stores next.
        assertEquals(List.of("Hoshino Star Road"), rows(v, R.id.List_View_Song));

        // a long press makes a song a favourite, marked in the lists and kept
        RecyclerView songs = v.findViewById(R.id.List_View_Song);
        // The only row after the kana search is song 4, so the long press stores "4" as the
        // favourite.
        songs.getChildAt(0).performLongClick();
        app.run(100);
        assertEquals("4", prefs().getString("KEY_KARAOKE_FAVORITE_SONG", null));
        // The favourite mark is the string resource formatted around the title; the row shows it
        // after the artist, both in the search list and on the favourites tab.
        String marked = room.getString(R.string.karaoke_select_favorite_song_name, "Star Road");
        assertEquals(List.of("Hoshino " + marked), rows(v, R.id.List_View_Song));
        v.findViewById(R.id.Button_Tab_Favorires).performClick();
        app.run(200);
        assertEquals(List.of("Hoshino " + marked), rows(v, R.id.List_View_Song));

        // nothing sung yet: the history tab says so
        v.findViewById(R.id.Button_Tab_History).performClick();
        app.run(200);
        // No song was chosen in this test, so the history list has no rows, the empty text shows
        // the resource and the select button stays disabled.
        assertEquals(List.of(), rows(v, R.id.List_View_Song));
        assertEquals(room.getString(R.string.karaoke_select_history_empty),
                ((TextView) v.findViewById(R.id.Text_ListEmpty)).getText().toString());
        assertFalse(v.findViewById(R.id.Button_Select_Song).isEnabled());
    }

    /**
     * Another user's song is already queued in the maker's room, so the maker's choice waits
     * behind it and can be withdrawn.
     */
    @Test
    public void aSongWaitsBehindTheSingerAndCanBeCancelled() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        KaraokeSockets sockets = KaraokeMethods.sockets(app.backend);
        // computeIfAbsent hands back the list kept in the sockets' map for room 1, so entries the
        // server adds or removes show up in queue.
        List<JSONObject> queue = sockets.songQueues.computeIfAbsent(1, k -> new ArrayList<>());
        queue.add(new JSONObject().put("user_id", "3").put("title", "Blue Sky").put("artist", "Aoi")
                .put("sid", UUID.randomUUID().toString()).put("hid", "h2"));
        View v = openSongs(room).getView();
        v.findViewById(R.id.Button_Tab_Song).performClick();
        app.run(200);
        clickRow(v, R.id.List_View_Song, "Sakura Band Spring Wind");
        v.findViewById(R.id.Button_Select_Song).performClick();

        // second in the queue: the app says where the song waits, and no singing starts
        app.runUntil(() -> queue.size() == 2 && AppDriver.dialog() != null
                && AppDriver.dialog().findViewById(R.id.Button_Ok) != null, 8000);
        // The success message is formatted with the title, the artist and 1, matching the one
        // entry ahead of the song.
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(
                room.getString(R.string.kara_select_song_success_message, "Spring Wind", "Sakura Band", 1)));
        AppDriver.dialog().findViewById(R.id.Button_Ok).performClick();
        app.run(200);
        // hostFragment stays null because singing did not start for the maker.
        assertNull(room.hostFragment);
        View cancel = room.centerFragment.getView().findViewById(R.id.Button_Cancel_Song);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        // cancelling takes it off the queue; the singer's song stays
        cancel.performClick();
        app.run(200);
        // The cancel button opens a confirmation whose Button_Right confirms it; the queue then
        // shrinks back to one.
        AppDriver.dialog().findViewById(R.id.Button_Right).performClick();
        app.runUntil(() -> queue.size() == 1, 5000);
        // The entry left is the other user's, with user id "3"; the room forgets the maker's
        // current song and shows the select button again.
        assertEquals("3", queue.get(0).getString("user_id"));
        assertNull(room.currentSong);
        assertEquals(View.VISIBLE, room.centerFragment.getView().findViewById(R.id.Button_Select_Song).getVisibility());
    }

    /**
     * A second song of the maker's is refused by the server; the app shows the server's text under
     * its confirm title and nothing is queued.
     */
    @Test
    public void aChoiceTheServerRefusesShowsItsMessage() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        // a song of the maker's is already waiting (from another connection)
        List<JSONObject> queue = KaraokeMethods.sockets(app.backend).songQueues.computeIfAbsent(1, k -> new ArrayList<>());
        // The waiting entry carries the maker's own user id, which makes the server refuse the new
        // choice with the text asserted below.
        queue.add(new JSONObject().put("user_id", app.backend.accounts.get(APP_ID).userId).put("title", "Blue Sky").put("artist", "Aoi")
                .put("sid", UUID.randomUUID().toString()).put("hid", "h1"));
        View v = openSongs(room).getView();
        v.findViewById(R.id.Button_Tab_Song).performClick();
        app.run(200);
        clickRow(v, R.id.List_View_Song, "Sakura Band Spring Wind");
        v.findViewById(R.id.Button_Select_Song).performClick();
        app.runUntil(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.Button_Ok) != null, 8000);
        List<String> texts = AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
        assertTrue(texts.contains(room.getString(R.string.kara_select_song_confirm_title)));
        assertTrue(texts.contains("Your song is already waiting."));
        assertNull(room.currentSong);
        // The queue still holds only the entry added above.
        assertEquals(1, queue.size());
    }

    /**
     * The catalogue check fails, the app shows the unknown connection error, and the song dialog
     * does not outlive the error dialog.
     */
    @Test
    public void aFailedCatalogueCheckClosesTheSongDialog() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        // Removing check_song_update from the backend's method table makes the catalogue check
        // fail when the select button is pressed.
        app.backend.methods.remove("check_song_update");
        room.centerFragment.getView().findViewById(R.id.Button_Select_Song).performClick();
        app.runUntil(() -> AppDriver.dialog() != null && AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(room.getString(R.string.connection_error_unknown)), 8000);
        // Nothing was loaded, so the catalogue stays empty.
        assertTrue(SongMasterData.getInstance().songs.isEmpty());
        AppDriver.dialog().dismiss();
        app.run(300);
        // After the error dialog is dismissed and 300 ms run, no SongSelectDialog is added any
        // more.
        assertNull(songDialog(room));
    }

    /**
     * The sound panel's sliders store the voice and music volumes, and VoiceSoundMixer weighs the
     * two streams with gains taken from them.
     */
    @Test
    public void theSoundPanelsVolumesWeighTheMixOfVoiceAndMusic() throws Exception {
        KaraokeRoomFragment room = ownRoom();
        room.centerFragment.getView().findViewById(R.id.Button_Setting).performClick();
        room.settingMenuView.findViewById(R.id.Button_Volume).performClick();
        // The settings menu's volume button opens the sound panel.
        assertTrue(room.settingSoundView.isPanelVisible());
        ((SeekBar) room.settingSoundView.findViewById(R.id.SeekBar_Voice)).setProgress(100);
        ((SeekBar) room.settingSoundView.findViewById(R.id.SeekBar_Music)).setProgress(25);
        // Each slider's progress is stored at once under its own preference key.
        assertEquals(100, prefs().getInt("KEY_KARAOKE_VOLUME_VOICE", 0));
        assertEquals(25, prefs().getInt("KEY_KARAOKE_VOLUME_MUSIC", 0));

        // the mixer takes each mono voice chunk as stereo, adds the music at its place, clamps
        List<short[]> mixed = new ArrayList<>();
        // A one-element array so the anonymous listener can set the flag.
        boolean[] ended = new boolean[1];
        // Only mixed chunks and the underrun are recorded; the other callbacks stay empty because
        // the mixer is driven by direct calls here.
        VoiceSoundMixer mixer = new VoiceSoundMixer(new VoiceSoundMixer.MixerListener() {
            public void onMusicPrepare() {}
            public void onMusicReady(short[] musicData) {}
            public void onError(VoiceSoundMixer.MixerError error) {}
            public void onMixedAudio(short[] data) { mixed.add(data.clone()); }
            public void onFirstFrame() {}
            public void onUnderrun() { ended[0] = true; }
        });
        short[] music = new short[4096];
        // 4096 music samples, the first 2048 at 1000 and the rest at 20000, so each 1024-sample
        // voice chunk, doubled to 2048 stereo samples, meets a single level.
        for (int i = 0; i < music.length; i++) music[i] = (short) (i < 2048 ? 1000 : 20000);
        mixer.onDecoded(music);
        mixer.onMusicStarted(0);
        // Set directly because the music is started at position 0 by hand.
        mixer.needsSync = false;
        short[] voice = new short[1024];
        java.util.Arrays.fill(voice, (short) 100);
        mixer.onAudioData(voice);
        mixer.onAudioData(voice);
        // music gain 0.2 * 25 / 50 = 0.1, voice gain 5 * 100 / 50 = 10
        assertEquals(2048, mixed.get(0).length);
        // Worked through the gains: 1000 * 0.1 + 100 * 10 = 100 + 1000 = 1100 on both channels of
        // the first frame; the second chunk's last sample gives 2000 + 1000 = 3000, each within
        // 0.5.
        assertEquals(1000 * 0.1 + 100 * 10, mixed.get(0)[0], 0.5);
        assertEquals(1000 * 0.1 + 100 * 10, mixed.get(0)[1], 0.5);
        assertEquals(20000 * 0.1 + 100 * 10, mixed.get(1)[2047], 0.5);
        assertFalse(ended[0]);
        // The third chunk finds all 4096 music samples used, so onUnderrun fires and no third
        // chunk is mixed.
        mixer.onAudioData(voice);
        assertTrue("the music is over", ended[0]);
        assertEquals(2, mixed.size());
        // Through the gains set above, either way round, the weighted sum passes the short range,
        // e.g. 20000 * 0.1 + 4000 * 10 = 42000, so the result clamps to 32767.
        assertEquals(32767, mixer.mixVoice(new short[] {20000}, new short[] {4000}, 1)[0]);
    }

    /**
     * WavHeader reads the format fields and data of a PCM file and throws when the stated byte
     * rate does not match the other fields.
     */
    @Test
    public void wavHeaderReadsPcmAndRefusesAWrongByteRate() throws Exception {
        // 176400 = 44100 * 2 channels * 2 bytes, the matching byte rate; 88200 below is half of it
        // and must be refused.
        byte[] wav = wav(44100, 2, 16, 176400, new byte[] {1, 2, 3, 4});
        WavHeader header = new WavHeader(wav);
        assertEquals(44100, header.sampleRate);
        assertEquals(2, header.channels);
        assertEquals(16, header.bitsPerSample);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, header.data);
        try {
            new WavHeader(wav(44100, 2, 16, 88200, new byte[4]));
            fail("a byte rate that does not match");
        } catch (Exception expected) {
            // refused
        }
    }

    /**
     * Builds the 44-byte canonical little-endian header plus data: RIFF with size 36 + data
     * length, a 16-byte fmt chunk with format 1 (PCM), channels, rate, the byte rate as given and
     * block align channels * bits / 8, then the data chunk. The byte rate is never derived, so a
     * mismatching one can be built.
     */
    private static byte[] wav(int rate, int channels, int bits, int byteRate, byte[] data) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate).putInt(byteRate)
                .putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt(data.length).put(data);
        return b.array();
    }
}
