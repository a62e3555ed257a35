/*
 * A dialog for picking a karaoke song. The user can browse artists from a kana keyboard grid, look
 * at a tagged song list, or look at saved favorites and history, and the chosen song goes to a
 * listener when the dialog is dismissed. When the activity is created, the dialog loads the
 * favorite and history id lists from the inherited preferences. It then asks the server whether
 * the song master data changed, and downloads the data if so. Both calls share the single
 * apiRequest slot, so only one runs at a time. The grid, artist list and song list are swapped by
 * visibility, and onSearch routes typed text by whichever of them is visible.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.karaoke.live.RoomSession;
import app.karaoke.model.Artist;
import app.karaoke.model.Song;
import app.karaoke.model.SongMasterData;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.net.JsonClient;
import app.ui.list.ArtistListAdapter;
import app.ui.list.SongListAdapter;
import app.ui.touch.ItemTouchHelperAttacher;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.HiraganaKeyboardAdapter;
import yudo.work.saitosan.view.MinDetectHeightFrameLayout;

public class SongSelectDialog extends BaseDialog implements MinDetectHeightFrameLayout.HeightListener {
    /**
     * Each key holds a comma-separated string of song ids, written by saveIdList and parsed back
     * by loadIdList.
     */
    private static final String KEY_FAVORITE_SONG_IDS = "KEY_KARAOKE_FAVORITE_SONG";
    private static final String KEY_HISTORY_SONG_IDS = "KEY_KARAOKE_HISTORY_SONG";

    /**
     * trimList enforces these caps after a new id is inserted at the front, so the oldest ids past
     * the cap are dropped.
     */
    private static final int MAX_FAVORITE_SONGS = 10;
    private static final int MAX_HISTORY_SONGS = 20;

    /**
     * The current tab decides what setTab shows, and how onSearch refills the song list.
     */
    public enum Tab {
        Artist,
        SongList,
        Favorite,
        History
    }

    /**
     * selectArtist sets ArtistList and selectHiragana sets HiraganaKeyboard. resetSelection reads
     * the mode to decide where the back button leads.
     */
    public enum SelectMode {
        ArtistList,
        HiraganaKeyboard
    }

    // Views

    private MinDetectHeightFrameLayout rootLayout;
    private View buttonsLayout;
    private Button artistTabButton;
    private Button songTabButton;
    private Button favoriteTabButton;
    private Button historyTabButton;
    private TextView newStickerText;
    private TextView emptyListText;
    private EditText searchBox;

    private RecyclerView artistList;
    private RecyclerView songList;
    private GridView hiraganaGrid;
    private View selectInfoLayout;
    private View searchBoxLayout;
    private TextView selectInfoText;
    private ImageButton backButton;
    /**
     * Holds three indicators. updateEchoImages fills the first echo-level entries with the full
     * icon.
     */
    private ImageView[] echoImages;

    private Button selectButton;

    // Content

    private SongSelectListener listener;
    /**
     * Both id lists are ordered newest first and stay null until onActivityCreated loads them.
     */
    private ArrayList<Integer> favoriteIds;
    private ArrayList<Integer> historyIds;
    private Tab currentTab;
    private SelectMode selectMode;
    /**
     * Only the select button sets this flag. onDismiss checks it, so closing the dialog any other
     * way reports nothing.
     */
    private boolean selectConfirmed;
    /**
     * resetSearch turns this off briefly, so clearing the search box from code does not run
     * onSearch.
     */
    private boolean searchEnabled = true;

    // Data
    private Artist selectedArtist = null;
    /**
     * Lowercased text of the search box. A null or empty value means no filtering.
     */
    private String searchQuery;
    /**
     * Zero means no song is selected. Positive ids enable the select button and are reported on
     * dismiss.
     */
    private int selectedSongId = 0;

    private SongListAdapter songAdapter;
    private ArtistListAdapter artistAdapter;
    private HiraganaKeyboardAdapter keyboardAdapter;
    /**
     * When no query filters it, this is the very list object handed to displaySongs, so sorting it
     * reorders that caller's list.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();

    public static SongSelectDialog newInstance() {
        return new SongSelectDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The keyboard starts hidden. The stored lists are loaded before the update check, which
        // shows the progress view and ends by showing the grid, downloading data, or showing an
        // error.
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        favoriteIds = loadIdList(KEY_FAVORITE_SONG_IDS);
        historyIds = loadIdList(KEY_HISTORY_SONG_IDS);
        this.requestSongUpdateCheck();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        // The layout's root must be a MinDetectHeightFrameLayout, because it is cast directly and
        // later receives this dialog as its height listener.
        View view = inflater.inflate(R.layout.dialog_karaoke_select_song, container, false);
        rootLayout = (MinDetectHeightFrameLayout) view;
        buttonsLayout = view.findViewById(R.id.Layout_Buttons);
        searchBoxLayout = view.findViewById(R.id.Layout_SearchBox);

        selectInfoLayout = view.findViewById(R.id.Layout_SelectInfo);
        selectInfoText = (TextView) view.findViewById(R.id.Text_SelectInfo);

        newStickerText = (TextView) view.findViewById(R.id.Text_Song_New_Sticker);
        newStickerText.setVisibility(View.GONE);
        emptyListText = (TextView) view.findViewById(R.id.Text_ListEmpty);
        emptyListText.setVisibility(View.GONE);

        keyboardAdapter = new HiraganaKeyboardAdapter(getContext());
       // The grid stays invisible until setTab, at the end of this method, shows the starting tab.
       hiraganaGrid = (GridView) view.findViewById(R.id.Grid_Hiragana_Keyboard);
       hiraganaGrid.setVisibility(View.INVISIBLE);
       hiraganaGrid.setAdapter(keyboardAdapter);

       // Each cell tap passes the cell position to selectHiragana, which ignores blank cells and
       // kana without artists.
       hiraganaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               selectHiragana(position);
           }
       });

        artistAdapter = new ArtistListAdapter(getActivity());
        artistAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stores the view holder in the clicked view's tag. getAdapterPosition
                // can return -1 while the list is relayouting, and selectArtist's range check
                // rejects that.
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
                int position = viewHolder.getAdapterPosition();
                selectArtist(position);
            }
        });

        artistList = (RecyclerView) view.findViewById(R.id.List_View_Artist);
        artistList.setAdapter(artistAdapter);
        artistList.setLayoutManager(new LinearLayoutManager(getContext()));
        new ItemTouchHelperAttacher(artistAdapter).attachToRecyclerView(artistList);

        songAdapter = new SongListAdapter(getContext());
        // A short tap records the tapped song as the current selection through
        // updateFavoriteSelection.
        songAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
                int position = viewHolder.getAdapterPosition();
                SongSelectDialog.this.updateFavoriteSelection(position);
            }
        });
        // A long press toggles the song's favorite state and then selects it. Returning true
        // consumes the press, so the click listener does not also fire.
        songAdapter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
                int position = viewHolder.getAdapterPosition();
                SongSelectDialog.this.toggleFavorite(position);
                return true;
            }
        });
        songList = (RecyclerView) view.findViewById(R.id.List_View_Song);
        songList.setLayoutManager(new LinearLayoutManager(getContext()));
        songList.setAdapter(songAdapter);

        // setTab disables the button of the active tab, so tapping the current tab again does
        // nothing.
        artistTabButton = (Button) view.findViewById(R.id.Button_Tab_Artist);
        artistTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSelectDialog.this.setTab(Tab.Artist);
            }
        });
        songTabButton = (Button) view.findViewById(R.id.Button_Tab_Song);
        songTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSelectDialog.this.setTab(Tab.SongList);
            }
        });

        favoriteTabButton = (Button) view.findViewById(R.id.Button_Tab_Favorires);
        favoriteTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSelectDialog.this.setTab(Tab.Favorite);
            }
        });

        historyTabButton = (Button) view.findViewById(R.id.Button_Tab_History);
        historyTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSelectDialog.this.setTab(Tab.History);
            }
        });

        selectButton = (Button) view.findViewById(R.id.Button_Select_Song);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before closeDialog, because onDismiss reads it to report
                // the song and record history.
                SongSelectDialog.this.selectConfirmed = true;
                SongSelectDialog.this.closeDialog();
            }
        });

        searchBox = (EditText) view.findViewById(R.id.EditText_Search);
        // Only afterTextChanged acts. Each edit sends the full current text to onSearch unless
        // resetSearch has suspended it.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (SongSelectDialog.this.searchEnabled) {
                    SongSelectDialog.this.onSearch(s.toString());
                }
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is reported as handled, but only Done hides the keyboard.
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // hide key board
                    AndroidUtils.hideKeyboard(getActivity(), SongSelectDialog.this.searchBox);
                }
                return handled;
            }
        });

        backButton = (ImageButton) view.findViewById(R.id.Button_Back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetSelection decides whether back leads to the artist list or the kana grid.
                SongSelectDialog.this.resetSelection();
            }
        });

        view.findViewById(R.id.Layout_Echo_Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEcho();
            }
        });
        // The array length must match the three echo views, because updateEchoImages loops over
        // it.
        echoImages = new ImageView[3];
        echoImages[0] = (ImageView) view.findViewById(R.id.Image_Echo_1);
        echoImages[1] = (ImageView) view.findViewById(R.id.Image_Echo_2);
        echoImages[2] = (ImageView) view.findViewById(R.id.Image_Echo_3);
        updateEchoImages();

        // This has to run after every view above is assigned, since setTab touches the buttons,
        // lists and search box. The Artist tab opens on the kana grid.
        this.setTab(Tab.Artist);

        // Registering here lets the height callbacks hide the tab button row when the layout drops
        // below its minimum height.
        rootLayout.addListener(this);
        return view;
    }

    /**
     * The song is looked up again by id, so a song no longer in master data is not reported, yet
     * its id still goes into history. For example, confirming id 42 sends song 42 to the listener
     * and puts 42 at the front of history.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // notify the listener & save history
        if (selectConfirmed && this.selectedSongId > 0) {
            Song song = SongMasterData.getInstance().findSong(selectedSongId);

            if (listener != null && song != null) {
                listener.onSongSelected(song);
            }

            this.addToHistory(selectedSongId);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface SongSelectListener {
        void onSongSelected(Song song);
    }

    /**
     * Every piece of search and selection state is cleared before the switch. That way each show
     * method starts with no query, no artist and no selected song. For example, switching to
     * Favorite with "abc" typed clears the box without filtering the favorites.
     */
    private void setTab(Tab tab) {
        currentTab = tab;
        artistTabButton.setEnabled(tab != Tab.Artist);
        songTabButton.setEnabled(tab != Tab.SongList);
        favoriteTabButton.setEnabled(tab != Tab.Favorite);
        historyTabButton.setEnabled(tab != Tab.History);

        newStickerText.setVisibility(View.GONE);
        emptyListText.setVisibility(View.GONE);

        backButton.setVisibility(View.GONE);
        // reset search BOX
        this.searchQuery = null;
        // resetSearch suspends the watcher, so clearing the box here does not route an empty query
        // through onSearch.
        this.resetSearch();

        this.selectedArtist = null;
        this.selectedSongId = 0;
        this.setSelectButtonEnabled(false);

        // The Artist tab shows the kana grid, and the other tabs fill the song list.
        switch (currentTab) {
            case Artist:
                this.showHiraganaGrid(true);
                break;
            case SongList:
                this.showSongList();
                break;
            case Favorite:
                this.showFavoriteSongs();
                break;
            case History:
                this.showHistorySongs();
                break;
        }
    }

    /**
     * Both lists are hidden so only the grid is visible. The scroll reset is skipped when back
     * returns to the grid.
     */
    private void showHiraganaGrid(boolean scrollToTop) {
        this.showSearchBox();

        newStickerText.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);

        artistList.setVisibility(View.GONE);
        songList.setVisibility(View.GONE);
        hiraganaGrid.setVisibility(View.VISIBLE);

        if (scrollToTop) {
            hiraganaGrid.scrollTo(0, 0);
        }
    }

    private void showSearchBox() {
        searchBoxLayout.setVisibility(View.VISIBLE);
        selectInfoLayout.setVisibility(View.GONE);
    }

    /**
     * This shows every song in master data, sorted by phonetic reading. onSearch uses it when text
     * is typed on the song tab.
     */
    private void showAllSongs() {
        this.showSongs(SongMasterData.getInstance().songs);
    }
    private void showSongs(ArrayList<Song> songs) {
        this.displaySongs(songs, true);
    }

    /**
     * The current searchQuery is applied first, and then the list is optionally sorted with a
     * Japanese collator on phonetic readings. Afterwards the adapter is refilled with no row
     * highlighted, and the list scrolls to the top. History passes false to keep its newest-first
     * order.
     */
    private void displaySongs(ArrayList<Song> songs, boolean sortByPhonetic) {
        if (CommonUtils.isNotEmpty(this.searchQuery)) {
            songs = filterBySearch(songs, this.searchQuery);
            newStickerText.setVisibility(View.GONE);
        }

        this.songs = songs;
        if (sortByPhonetic) {
            Collator collator = Collator.getInstance(Locale.JAPANESE);
            Collections.sort(this.songs, new Comparator<Song>() {
                @Override
                public int compare(Song s1, Song s2) {
                    return collator.compare(s1.phonetic, s2.phonetic);
                }
            });
        }
        hiraganaGrid.setVisibility(View.GONE);
        artistList.setVisibility(View.GONE);
        songList.setVisibility(View.VISIBLE);
        // The button state follows selectedSongId, which survives a refill even though the adapter
        // highlight is reset to -1.
        selectButton.setEnabled(this.selectedSongId > 0);

        songAdapter.setSongs(this.songs);
        songAdapter.setFavoriteIds(this.favoriteIds);
        songAdapter.setSelectedPosition(-1);
        songAdapter.notifyDataSetChanged();

        songList.scrollToPosition(0);
    }
    /**
     * The search box is replaced by the artist's name, and only songs matching the artist id are
     * listed.
     */
    private void showArtistSongs(Artist artist) {
        this.showSelectInfo(artist.artistName);
        newStickerText.setVisibility(View.GONE);
        ArrayList<Song> songs = SongMasterData.getInstance().songsByArtist(artist.artistId);
        this.showSongs(songs);
    }

    private void showSelectInfo(String text) {
        searchBoxLayout.setVisibility(View.GONE);
        selectInfoLayout.setVisibility(View.VISIBLE);
        selectInfoText.setText(text);
    }

    /**
     * The song tab shows only songs whose tag is 1, with the new sticker. filterByTag returns a
     * fresh list, so sorting does not reorder the master list.
     */
    private void showSongList() {
        this.showSearchBox();
        ArrayList<Song> songs =  SongMasterData.getInstance().songs;
        songs = filterByTag(songs, 1);

        newStickerText.setVisibility(View.VISIBLE);
        this.showSongs(songs);
    }

    /**
     * A tag of zero or below returns the input list object itself. Otherwise this builds a new
     * list of exact tag matches in their original order. For example, tags [1, 2, 1] filtered by 1
     * keep the first and third songs.
     */
    public ArrayList<Song> filterByTag(ArrayList<Song> songs, int tag) {
        if (tag <= 0) {
            return songs;
        }

        ArrayList<Song> list = new ArrayList<>();
        for (Song song : songs) {
            if (song.tag == tag) {
                list.add(song);
            }
        }
        return list;
    }
    /**
     * The query is expected to be lowercase already, as onSearch makes it. Titles are lowercased
     * before matching, but phonetic readings are compared as stored. For example, query "ab"
     * matches the title "ABC". An empty query returns the input list itself.
     */
    public ArrayList<Song> filterBySearch(ArrayList<Song> songs, String query) {
        if (CommonUtils.isEmpty(query)) {
            return songs;
        }

        ArrayList<Song> list = new ArrayList<>();
        for (Song song : songs) {
            if (song.title.toLowerCase().contains(query) || song.phonetic.contains(query)) {
                list.add(song);
            }
        }
        return list;
    }

    /**
     * Favorites are resolved in stored order, and ids missing from master data are skipped.
     * showSongs then sorts them by phonetic reading, so the view is not newest first.
     */
    private void showFavoriteSongs() {
        this.showSearchBox();
        ArrayList<Song> songs = new ArrayList<>();
        for (int songId : this.favoriteIds) {
            Song song = SongMasterData.getInstance().findSong(songId);
            if (song != null) {
                songs.add(song);
            }
        }
        this.showSongs(songs);

        // This checks the unfiltered count, so the hint appears only when no favorite resolves,
        // not when a search matches nothing.
        if (songs.size() == 0) {
            this.emptyListText.setText(R.string.karaoke_select_favorite_song_hint);
            this.emptyListText.setVisibility(View.VISIBLE);
        }
    }

    private void showHistorySongs() {
        this.showSearchBox();
        ArrayList<Song> songs = new ArrayList<>();
        for (int songId : this.historyIds) {
            Song song = SongMasterData.getInstance().findSong(songId);
            if (song != null) {
                songs.add(song);
            }
        }

        // Passing false keeps history in its stored newest-first order instead of phonetic order.
        this.displaySongs(songs, false);

        if (songs.size() == 0) {
            this.emptyListText.setText(R.string.karaoke_select_history_empty);
            this.emptyListText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBelowMinHeight() {
        // The tab button row is hidden while the root layout is below its minimum height and
        // restored by onAboveMinHeight.
        buttonsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAboveMinHeight() {
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty list removes the key, so loadIdList returns an empty list afterwards.
     */
    private void saveIdList(String key, ArrayList<Integer> list) {
        if (list == null || list.size() == 0) {
            this.preferences.edit().remove(key).apply();
            return;
        }

        // Arrays.toString gives "[3, 7, 12]", and the regex strips the brackets and spaces,
        // leaving "3,7,12".
        String setting = Arrays.toString(list.toArray()).replaceAll("\\[|\\]| ", "");
        this.preferences.edit().putString(key, setting).apply();
    }

    /**
     * A missing key yields an empty list. Each comma-separated piece is parsed on its own, and bad
     * pieces are skipped after printing a stack trace, so "3,x,7" loads as [3, 7].
     */
    private ArrayList<Integer> loadIdList(String key) {
        ArrayList<Integer> idList = new ArrayList<>();

        String list = this.preferences.getString(key, null);
        if (list == null) {
            return idList;
        }

        String[] values = list.split(",");
        for (String value : values) {
            try {
                idList.add(Integer.valueOf(value));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return idList;
    }

    /**
     * This does nothing before the view exists or when the layout has no progress view. Otherwise
     * the visibility change is posted to the view's message queue rather than applied immediately.
     */
    public void setProgressVisibility(final int visibility) {
        View rootView = this.getView();
        if (rootView == null) {
            return;
        }
        final View loading = rootView.findViewById(R.id.Progress_Center);
        if (loading == null) {
            return;
        }
        loading.post(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(visibility);
            }
        });
    }

    /**
     * Always shows the kana grid scrolled to the top. Both the update check and the data download
     * end here.
     */
    private void refreshHiraganaGrid(boolean hideArtistList) {
        this.showHiraganaGrid(true);
    }

    /**
     * While an artist's songs are shown, back returns to the artist list as it was last filled. It
     * then switches the mode to HiraganaKeyboard, so a second back reaches the grid, which keeps
     * its scroll position.
     */
    private void resetSelection() {
        this.selectedArtist = null;
        this.selectedSongId = 0;
        this.setSelectButtonEnabled(false);
        this.searchQuery = null;

        if (selectMode == SelectMode.ArtistList) {
            hiraganaGrid.setVisibility(View.GONE);
            artistList.setVisibility(View.VISIBLE);
            songList.setVisibility(View.GONE);

            selectMode = SelectMode.HiraganaKeyboard;
            this.showSearchBox();
        } else {
            this.showHiraganaGrid(false);
        }
    }

    private void selectHiragana(int position) {
        String text = ((String) keyboardAdapter.getItem(position));
        // Blank keyboard cells hold an empty string and are ignored.
        if ("".equals(text)) {
            // blank space
            return;
        }

        // Kana that are not among the master data's index headers are ignored too.
        if (!SongMasterData.getInstance().indexHeaders.contains(text)) {
            return;
        }

        this.searchQuery = null;
        this.selectMode = SelectMode.HiraganaKeyboard;
        this.backButton.setVisibility(View.VISIBLE);
        // The box is cleared while the watcher is suspended. Otherwise onSearch would run with an
        // empty query and switch the view on its own.
        this.resetSearch();

        this.scrollToKana(text);
    }

    private void toggleFavorite(int position) {
        // The range check also rejects the -1 that getAdapterPosition can return.
        if (position < 0 || position >= songAdapter.getItemCount()) {
            return;
        }
        Song song = songAdapter.getSong(position);
        this.toggleFavoriteId(song.songId);
        songAdapter.setFavoriteIds(this.favoriteIds);
        songAdapter.notifyDataSetChanged();
        this.updateFavoriteSelection(position);
    }

    /**
     * The parameter is an Integer, so remove treats it as a value rather than an index. A new
     * favorite goes to the front, and the list is trimmed to ten, dropping the oldest. The list is
     * saved after every toggle.
     */
    private void toggleFavoriteId(Integer id) {
        if (favoriteIds.contains(id)) {
            favoriteIds.remove(id);
        } else {
            favoriteIds.add(0, id);
            this.trimList(favoriteIds, MAX_FAVORITE_SONGS);
        }

        this.saveIdList(KEY_FAVORITE_SONG_IDS, favoriteIds);
    }

    /**
     * Removing the id first keeps each id only once. For example, [5, 9, 2] plus 9 becomes [9, 5,
     * 2]. The list is capped at twenty and saved every time.
     */
    private void addToHistory(Integer id) {
        historyIds.remove(id);
        historyIds.add(0, id);
        this.trimList(historyIds, MAX_HISTORY_SONGS);
        this.saveIdList(KEY_HISTORY_SONG_IDS, historyIds);
    }
    /**
     * Removes from the end down to index size. For example, a list of 12 with a cap of 10 loses
     * indexes 11 and 10.
     */
    private void trimList(ArrayList<Integer> list, int size) {
        if (list.size() <= size) {
            return;
        }
        for (int i = list.size() - 1; i >= size; i--) {
            list.remove(i);
        }
    }
    /**
     * The level flips between 0 and 3: any stored value of zero or less becomes 3, and any
     * positive value becomes 0. The new level goes to the room session and to preferences, and the
     * icons are redrawn from the stored value.
     */
    private void toggleEcho() {
        int level = this.preferences.getInt("KEY_ECHO_LEVEL", 0);
        level = (level <= 0) ? 3 : 0;
        RoomSession.getInstance().echoLevel = level;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("KEY_ECHO_LEVEL", level);
        editor.apply();

        this.updateEchoImages();
    }
    /**
     * The query is lowercased once here, because the filters compare against lowercased titles and
     * names. Typing on the grid switches to a filtered artist list, and emptying the box there
     * brings the grid back.
     */
    private void onSearch(String query) {
        Logger.log(tag, "onSearch " + query);
        this.searchQuery = query.toLowerCase();

        if (hiraganaGrid.getVisibility() == View.VISIBLE) {
            hiraganaGrid.setVisibility(View.GONE);
            artistList.setVisibility(View.VISIBLE);
            this.applySearchToArtists();
        } else if (artistList.getVisibility() == View.VISIBLE) {
            if (CommonUtils.isEmpty(this.searchQuery)) {
                this.showHiraganaGrid(true);
            } else {
                this.applySearchToArtists();
            }
        } else if (songList.getVisibility() == View.VISIBLE) {
            // Favorite and History search their own lists. On the song tab an empty query brings
            // back the tag-1 list, and any text searches every song, not only the tagged ones.
            if (currentTab == Tab.Favorite) {
                this.showFavoriteSongs();
            } else if (currentTab == Tab.History) {
                this.showHistorySongs();
            } else if (CommonUtils.isEmpty(this.searchQuery)) {
                this.showSongList();
            } else {
                this.showAllSongs();
            }
        }
    }

    /**
     * The artist adapter's getSong returns the Artist at that row. Clearing the query keeps
     * showSongs from filtering that artist's songs, and ArtistList mode makes back return to the
     * artist list.
     */
    private void selectArtist(int position) {
        if (position < 0 || position >= artistAdapter.getItemCount()) {
            return;
        }

        this.selectedArtist = artistAdapter.getSong(position);
        this.selectedSongId = 0;
        this.searchQuery = null;

        this.backButton.setVisibility(View.VISIBLE);
        this.selectMode = SelectMode.ArtistList;
        this.showArtistSongs(selectedArtist);
    }

    /**
     * Highlights the row and records its song id. The select button is enabled only when that id
     * is positive.
     */
    private void updateFavoriteSelection(int position) {
        if (position < 0 || position >= songAdapter.getItemCount()) {
            return;
        }
        songAdapter.setSelectedPosition(position);
        songAdapter.notifyDataSetChanged();

        Song song = songAdapter.getSong(position);
        this.selectedSongId = song.songId;
        this.setSelectButtonEnabled(this.selectedSongId > 0);
    }
    /**
     * The list is rebuilt from all artists, then scrolled so the header row for the kana sits at
     * the top with no offset.
     */
    private void scrollToKana(String kana) {
        this.showArtists(SongMasterData.getInstance().artists, true);

        LinearLayoutManager layoutManager = ((LinearLayoutManager) artistList.getLayoutManager());
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(artistAdapter.findHeaderPosition(kana), 0);
        }
    }

    /**
     * Names are lowercased before matching, but phonetic readings are compared as stored. An empty
     * query uses the master artist list itself, which showArtists then sorts in place.
     */
    private void applySearchToArtists() {
        ArrayList<Artist> artists = new ArrayList<>();
        ArrayList<Artist> originals = SongMasterData.getInstance().artists;
        if (CommonUtils.isNotEmpty(this.searchQuery)) {
            for (Artist artist : originals) {
                if (artist.artistName.toLowerCase().contains(this.searchQuery) ||
                    artist.artistPhonetic.contains(this.searchQuery)) {
                    artists.add(artist);
                }
            }
        } else {
            artists = originals;
        }

        this.showArtists(artists, false);
        artistList.scrollToPosition(0);
    }

    /**
     * The given list is sorted in place by phonetic reading with a Japanese collator. Only the
     * song list is hidden; the grid and artist list visibility are set directly. removeSearch is
     * passed through to the adapter unchanged.
     */
    private void showArtists(ArrayList<Artist> artists, boolean removeSearch) {
        this.artists = artists;
        newStickerText.setVisibility(View.GONE);
        hiraganaGrid.setVisibility(View.GONE);
        artistList.setVisibility(View.VISIBLE);
        songList.setVisibility(View.GONE);

        Collator collator = Collator.getInstance(Locale.JAPANESE);
        Collections.sort(artists, new Comparator<Artist>() {
            @Override
            public int compare(Artist a1, Artist a2) {
                return collator.compare(a1.artistPhonetic, a2.artistPhonetic);
            }
        });

        artistAdapter.setSongs(this.artists, removeSearch);
        songAdapter.setFavoriteIds(this.favoriteIds);
        artistAdapter.notifyDataSetChanged();
    }

    /**
     * The level is read from preferences, so level 3 shows three full icons and level 0 shows
     * three half icons.
     */
    private void updateEchoImages() {
        int echoLevel = this.preferences.getInt("KEY_ECHO_LEVEL", 0);

        for (int i = 0; i < echoImages.length; i++) {
            if (i < echoLevel) {
                echoImages[i].setImageResource(R.mipmap.ic_karaoke_echo_full);
            } else {
                echoImages[i].setImageResource(R.mipmap.ic_karaoke_echo_half);
            }
        }
    }

    /**
     * A disabled button is drawn at half opacity as well as being disabled.
     */
    private void setSelectButtonEnabled(boolean enabled) {
        if (enabled) {
            selectButton.setAlpha(1.0f);
        } else {
            selectButton.setAlpha(0.5f);
        }
        selectButton.setEnabled(enabled);
    }

    /**
     * setText notifies the TextWatcher synchronously, so the flag is already off when the clearing
     * reaches it. The flag is turned back on through the inherited handler after 100 milliseconds.
     */
    private void resetSearch() {
        this.searchEnabled = false;
        searchBox.setText("");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEnabled = true;
            }
        }, 100);
    }

    /**
     * A non-null apiRequest means a call is in flight, so a second call returns early. The stored
     * update time is sent as "time" when present. A true "is_new" in the response data starts the
     * download; otherwise the grid is shown.
     */
    private void requestSongUpdateCheck() {
        if (this.apiRequest != null) {
            return;
        }
        this.setProgressVisibility(View.VISIBLE);

        this.apiRequest = application.getApiClient().newApiCall(handler, "check_song_update");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject result) {
                if (!isAdded()) {
                    return;
                }
                // The slot is cleared before requestSongData is called, because that method
                // returns at once while the slot is taken.
                apiRequest = null;
                SongSelectDialog.this.setProgressVisibility(View.GONE);

                JSONObject data = result.optJSONObject("data");

                if (data != null && data.optBoolean("is_new")) {
                    // request new song data
                    requestSongData();
                } else {
                    refreshHiraganaGrid(false);
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                // A failure response takes the same path as a connection error: clear the slot,
                // hide the progress view, show the message.
                onError();
            }

            @Override
            public void onError() {
                if (!isAdded()) {
                    return;
                }
                apiRequest = null;
                SongSelectDialog.this.setProgressVisibility(View.GONE);
                showConnectionError();
            }

            @Override
            public void onCancel() {
                apiRequest = null;
            }
        });

        // Before any download has stamped a time, the request is sent without "time".
        String currentTime = SongMasterData.getInstance().updatedAt;
        if (CommonUtils.isNotEmpty(currentTime)) {
            this.apiRequest.putString("time", currentTime);
        }
        this.apiRequest.execute(false);
    }

    /**
     * Closing the error message also closes this dialog, but only while the fragment is still
     * attached.
     */
    private void showConnectionError() {
        showOkMessage(getString(R.string.connection_error_unknown)).setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAdded()) {
                    closeDialog();
                }
            }
        });
    }

    /**
     * Replaces artists, songs and tags in master data from the response. It then stamps the update
     * time, which the next check sends back to the server.
     */
    private void requestSongData() {
        if (this.apiRequest != null) {
            return;
        }
        this.setProgressVisibility(View.VISIBLE);

        this.apiRequest = application.getApiClient().newApiCall(handler, "song_data");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject result) {
                apiRequest = null;
                SongSelectDialog.this.setProgressVisibility(View.GONE);
                JSONObject data = result.optJSONObject("data");

                SongMasterData.getInstance().setArtists(data.optJSONArray("artist_list"));
                SongMasterData.getInstance().setSongs(data.optJSONArray("song_list"));
                SongMasterData.getInstance().setTags(data.optJSONArray("tag_data"));

                // The stamp uses local wall-clock time in a year-month-day hours:minutes:seconds
                // form.
                String now = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
                SongMasterData.getInstance().setUpdatedAt(now);

                // Master data is stored even when the fragment is detached; only the view refresh
                // is skipped.
                if (isAdded()) {
                    refreshHiraganaGrid(true);
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                onError();
            }

            @Override
            public void onError() {
                apiRequest = null;
                SongSelectDialog.this.setProgressVisibility(View.GONE);
                if (!isAdded()) {
                    return;
                }
                showConnectionError();
            }

            @Override
            public void onCancel() {
                apiRequest = null;
            }
        });
        this.apiRequest.execute(false);
    }

    /**
     * Without a listener, a confirmed song is not reported but is still added to history.
     */
    public void setListener(SongSelectListener listener) {
        this.listener = listener;
    }
}
