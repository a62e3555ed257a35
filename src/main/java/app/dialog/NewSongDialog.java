/*
 * Dialog that lists new songs after first bringing the shared SongMasterData cache up to date.
 * onActivityCreated starts checkSongUpdate, which sends the cache's updatedAt time to the server.
 * If the server reports newer data, loadSongData downloads artists, songs and tags into the cache
 * and stamps the current time. Both paths end in showSongList, which shows the songs tagged 1.
 * apiRequest lets only one of the two calls run at a time, and a failed call shows an error
 * message whose dismissal closes this dialog.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.karaoke.model.Song;
import app.karaoke.model.SongMasterData;
import app.log.CommonUtils;
import app.net.JsonClient;
import app.ui.list.SongListAdapter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class NewSongDialog extends BaseDialog {
    public RecyclerView songList;
    public SongListAdapter adapter;

    public NewSongDialog() {
        new ArrayList<>();
    }

    public static NewSongDialog newInstance() {
        NewSongDialog frag = new NewSongDialog();
        return frag;
    }

    /**
     * Returns at once if a request is already running. On a first run, with no updatedAt stored,
     * the request is sent without a "time" parameter.
     */
    public final void checkSongUpdate() {
        if (apiRequest != null) return;

        setProgressVisibility(View.VISIBLE);

        apiRequest = application.getApiClient().newApiCall(handler, "check_song_update");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                apiRequest = null;
            }

            @Override
            public void onError() {
                // Returns without touching views once the fragment is no longer added.
                if (! isAdded()) return;
                apiRequest = null;
                setProgressVisibility(View.GONE);
                showConnectionError();
            }

            @Override
            public void onFailure(JSONObject data) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (! isAdded()) return;

                apiRequest = null;
                setProgressVisibility(View.GONE);
                data = data.optJSONObject("data");
                // A missing "data" object and an is_new of false are both treated as no update,
                // and the list is shown from the cached songs.
                if (data != null && data.optBoolean("is_new")) {
                    loadSongData();
                } else {
                    showList(false);
                }
            }
        });
        String updatedAt = SongMasterData.getInstance().updatedAt;
        if (CommonUtils.isNotEmpty(updatedAt)) {
            apiRequest.putString("time", updatedAt);
        }
        apiRequest.execute(false);
    }

    /**
     * Dismissing the error message also closes this dialog if it is still added.
     */
    public final void showConnectionError() {
        showOkMessage(getString(R.string.connection_error_unknown))
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (isAdded()) {
                            closeDialog();
                        }
                    }
                });
    }

    public final void loadSongData() {
        if (apiRequest != null) return;

        setProgressVisibility(View.VISIBLE);

        apiRequest = application.getApiClient().newApiCall(handler, "song_data");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                apiRequest = null;
            }

            @Override
            public void onError() {
                if (! isAdded()) return;
                apiRequest = null;
                setProgressVisibility(View.GONE);
                showConnectionError();
            }

            @Override
            public void onFailure(JSONObject data) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject data) {
                // Unlike the other callbacks, this one updates the cache even if the dialog has
                // gone away, and only showList waits on isAdded.
                apiRequest = null;
                setProgressVisibility(View.GONE);

                data = data.optJSONObject("data");
                SongMasterData.getInstance().setArtists(data.optJSONArray("artist_list"));
                SongMasterData.getInstance().setSongs(data.optJSONArray("song_list"));
                SongMasterData.getInstance().setTags(data.optJSONArray("tag_data"));

                // Local device time in yyyy-MM-dd HH:mm:ss form, so five past two in the afternoon
                // ends in "14:05:00". The next checkSongUpdate sends this value as "time".
                String updatedAt = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
                SongMasterData.getInstance().setUpdatedAt(updatedAt);

                if (isAdded()) {
                    showList(true);
                }
            }
        });
        apiRequest.execute(false);
    }

    /**
     * A kind of 0 or less returns the same list object unfiltered. Otherwise a new list keeps the
     * songs whose tag equals kind, so tags [1,2,1] with kind 1 keep the first and third songs.
     */
    public final ArrayList<Song> filterByType(ArrayList<Song> songs, int kind) {
        if (kind <= 0) return songs;

        ArrayList<Song> result = new ArrayList<>();
        for (Song s : songs) {
            if (s.tag == kind) {
                result.add(s);
            }
        }
        return result;
    }

    public final void showList(boolean newItems) {
        showSongList();
    }

    /**
     * The change is posted to the progress view, so it runs on the UI thread whatever thread calls
     * this. With no view, or no progress view in the layout, it does nothing.
     */
    public final void setProgressVisibility(final int visibility) {
        View view = getView();
        if (view == null) return;

        final View progressView = view.findViewById(R.id.Progress_Center);
        if (progressView != null) {
            progressView.post(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Depends on onCreateView having set songList and adapter. Passing kind 1 keeps only the songs
     * tagged 1.
     */
    public final void showSongList() {
        songList.setVisibility(View.VISIBLE);
        ArrayList<Song> list = filterByType(SongMasterData.getInstance().songs, 1);
        adapter.setSongs(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the soft keyboard hidden when the dialog opens. The update check starts here,
        // after onCreateView has built the list and its adapter.
        Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        checkSongUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is connected to its adapter here and filled later by showSongList.
        View root = inflater.inflate(R.layout.dialog_karaoke_new_song, container, false);

        adapter = new SongListAdapter(getActivity());
        songList = root.findViewById(R.id.List_View_Song);
        songList.setLayoutManager(new LinearLayoutManager(getContext()));
        songList.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
