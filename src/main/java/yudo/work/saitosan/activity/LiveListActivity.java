/*
 * Lists live rooms and filters them on the device. onResume picks the body: the first time it
 * applies Normal mode, and later it reloads. Normal mode first fetches the user's friend, watched
 * and blocked ids over the API. It then starts a socket session and emits a "list" request. The
 * reply fills rooms, the adapter's special slots and roomCapacity, and updateBodyFragment hands
 * getFilteredRooms to the fragment. The loading flag and activeRequest keep one socket fetch and
 * one API call in flight at a time. Filter choices persist in SharedPreferences and are restored
 * in onCreate.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.log2.Logger;
import app.log.SafeJsonObject;

import io.socket.client.Ack;

import app.live.SessionMaker;
import app.live.SocketManager;
import lib.app.main.dialog.GuideDialog;
import app.dialog.LiveListFilterDialog;
import app.fragment.live.LiveListBaseFragment;
import app.fragment.live.LiveListFilterFragment;
import app.fragment.live.LiveListFragment;
import app.ad.listener.CompleteListener;
import app.model.Live;
import app.model.LiveFilter;
import app.model.Notice;
import app.model.UserProfile;
import app.net.JsonClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class
LiveListActivity
    extends BaseActivity
    implements LiveListFilterDialog.FilterListener
{
    /**
     * The fragment now in Fragment_Body. It is null until applyListMode first runs, and onResume
     * uses that to tell a first resume from later ones.
     */
    public LiveListBaseFragment             bodyFragment;
    /**
     * All rooms from the last socket reply, unfiltered; getFilteredRooms derives the shown list
     * from it.
     */
    public ArrayList<Live>                  rooms;
    /**
     * True while a session start or list emit is pending; fetchUserList and emitListRequest return
     * early while it is set.
     */
    public boolean                          loading;
    public LiveFilter                       filter;
    public TextView                         filterInfoText;
    public ImageButton                      randomButton, genreSearchButton;
    /**
     * Room capacity from the last list reply, 0 when absent; it is passed to the body fragment
     * with the filtered list.
     */
    public int                              roomCapacity;

    /**
     * Normal shows the room list and starts a load; Search shows the filter fragment without
     * loading.
     */
    public enum ListMode { Normal, Search }


    public static Intent
    createIntent(Activity owner) {
        if (null == owner)
            return null;
        return new Intent(owner, LiveListActivity.class);
    }

    @Override
    public void
    setProgressVisibility(int new_vis) {
        // The change is posted to the handler only when it differs from the current visibility. A
        // layout without the centre progress view makes this a no-op.
        final View  progress = findViewById(R.id.Progress_Center);
        if (null == progress)
            return;
        if (progress.getVisibility() != new_vis) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(new_vis);
                }
            });
        }
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_live_list);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.ac_title));
        header.showProfileButton(View.INVISIBLE);

        rooms = new ArrayList<>();
        filter = new LiveFilter();
        // Restored defaults when nothing was saved are 0 for gender, age and user filter,
        // NinkiUser for rank and All for live mode. The keys match saveFilterPrefs.
        filter.gender = prefs.getInt("KEY_FILTER_SEX", 0);
        filter.age = prefs.getInt("KEY_FILTER_AGE", 0);
        filter.userFilter = Live.UserFilter.fromIndex(prefs.getInt("KEY_FILTER_USER", 0));
        filter.rankFilter = Live.UserRank.fromIndex(prefs.getInt("KEY_FILTER_STATUS", Live.UserRank.NinkiUser.ordinal()));
        filter.modeFilter = Live.LiveMode.fromIndex(prefs.getInt("KEY_FILTER_LIVE_MODE", Live.LiveMode.All.ordinal()));

        randomButton = findViewById(R.id.Button_Random);
        // Switching to Normal replaces the body fragment and starts the relative-users load.
        // reloadUserList then also starts the socket fetch at once, and the loading flag makes any
        // overlapping call return early.
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchListMode(LiveListActivity.this, ListMode.Normal);
                refreshFilterInfo(LiveListActivity.this);
                reloadUserList(LiveListActivity.this);
            }
        });
        genreSearchButton = findViewById(R.id.Button_GenreSearch);
        // Search mode only swaps in the filter fragment; it starts no fetch.
        genreSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchListMode(LiveListActivity.this, ListMode.Search);
            }
        });
        filterInfoText = findViewById(R.id.Text_Filter);

        updateFilterInfo();

        // The one-time guide is posted 200 ms after onCreate rather than shown inline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runInitialNotice(LiveListActivity.this);
            }
        }, 200L);
    }


    public static void
    runInitialNotice(LiveListActivity that) {

        that.showInitialNoticeOnce();
    }


    public static void
    refreshFilterInfo(LiveListActivity that) {

        that.updateFilterInfo();
    }

    @Override
    public void
    onResume() {
        super.onResume();

        // The first resume builds the Normal fragment, which starts its own load. Later resumes
        // keep the fragment and reload relatives and rooms.
        if (null == bodyFragment) {
            applyListMode(ListMode.Normal);
        } else {
            loadRelativeAndRooms();
        }
    }


    /**
     * Shows the spinner and refreshes the friend, watch and block ids. Only when that completes
     * does it fetch rooms, so filtering sees the fresh sets.
     */
    public final void
    loadRelativeAndRooms() {
        setProgressVisibility(View.VISIBLE);

        fetchRelativeUsers(new CompleteListener() {
            @Override
            public void
            onComplete() {

                reloadUserList(LiveListActivity.this);
            }
        });
    }


    public static void
    reloadUserList(LiveListActivity that) {
        that.fetchUserList();
    }


    /**
     * Drops any existing socket and starts a new session. On success the rooms are requested over
     * the socket. On failure the spinner hides and an error dialog closes the screen when
     * dismissed. Both callbacks clear loading first, then stop if the activity is finishing.
     */
    public final void
    fetchUserList() {
        if (loading)
            return;

        SocketManager.releaseInstance();

        loading = true;

        SessionMaker    sess_maker = new SessionMaker(app.getApiClient(), handler);
        sess_maker.startLive(app.getAppId(), new SessionMaker.SessionCallback() {
            @Override
            public void onFailure() {
                loading = false;
                if (isFinishing())
                    return;

                setProgressVisibility(View.GONE);
                onFetchFailed(LiveListActivity.this);
            }

            @Override
            public void onSuccess() {
                loading = false;
                if (isFinishing())
                    return;

                onFetchSuccess(LiveListActivity.this);
            }
        });
    }


    public static void
    onFetchSuccess(LiveListActivity that) {

        that.loadRoomsViaSocket();
    }


    public static void
    onFetchFailed(LiveListActivity that) {

        that.showNetworkErrorDialog2();
    }


    /**
     * The screen closes once the OK dialog is dismissed, unless it is already finishing.
     */
    public final void
    showNetworkErrorDialog2() {
        showOkDialog(getString (R.string.network_error_common_message))
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!isFinishing())
                            finish();
                    }
                });
    }


    /**
     * Without a connected socket it falls back to fetchUserList, which starts a session and comes
     * back here on success. Otherwise it emits "list" with an empty JSON object. The ack callback
     * may run off the main thread, so parsing and view updates go through runOnUiThread.
     */
    public final void
    emitListRequest() {
        if (loading)
            return;
        if (!SocketManager.isConnected()) {
            fetchUserList();
            return;
        }

        loading = true;

        Logger.log(tag, "emit list");
        SocketManager.getInstance().getSocket().emit("list", "{}", new Ack() {
            @Override
            public void call(Object... args) {
                // loading is cleared as soon as any ack arrives, before the reply is applied on
                // the UI thread.
                loading = false;

                Logger.log(tag, "emit list response: " + args[0].toString());

                final String    body = args[0].toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisibility(View.GONE);

                        JSONObject outer = SafeJsonObject.fromString(body);
                        // The list is cleared and rebuilt on every reply. Rooms without a positive
                        // liveId are skipped, so an empty or missing rooms array leaves it empty.
                        getRooms(LiveListActivity.this).clear();

                        JSONArray   json_rooms = outer.optJSONArray("rooms");
                        if (null != json_rooms && 0 < json_rooms.length()) {
                            for (int i = 0; i < json_rooms.length(); ++i) {
                                Live    room_item = Live.parse(json_rooms.optJSONObject(i));
                                if (0 < room_item.liveId)
                                    getRooms(LiveListActivity.this).add (room_item);
                            }
                        }

                        // The special slots, free or on air, head the list whatever the filter.
                        bodyFragment.adapter.specialItems.clear();
                        JSONArray   json_special = outer.optJSONArray("special");
                        for (int i = 0; null != json_special && i < json_special.length(); ++i) {
                            Notice  slot = new Notice();
                            slot.readFrom(json_special.optJSONObject(i));
                            bodyFragment.adapter.specialItems.add(slot);
                        }

                        // A missing room_capacity becomes 0, and the list is then pushed to the
                        // fragment filtered.
                        setRoomCapacity(LiveListActivity.this, outer.optInt("room_capacity", 0));
                        refreshRoomList(LiveListActivity.this);
                    }
                });
            }
        });
    }

    public static int
    setRoomCapacity(LiveListActivity that, int room_capacity) {

        that.roomCapacity = room_capacity;
        return room_capacity;
    }


    public static ArrayList<Live>
    getRooms(LiveListActivity that) {

        return that.rooms;
    }


    /**
     * Asks get_relative_users for the friend, block and watch columns and loads each array into
     * the login user's id sets. If a request is already held in activeRequest, it returns at once
     * without calling the listener. A failure or error still calls the listener; a cancel does
     * not.
     */
    public final void
    fetchRelativeUsers(final CompleteListener listener) {
        if (null != activeRequest)
            return;

        activeRequest = app.getApiClient().newApiCall(handler, "get_relative_users");
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                activeRequest = null;
                if (isFinishing())
                    return;

                // The "friend" array fills the friend set and "watch" fills the watched set.
                // getFilteredRooms reads those same sets for is_friend and is_watching.
                JSONArray   arr = json.optJSONArray("friend");
                app.getLoginUser().loadFriendIds(arr);
                arr = json.optJSONArray("watch");
                app.getLoginUser().loadWatchedIds(arr);
                // The block array fills the blocked set, which getFilteredRooms does not read.
                arr = json.optJSONArray("block");
                app.getLoginUser().loadBlockedIds(arr);

                listener.onComplete();
            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onError() {
                activeRequest = null;

                // フレンドユーザ一覧がなくても処理続行して良い
                listener.onComplete();
            }

            @Override
            public void onCancel() {
                activeRequest = null;
            }
        });
        activeRequest.putString("column", "friend,block,watch");
        activeRequest.execute(false);
    }

    @Override
    public void
    finish() {
        SocketManager.releaseInstance();

        super.finish();
    }

    public final void
    loadRoomsViaSocket() {

        emitListRequest();
    }

    public void
    showFilterDialog() {
        LiveListFilterDialog dialog = LiveListFilterDialog.newInstance(filter);
        dialog.setListener (this);
        dialog.showDialog(getSupportFragmentManager(), null);
    }


    /**
     * Copies the five fields into the existing filter rather than keeping new_filter. It then
     * saves them, rewrites the info text and re-filters the current rooms without a new fetch.
     */
    @Override
    public void
    onFilterChanged(LiveFilter new_filter) {
        filter.gender = new_filter.gender;
        filter.age = new_filter.age;
        filter.userFilter = new_filter.userFilter;
        filter.rankFilter = new_filter.rankFilter;
        filter.modeFilter = new_filter.modeFilter;

        saveFilterPrefs();
        updateFilterInfo();
        updateBodyFragment();
    }

    public final void
    saveFilterPrefs() {
        SharedPreferences.Editor    editor = prefs.edit();
        editor.putInt ("KEY_FILTER_SEX", filter.gender);
        editor.putInt ("KEY_FILTER_AGE", filter.age);
        // Enum filters are saved by ordinal and read back with fromIndex in onCreate, so
        // reordering those enums changes what saved values mean.
        editor.putInt ("KEY_FILTER_USER", filter.userFilter.ordinal());
        editor.putInt ("KEY_FILTER_STATUS", filter.rankFilter.ordinal());
        editor.putInt ("KEY_FILTER_LIVE_MODE", filter.modeFilter.ordinal());
        editor.apply();
    }

    public static void
    refreshRoomList(LiveListActivity that) {

        that.updateBodyFragment();
    }


    public static void
    switchListMode(LiveListActivity that, ListMode new_mode) {

        that.applyListMode (new_mode);
    }

    public static boolean
    setLoading(LiveListActivity that, boolean flag) {

        that.loading = flag;
        return flag;
    }

    /**
     * Marks the matching button as selected and replaces Fragment_Body with a new fragment on each
     * call. Normal mode also starts a load, and updateBodyFragment then hands the new fragment the
     * current filtered rooms.
     */
    public final void
    applyListMode(ListMode new_mode) {
        randomButton.setSelected ((new_mode == ListMode.Normal));
        genreSearchButton.setSelected ((new_mode == ListMode.Search));

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (new_mode == ListMode.Normal) {
            bodyFragment = new LiveListFragment();
            loadRelativeAndRooms();
        } else {
            bodyFragment = new LiveListFilterFragment();
        }
        trans.replace(R.id.Fragment_Body, bodyFragment);
        trans.commit();

        updateBodyFragment();
    }


    /**
     * Globals.liveListGuideShown is process-wide, so the guide shows at most once per process,
     * whichever activity gets there first.
     */
    public final void
    showInitialNoticeOnce() {
        if (isFinishing())
            return;
        if (!Globals.liveListGuideShown) {
            Globals.liveListGuideShown = true;
            GuideDialog dialog = GuideDialog.getInstance();
            dialog.show(getSupportFragmentManager());
        }
    }

    /**
     * Formats the filter's description into the status string resource and makes the info text
     * visible.
     */
    public final void
    updateFilterInfo() {
        String      filter_desc = filter.describe(getResources());
        String      status = String.format (getString(R.string.live_list_filter_info_status), filter_desc);

        filterInfoText.setText(status);
        filterInfoText.setVisibility(View.VISIBLE);
    }

    public final void
    updateBodyFragment() {
        // Does nothing before the first applyListMode; otherwise it sends the filtered rooms and
        // roomCapacity together.
        if (null != bodyFragment)
            bodyFragment.setLiveList(getFilteredRooms(), roomCapacity);
    }


    /**
     * Gender and age filter only when above 0, and then must match the owner exactly: age 30 drops
     * an owner aged 31. FriendAndWatch keeps a room if either set has the user. isWatched is given
     * the id as a string, isFriendId the raw id.
     */
    public final ArrayList<Live>
    getFilteredRooms() {
        ArrayList<Live> filtered = new ArrayList<>();
        if (null == rooms)
            return filtered;

        UserProfile login_user = app.getLoginUser();
        for (Live room : rooms) {
            if (filter.gender > 0 && filter.gender != room.owner.gender)
                continue;
            if (filter.age > 0 && filter.age != room.owner.age)
                continue;
            boolean is_friend = login_user.isFriendId(room.userId);
            boolean is_watching = login_user.isWatched(String.valueOf(room.userId));
            if (filter.userFilter == Live.UserFilter.Friend && !is_friend)
                continue;
            if (filter.userFilter == Live.UserFilter.Watch && !is_watching)
                continue;
            if (filter.userFilter == Live.UserFilter.FriendAndWatch && (!is_friend && !is_watching))
                continue;
            // Rank and mode checks are skipped only for All; other values defer to the room's own
            // isRankAllowed and isModeAllowed.
            if (filter.rankFilter != Live.UserRank.All && !room.isRankAllowed(filter.rankFilter))
                continue;
            if (filter.modeFilter != Live.LiveMode.All && !room.isModeAllowed(filter.modeFilter))
                continue;
            filtered.add(room);
        }
        return filtered;
    }

}
