/*
 * Runs one karaoke room screen. It builds the room layout, wires the child fragments and panel
 * views to itself as their listener, and keeps the shared RoomSession singleton in step with
 * socket events. Each incoming socket event is parsed in its listener and then passed through
 * runOnUi to a method that updates the session and the views. A song this user picks goes through
 * a room_select_song emit, song detail loading, a host session while singing, and a
 * room_finish_song emit; while someone else sings, a viewer fragment is swapped in. Leaving, a
 * room finish, a kick and a qualifying disconnect each lead to showKaraokeResult, whose dialog
 * finishes the activity when it is dismissed.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.util.AnalyticsHelper;
import app.dialog.BuyItemByChipDialog;
import app.dialog.BuyItemDialog;
import app.dialog.ChipResultDialog3;
import app.dialog.CloudAlertDialog;
import app.dialog.InputTextDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialog2;
import app.dialog.RankingDialog;
import app.dialog.SongSelectDialog;
import app.state.DownloadManager;
import app.fragment.live.ChipFragment;
import app.fragment.live.KaraokeHostFragment;
import app.fragment.live.KaraokeViewerFragment;
import app.fragment.live.SocketFragment;
import app.model2.BitmapItem;
import app.model2.CancelHandle;
import app.model2.ItemBase;
import app.model2.ItemInfo;
import app.model2.ShopItem;
import app.ad.listener.CompleteListener;
import app.model.RoomType;
import app.karaoke.model.Artist;
import app.karaoke.model.Genre;
import app.karaoke.model.Room;
import app.karaoke.model.Song;
import app.karaoke.model.SongMasterData;
import app.model.user.ChipNotice;
import app.model.user.CommentNotice;
import app.model.user.TextNotice;
import app.model.user.User;
import app.sound.SoundPlayer;
import app.karaoke.live.RoomSession;
import app.karaoke.live.SangCountStore;
import app.karaoke.live.SocketHolder;
import app.karaoke.live.VoiceSoundMixer;
import app.net.JsonClient.JsonCallback;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.KaraokeHeaderFragment;
import yudo.work.saitosan.view.ChipListView;
import yudo.work.saitosan.view.FixedWidthLayout;
import yudo.work.saitosan.view.KaraokeMemberListView;
import yudo.work.saitosan.view.KaraokeSettingMenuView;
import yudo.work.saitosan.view.KaraokeSettingSoundView;
import yudo.work.saitosan.view.ReceiveChipWebView;
import yudo.work.saitosan.view.TopNotificationView;

/**
 * Acts as the listener for the center fragment, song dialog, host fragment, chip fragment, comment
 * input, chip list, setting menu, sound panel and member list. All their callbacks land in this
 * one class.
 */
public class KaraokeRoomFragment extends SocketFragment
        implements KaraokeRoomCenterFragment.RoomListener,
        SongSelectDialog.SongSelectListener,
        KaraokeHostFragment.KaraokeHostListener,
        ChipFragment.ChipListener,
        KaraokeRoomNewCommentFragment.CommentSentListener,
        ChipListView.ChipClickListener,
        KaraokeSettingMenuView.MenuListener,
        KaraokeSettingSoundView.SoundListener,
        KaraokeMemberListView.MemberSelectListener {
    public KaraokeHeaderFragment headerFragment;
    public KaraokeRoomVideoUIFragment videoUiFragment;
    public KaraokeRoomCenterFragment centerFragment;
    public KaraokeRoomCommentListFragment commentListFragment;
    public KaraokeRoomNewCommentFragment newCommentFragment;
    public KaraokeRoomReceiveChipEffectFragment chipEffectFragment;
    public KaraokeHostFragment hostFragment;
    public KaraokeViewerFragment watchFragment;

    public View selectSongGuide;
    public TopNotificationView topNotificationView;
    public KaraokeSettingMenuView settingMenuView;
    public KaraokeSettingSoundView settingSoundView;
    public ChipListView chipListView;
    public KaraokeMemberListView memberListView;
    public ReceiveChipWebView chipWebView;
    public FixedWidthLayout videoLayout;
    public View videoPreview;
    public SoundPlayer soundPlayer;

    /**
     * The song this user has chosen, or null when they have none. applySelectedSong and
     * loadSongDetails set it. endHostSession, stopSong, leaveRoom, onSessionStopped, showMessage
     * and a successful room_finish_song ack clear it.
     */
    public Song currentSong;
    /**
     * True between onSingingStarted and onSessionStopped or showMessage. stopSong reads it to
     * decide between tearing down the host video and only refreshing the center buttons.
     */
    public boolean isSinging;
    /**
     * Records whether the acclaim and loop sounds were last started rather than stopped.
     * startHostSession plays the acclaim sound only while this is false, so a repeated host start
     * does not replay it.
     */
    public boolean isBgmPlaying;
    /**
     * Once true, handleBackPress does nothing, handleSocketError ignores disconnects and onResume
     * shows the result dialog again. It is set by exitRoom, finishRoom and handleSocketError, and
     * nothing in this class resets it.
     */
    public boolean isExiting;

    /**
     * Built together with chipList in loadChipList, with one BitmapItem per ShopItem in the same
     * order. onResume reloads both when either one is null.
     */
    public ArrayList<BitmapItem> chipAdapterList;
    public ArrayList<ShopItem> chipList;
    /**
     * In the code shown, this is only ever reset to null, when the chip list response arrives.
     */
    public CancelHandle selectedChip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view lookup below depends on this layout. The child fragments are looked up later,
        // in onActivityCreated.
        View v = inflater.inflate(R.layout.fragment_karaoke_room, container, false);

        topNotificationView = (TopNotificationView) v.findViewById(R.id.Top_Notifications);

        chipListView = (ChipListView) v.findViewById(R.id.View_ChipList);
        chipListView.setListener(this);
        chipListView.setScrollViewBottomPadding(150);
        // All three side panels start hidden. onChipToggled, onSetting and toggleSettingPanel each
        // hide the other two when opening one, so at most one of them is open at a time.
        chipListView.hide();

        settingMenuView = (KaraokeSettingMenuView) v.findViewById(R.id.View_SettingMenu);
        settingMenuView.setListener(this);
        settingMenuView.hide();

        settingSoundView = (KaraokeSettingSoundView) v.findViewById(R.id.View_SettingSound);
        settingSoundView.setListener(this);
        settingSoundView.hide();

        memberListView = (KaraokeMemberListView) v.findViewById(R.id.View_MemberList);
        memberListView.setListener(this);
        // The member list starts hidden without animation. handleBackPress later closes it with
        // hideAnimated.
        memberListView.hideImmediately();

        selectSongGuide = v.findViewById(R.id.Image_SelectSongGuide);
        selectSongGuide.setOnClickListener(this::onGuideClick);
        // The guide keeps its animation until it is disabled, which happens when a host or view
        // session starts or the room finishes.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.kara_select_song_guide);
        selectSongGuide.startAnimation(anim);

        videoLayout = (FixedWidthLayout) v.findViewById(R.id.Layout_Video);
        videoLayout.setOriginSize(16, 9);
        // The video area stays invisible until refreshRoomState sets it to VISIBLE for a karaoke
        // room or GONE for a chat room.
        videoLayout.setVisibility(View.INVISIBLE);

        videoPreview = v.findViewById(R.id.Fragment_Video_Preview);
        chipWebView = (ReceiveChipWebView) v.findViewById(R.id.WebView_ChipReceive);

        return v;
    }

    /**
     * A tap on the guide image takes the same path as the select song button, including the email
     * check in onSelectSong.
     */
    private void onGuideClick(View v) {
        onSelectSong();
    }

    /**
     * Every socket listener field refers back to this fragment. Turning them off keeps socket
     * events from reaching it after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterSocketListeners();
        if (soundPlayer != null) soundPlayer.release();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The default is 50 for each volume. These keys are the ones onVoiceVolumeChanged and
        // onMusicVolumeChanged write.
        VoiceSoundMixer.setVoiceVolume(prefs.getInt("KEY_KARAOKE_VOLUME_VOICE", 50));
        VoiceSoundMixer.setMusicVolume(prefs.getInt("KEY_KARAOKE_VOLUME_MUSIC", 50));

        // The child fragments are declared in the layout inflated by onCreateView, so
        // findFragmentById can only find them after the view exists.
        headerFragment = (KaraokeHeaderFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(RoomSession.getInstance().roomName);
        headerFragment.setButtonType(KaraokeHeaderFragment.ButtonType.Report);

        videoUiFragment = (KaraokeRoomVideoUIFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Video_UI);

        centerFragment = (KaraokeRoomCenterFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Center);
        chipEffectFragment = (KaraokeRoomReceiveChipEffectFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_ReceiveChipEffect);
        commentListFragment = (KaraokeRoomCommentListFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_Comment_List);

        newCommentFragment = (KaraokeRoomNewCommentFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_NewComment);
        newCommentFragment.setCommentListener(this);

        centerFragment.setListener(this);
        // The center stays in None until refreshRoomState picks Chat or Idle, or a host or view
        // session sets its own state.
        centerFragment.setState(KaraokeRoomCenterFragment.RoomState.None);

        headerFragment.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomNameInput();
            }
        });

        // The chip effect fragment gets its listener and the web view found in onCreateView. After
        // this, the fragment's own chipWebView field is set back to null.
        chipEffectFragment.refreshChipArea();
        chipEffectFragment.setChipListener(this);
        chipEffectFragment.setChipWebView(chipWebView);
        chipWebView = null;

        headerFragment.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });

        // The player is created here, and both sound resources are loaded up front.
        // startHostSession, endHostSession, startViewSession and endViewSession call soundPlayer
        // without a null check, so they rely on this having run first.
        soundPlayer = new SoundPlayer(getActivity());
        soundPlayer.loadSounds(R.raw.karaoke_acclaim, R.raw.karaoke_cool_loop);

    }

    @Override
    public void onResume() {
        super.onResume();
        // exitRoom's completion callback returns without showing the result when the fragment is
        // not added. In that case the result dialog is shown here once the screen resumes.
        if (isExiting) {
            showKaraokeResult();
            return;
        }

        // Retries the chip fetch whenever an earlier one produced no lists, for example when the
        // response had null items.
        if (chipList == null || chipAdapterList == null) {
            loadChipList();
        }

        // Reapplies the stored join-info preference on every resume, without animation.
        refreshJoinRoomInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.info(tag, "isAppInForeground: " + app.hasResumedScreen());

        RoomSession session = RoomSession.getInstance();
        // Sounds are stopped on pause only when the session has no current singer. While someone is singing or being watched they are left as they are.
        if (session.getSingerId() == null) {
            isBgmPlaying = false;
            if (soundPlayer != null) soundPlayer.stopAll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The room media pauses only when no screen of the app is resumed. Passing false keeps the
        // viewer's stream running; only the sounds and the center BGM stop.
        if (!app.hasResumedScreen()) {
            pauseRoomMedia(false);
        }
    }

    public void handleBackPress() {
        // Back presses are ignored while an exit is already in progress.
        if (isExiting) return;

        // An open member list takes the first back press and closes without leaving the room.
        if (memberListView.isShowing()) {
            memberListView.hideAnimated();
            return;
        }

        String notice = null;
        String okTitle = null;
        String ngTitle = null;

        int lockType = RoomSession.getInstance().lockType;

        // A room of lock type 1 or 2 with nobody online gets the unlock confirmation. This takes
        // precedence over the host confirmation below, because that branch checks notice == null.
        if ((lockType == 1 || lockType == 2) && RoomSession.getInstance().onlineCount == 0) {
            notice = getString(R.string.karaoke_host_quit_unlock_confirm);
            okTitle = getString(R.string.karaoke_host_quit_unlock_yes);
            ngTitle = getString(R.string.karaoke_host_quit_unlock_no);
        }

        RoomSession session = RoomSession.getInstance();
        // The host confirmation is shown only when this user is the current singer.
        if (notice == null && app.getLoginUserId().equals(session.getSingerId())) {
            notice = getString(R.string.karaoke_host_quit_confirm);
            okTitle = getString(R.string.yes);
            ngTitle = getString(R.string.no);
        }

        // Only the left button gets a listener, and it runs exitRoom. The other button just closes
        // the dialog, so the user stays in the room.
        if (notice != null) {
            MessageDialog messageDialog = MessageDialog.newInstanceWithButtons(
                    notice,
                    okTitle,
                    ngTitle
            );
            messageDialog.showDialogWithTag(getFragmentManager(), null);
            messageDialog.setLeftListener(new CompleteListener() {
                @Override
                public void onComplete() {
                    exitRoom();
                }
            });

        } else {
            // When neither confirmation applies, the room is left at once.
            exitRoom();
        }
    }

    /**
     * Stops all media, then marks the exit before the leave request. This way, back presses and
     * the disconnect that may follow the leave are ignored while the request is pending.
     */
    public final void exitRoom() {
        pauseRoomMedia(true);
        isExiting = true;

        leaveRoom(new CompleteListener() {
            @Override
            public void onComplete() {
                // If the fragment was detached when the leave completed, isExiting is already set,
                // and onResume shows the result instead.
                if (! isAdded()) return;

                showKaraokeResult();
            }
        });

    }

    /**
     * Redraws the whole room from the current RoomSession. A non-null obj describes a singer who
     * is already on air, and is passed to startViewSession. With a null obj, the video preview is
     * hidden.
     */
    public void refreshRoomState(JSONObject obj) {
        RoomSession session = RoomSession.getInstance();

        headerFragment.setTitle(session.roomName);
        videoUiFragment.setRemainTime(session.getRemainingSeconds());
        videoUiFragment.showMemberCount(session);

        commentListFragment.refreshAdBanner();
        commentListFragment.notifyCommentsChanged();
        chipListView.hide();
        settingMenuView.hide();

        // A chat room has no video, so its layout is removed and any playing media is stopped. Any
        // other room type shows the video area and starts in Idle.
        if (session.roomType == RoomType.ChatRoom) {
            videoLayout.setVisibility(View.GONE);
            pauseRoomMedia(true);
            centerFragment.setState(KaraokeRoomCenterFragment.RoomState.Chat);
            centerFragment.refreshViewerCount();

        } else {
            videoLayout.setVisibility(View.VISIBLE);
            centerFragment.setState(KaraokeRoomCenterFragment.RoomState.Idle);
        }

        refreshJoinRoomInfo();

        if (obj != null) {
            startViewSession(obj);

        } else {
            videoPreview.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Fetches the shop items and turns them into the two parallel chip lists, then refreshes the
     * chip views on the handler.
     */
    public final void loadChipList() {
        ShopItem.fetchItemList(app.getApiClient(), "7", null, new ShopItem.ItemsCallback() {
            @Override
            public void onItems(ShopItem[] items) {
                // The selected chip is cleared even when the response has no items. A null items
                // array leaves both lists unchanged, so onResume tries the fetch again.
                selectedChip = null;
                if (items == null) return;

                ArrayList<ShopItem> shopItems = new ArrayList<>();
                ArrayList<BitmapItem> bitmapItems = new ArrayList<>();
                for (ShopItem item : items) {
                    shopItems.add(item);
                    bitmapItems.add(new BitmapItem(item));
                }
                chipList = shopItems;
                chipAdapterList = bitmapItems;
                // The effect fragment gets the chips before the posted refresh runs.
                chipEffectFragment.addChips(chipList);

                // refreshChipList touches views, so it is posted to the handler only while the
                // fragment is still added.
                if (isAdded()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshChipList();
                        }
                    });
                }
            }

            @Override
            public void onError(JSONObject result) {}
        });
    }

    /**
     * Pushes the adapter list into the session and redraws comments. The chip panel itself is
     * refilled and closed only while a viewer fragment exists, that is, while watching another
     * singer.
     */
    public final void refreshChipList() {
        RoomSession.getInstance().setChipItems(chipAdapterList);
        commentListFragment.notifyCommentsChanged();

        if (watchFragment != null) {
            chipListView.hide();
            chipListView.setChipDatas(chipList);
            centerFragment.refreshState();
        }

    }

    public final void sendChipToSinger(ShopItem item) {
        String singerId = RoomSession.getInstance().getSingerId();
        // Chips can only be sent to the current singer. Without one, nothing happens.
        if (CommonUtils.isEmpty(singerId)) {
            Logger.error(tag, "RoomSession.getInstance().getCurrentSinger() is null");
            return;
        }

        // POINT items go through the purchase dialog, which updates the shown point balance after
        // buying. CHIP items go through BuyItemByChipDialog with the singer id and getRoomId().
        if (item.type == ItemInfo.ItemType.POINT) {
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("user_id", singerId);
                dataObj.put("room_id", RoomSession.getInstance().getRoomId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The global view type is set before the purchase dialog opens.
            Globals.viewType = Globals.ViewType.KARAOKE_CHIP;
            BuyItemDialog buyItemDialog = BuyItemDialog.newInstance(item, dataObj);
            buyItemDialog.showDialog(getFragmentManager(), BuyItemDialog.class.toString());
            buyItemDialog.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
                @Override
                public void onPurchased(ShopItem item) {
                    // After a purchase, the chip panel shows the login user's new total points.
                    chipListView.setUserPoint(app.getLoginUser().getTotalPoints());
                }
            });

        } else if (item.type == ItemInfo.ItemType.CHIP) {
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("user_id", singerId);
                dataObj.put("room_id", RoomSession.getInstance().getRoomId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BuyItemByChipDialog buyDialog = BuyItemByChipDialog.newInstance(item, singerId, RoomSession.getInstance().getRoomId());
            buyDialog.showDialog(getFragmentManager(), BuyItemByChipDialog.class.toString());
        }

    }

    @Override
    public void onChipClick(ShopItem item) {
        sendChipToSinger(item);
    }

    @Override
    public void onChipSelected(int position) {
        // do nothing
    }

    /**
     * Opening the chip panel shows the user's current total points and closes the setting menu and
     * the sound panel.
     */
    @Override
    public void onChipToggled(boolean isOn) {
        if (isOn) {
            chipListView.show(app.getLoginUser().getTotalPoints());
            settingMenuView.hide();
            settingSoundView.hide();

        } else {
            chipListView.hide();
        }
    }

    @Override
    public void onSelectSong() {
        // Choosing a song requires a confirmed email. Without one, only an info dialog appears.
        if (! app.getLoginUser().hasEmail) {
            showInfoDialog(getString(R.string.need_confirm_email));
            return;
        }

        SongSelectDialog guide = SongSelectDialog.newInstance();
        guide.setListener(this);
        guide.showDialog(getFragmentManager(), null);
    }

    @Override
    public void onSongSelected(final Song song) {
        Socket socket = SocketHolder.getInstance().getSocket();
        // A null song or a disconnected socket drops the selection silently, after a log line.
        if (song == null || socket == null || ! socket.connected()) {
            Logger.info("RoomFragment", "song == null || socket == null || !socket.connected()");
            return;
        }

        // An earlier song of this user is finished first, with no cancel event logged, so that
        // only one song is held at a time.
        if (currentSong != null) finishCurrentSong(false);

        logSongEvent(song, "曲を選択する");

        SongMasterData data = SongMasterData.getInstance();
        // The artist name is looked up from master data by song.artistId and sent along with the
        // title.
        final Artist artist = data.findArtist(song.artistId);
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", song.title);
            obj.put("artist", artist.artistName);

        } catch (JSONException e) {
            e.printStackTrace();
            showInfoDialog(getString(R.string.error_common_message));
            return;
        }

        Logger.info(tag, "emit ACTION_SELECT_SONG: " + song.title);
        // The progress indicator is shown until the ack arrives. It is hidden only if the fragment
        // is still added by then.
        setProgressVisibility(View.VISIBLE);
        socket.emit("room_select_song", obj, new Ack() {
            @Override
            public void call(Object... args) {
                logValues("ACTION_SELECT_SONG", args);
                if (! isAdded()) return;
                setProgressVisibility(View.GONE);

                final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // On success, the server's queue index decides whether a position dialog
                        // appears. An error object shows its msg in a dialog; any other failure
                        // goes to showJsonError.
                        if (json.optBoolean("ok")) {
                            applySelectedSong(song, json.optInt("index"));

                        } else {
                            JSONObject error = json.optJSONObject("error");
                            if (error != null) {
                                MessageDialog2 messageDialog = MessageDialog2.newInstance(
                                        getString(R.string.kara_select_song_confirm_title),
                                        error.optString("msg"),
                                        getString(R.string.ok_katakana)
                                );
                                messageDialog.showDialogWithTag(getFragmentManager(), null);
                                return;
                            }
                            showJsonError(json);

                        }
                    }
                });

            }
        });
    }

    /**
     * Stores the chosen song, shows this user in the video UI singer list at the given index, and
     * starts loading the song's details.
     */
    public final void applySelectedSong(Song song, int index) {
        currentSong = song;
        // currentSong is set before updateCenterState so that the cancel song button is the one
        // shown.
        updateCenterState();

        RoomSession session = RoomSession.getInstance();
        User user = session.getMember(app.getLoginUserId());
        videoUiFragment.addSinger(user, index, song.title);

        // An index of 0 shows no dialog. For index 3, the success message is formatted with the
        // title, the artist name and 3, then shown in a dialog.
        if (index > 0) {
            SongMasterData data = SongMasterData.getInstance();
            Artist artist = data.findArtist(song.artistId);

            String message = String.format(
                    getString(R.string.kara_select_song_success_message),
                    song.title,
                    artist.artistName,
                    index
            );
            MessageDialog2 messageDialog = MessageDialog2.newInstance(
                    getString(R.string.kara_select_song_confirm_title),
                    message,
                    getString(R.string.ok_katakana)
            );

            messageDialog.showDialogWithTag(getFragmentManager(), null);
        }

        // Uses the field set just above, so details load for the song just chosen.
        loadSongDetails(currentSong);

    }

    /**
     * Returns early if either child fragment has not been looked up yet. Only one button is made
     * visible; the other one's visibility is left as it is.
     */
    public final void updateCenterState() {
        if (videoUiFragment == null || centerFragment == null) return;

        if (currentSong != null) {
            centerFragment.setCancelSongVisibility(View.VISIBLE);

        } else {
            centerFragment.setSelectSongVisibility(View.VISIBLE);
        }

    }

    /**
     * Does nothing unless this user is hosting. The new camera state is saved, and
     * startHostSession reads it back with a default of false.
     */
    @Override
    public void onCamera() {
        if (hostFragment == null) return;

        boolean enable = ! hostFragment.isCameraEnabled();
        hostFragment.setCameraEnabled(enable);
        centerFragment.setCameraImage(enable);

        prefs.edit().putBoolean("KEY_KARAOKE_CAMERA_ENABLE", enable).apply();
    }

    public void onPauseRequested() {
        pauseRoomMedia(true);
    }

    /**
     * Shows a two-item list. The item index passed to handleMenuAction follows the order of the
     * commands array.
     */
    @Override
    public void onShare() {
        String commands[] = new String[]{
                getString(R.string.karaoke_cmd_copy_room_url),
                getString(R.string.karaoke_cmd_share_other),
        };

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle("");

        builder.setItems(commands, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleMenuAction(which);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Index 0 copies and index 1 shares. Both use the current room id, which must be non-zero.
     */
    public final void handleMenuAction(int which) {
        RoomSession session = RoomSession.getInstance();
        // A room id of 0 means there is no room to share.
        int roomId = session.getRoomId();
        if (roomId == 0) {
            Logger.error(tag, "roomId == 0");
            return;
        }

        switch (which) {
            case 0:
                copyResult(roomId);
                break;
            case 1:
                shareResult(roomId);
        }

    }

    @Override
    public void onUserList() {
        memberListView.show();
    }

    /**
     * The mixer and the preference are updated only when the value actually changes, so a slider
     * that reports the same value again writes nothing.
     */
    @Override
    public void onVoiceVolumeChanged(int value) {
        if (value != VoiceSoundMixer.voiceVolume) {
            VoiceSoundMixer.setVoiceVolume(value);
            prefs.edit().putInt("KEY_KARAOKE_VOLUME_VOICE", value).apply();
        }
    }

    @Override
    public void onMusicVolumeChanged(int value) {
        if (value != VoiceSoundMixer.musicVolume) {
            VoiceSoundMixer.setMusicVolume(value);
            prefs.edit().putInt("KEY_KARAOKE_VOLUME_MUSIC", value).apply();
        }
    }

    /**
     * Registers one listener per room event on the shared socket. It does nothing when no socket
     * exists yet.
     */
    public void registerSocketListeners() {

        Emitter socket = SocketHolder.getInstance().getSocket();
        if (socket == null) return;

        // Clearing everything first means repeated calls do not register each handler twice.
        unregisterSocketListeners();

        socket.on("room_host_start", roomHostStartListener);
        socket.on("room_host_end", roomHostEndListener);
        socket.on("room_view_start", roomViewStartListener);
        socket.on("room_view_end", roomViewEndListener);
        socket.on("room_finished", roomFinishedListener);
        socket.on("room_join", roomJoinListener);
        socket.on("room_leave", roomLeaveListener);
        socket.on("room_join_guest", roomJoinGuestListener);
        socket.on("room_leave_guest", roomLeaveGuestListener);
        socket.on("room_comment", roomCommentListener);
        socket.on("room_change", roomChangeListener);
        socket.on("room_select_song", roomSelectSongListener);
        socket.on("room_finish_song", roomFinishSongListener);
        socket.on("room_chip", roomChipListener);
        socket.on("room_chip_done", roomChipDoneListener);
        socket.on("comment_chip", commentChipListener);
        socket.on("comment_chip_done", commentChipDoneListener);
        socket.on("room_kicked", roomKickedListener);
        socket.on("room_notify", roomNotifyListener);
        // A disconnect goes to socketErrorListener, which may end the session through
        // handleSocketError.
        socket.on(Socket.EVENT_DISCONNECT, socketErrorListener);

        if (soundPlayer != null) {
            // The cool loop sound starts along with the listeners. onPause, pauseRoomMedia and
            // startViewSession stop it with stopAll.
            soundPlayer.play(R.raw.karaoke_cool_loop, 0.5f, -1);
        }
    }

    public final void unregisterSocketListeners() {
        Emitter socket = SocketHolder.getInstance().getSocket();
        if (socket == null) return;

        // Removes every listener registered on the socket
        socket.off();

    }

    /**
     * Like the other listeners below, this one parses args[0] as a JSON string where the event
     * arrives, and touches views only inside runOnUi.
     */
    public Emitter.Listener roomHostStartListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomHostStart", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    startHostSession(json.optString("url"), json.optString("hid"));
                }
            });
        }
    };

    public Emitter.Listener roomHostEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomHostEnd", args);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    endHostSession();
                }
            });
        }
    };

    /**
     * Turns this user into the on-air singer. It installs a host fragment in the preview area,
     * sets the center to Host and replays the chips already stored for them.
     */
    public final void startHostSession(String url, String hid) {
        if (! isAdded()) return;

        // A host start that arrives with no song selected is answered by finishing with cancel and
        // nothing else.
        if (currentSong == null) {
            finishCurrentSong(true);
            return;
        }

        Logger.info(tag, "onRoomHostStart: " + url + " " + hid);
        RoomSession session = RoomSession.getInstance();
        // The singer id becomes this user's id. onPause, sendChipToSinger, handleBackPress and
        // applyChip all read it to decide who the singer is.
        session.setSingerId(app.getLoginUserId());

        headerFragment.setButtonsEnabled(false);
        videoPreview.setVisibility(View.VISIBLE);

        // A new host fragment replaces whatever the preview container held, including a viewer
        // fragment.
        hostFragment = new KaraokeHostFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.Fragment_Video_Preview, hostFragment);
        transaction.commit();

        hostFragment.attachHost(videoUiFragment, this);
        hostFragment.setSession(url, hid, currentSong);

        videoUiFragment.setActiveSinger(app.getLoginUserId());

        selectSongGuide.setEnabled(false);
        centerFragment.setState(KaraokeRoomCenterFragment.RoomState.Host);

        chipListView.hide();
        settingMenuView.hide();

        // The camera starts in the last saved state, and the center image matches it.
        boolean cameraOn = prefs.getBoolean("KEY_KARAOKE_CAMERA_ENABLE", false);
        hostFragment.setCameraEnabled(cameraOn);
        centerFragment.setCameraImage(cameraOn);

        // Chips this user already received in the session are queued again with false as the
        // second argument. applyChip passes true for newly arrived ones.
        chipEffectFragment.refreshChipArea();
        ArrayList<Integer> chipIds = session.getChipIdsFor(app.getLoginUserId());
        if (chipIds != null) {
            for (int id : chipIds) {
                chipEffectFragment.enqueueChip(id, false);
            }
        }

        // The headphone toast waits one second and is skipped if the fragment was detached in the
        // meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.karaoke_user_headphone), Toast.LENGTH_LONG).show();
                }
            }
        }, 1000L);

        if (! isBgmPlaying) {
            soundPlayer.play(R.raw.karaoke_acclaim, 0.5f, 0);
            isBgmPlaying = true;
        }

        logSongEvent(currentSong, "ホストスタート");
    }

    /**
     * Stops any host session, then shows a dialog that cannot be cancelled. Only dismissing it
     * leads to the result dialog, and only while the fragment is still added.
     */
    public final void showKickedDialog() {
        cleanupHostVideo();

        CloudAlertDialog dialog = showOkDialog(getString(R.string.ac_end_kick));
        dialog.setCancelable(false);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAdded()) showKaraokeResult();
            }
        });

    }

    public final void endHostSession() {
        // The song and the singer id are cleared first, so that later reads of getSingerId() see
        // no singer.
        currentSong = null;
        RoomSession.getInstance().setSingerId(null);

        headerFragment.setButtonsEnabled(false);
        chipEffectFragment.refreshChipArea();
        videoUiFragment.hideTitle();
        videoUiFragment.removeSinger(app.getLoginUserId());

        centerFragment.setState(KaraokeRoomCenterFragment.RoomState.Idle);
        settingSoundView.hide();

        videoPreview.setVisibility(View.INVISIBLE);
        // The host fragment is removed only if one exists. The field is then cleared so onCamera
        // and cleanupHostVideo treat this user as no longer hosting.
        if (hostFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(hostFragment);
            transaction.commit();

            hostFragment = null;
        }

        // The acclaim plays on every host end, and the flag is marked so the next host start will
        // not replay it.
        soundPlayer.play(R.raw.karaoke_acclaim, 0.5f, 0);
        isBgmPlaying = true;
    }

    public Emitter.Listener roomViewStartListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomViewStart", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    startViewSession(json);
                }
            });

        }
    };

    public Emitter.Listener roomViewEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomViewEnd", args);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    endViewSession();
                }
            });
        }
    };

    /**
     * Starts watching another singer. It sets them as the session singer, replaces the preview
     * with a new viewer fragment and replays their stored chips.
     */
    public void startViewSession(JSONObject obj) {
        if (obj == null) return;
        // Wrapping the object lets the opt lookups below read the user id, url, title and artist.
        obj = SafeJsonObject.fromJsonObject(obj);

        String userId = obj.optString("user_id");
        String url = obj.optString("url");
        // For title "A" and artist "B", the shown title is "A | B".
        String title = obj.optString("title") + " | " + obj.optString("artist");

        RoomSession session = RoomSession.getInstance();
        session.setSingerId(userId);

        headerFragment.setButtonsEnabled(true);
        videoPreview.setVisibility(View.VISIBLE);

        // Each call builds a fresh viewer fragment. Replacing the container drops any previous
        // host or viewer fragment there.
        watchFragment = new KaraokeViewerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.Fragment_Video_Preview, watchFragment);
        transaction.commit();

        watchFragment.setMediaInfo(userId, url);
        videoUiFragment.setActiveSinger(userId);
        videoUiFragment.showTitle(title);

        centerFragment.setState(KaraokeRoomCenterFragment.RoomState.Watch);
        updateCenterState();
        chipListView.setChipDatas(chipList);
        chipListView.hide();

        selectSongGuide.setEnabled(false);
        chipEffectFragment.refreshChipArea();
        ArrayList<Integer> chipIds = session.getChipIdsFor(userId);
        if (chipIds != null) {
            for (int id : chipIds) {
                chipEffectFragment.enqueueChip(id, false);
            }
        }

        // Room sounds stop while a stream is being watched.
        soundPlayer.stopAll();
        isBgmPlaying = false;

    }

    /**
     * Ends the current singer's turn for a watcher. The viewer stays for the next queued singer,
     * or is removed when the queue is empty.
     */
    public final void endViewSession() {
        RoomSession session = RoomSession.getInstance();

        // The singer entry is removed before the singer id is cleared, because it names that
        // entry.
        videoUiFragment.removeSinger(session.getSingerId());
        session.setSingerId(null);

        headerFragment.setButtonsEnabled(false);
        videoUiFragment.hideTitle();

        chipEffectFragment.refreshChipArea();
        centerFragment.setState(KaraokeRoomCenterFragment.RoomState.Idle);
        chipListView.hide();

        // The existing viewer is restarted before the queue check below.
        if (watchFragment != null) watchFragment.restart();

        // With no singers left, the select guide is re-enabled and the viewer fragment is removed.
        // If singers remain, the viewer stays in place.
        if (videoUiFragment.getSingerCount() <= 0) {
            selectSongGuide.setEnabled(true);

            videoPreview.setVisibility(View.INVISIBLE);
            if (watchFragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(watchFragment);
                transaction.commit();

                watchFragment = null;
            }
        }

        // Both the acclaim and the loop sound start again once the turn ends.
        soundPlayer.play(R.raw.karaoke_acclaim, 0.5f, 0);
        soundPlayer.play(R.raw.karaoke_cool_loop, 0.5f, -1);
        isBgmPlaying = true;
    }

    public Emitter.Listener roomFinishedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomFinish", args);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    finishRoom();
                }
            });
        }
    };

    /**
     * Locks every control and stops all media. It marks the exit and closes the session before
     * showing the result, so the result dialog gets isClosed as true.
     */
    public final void finishRoom() {
        selectSongGuide.setEnabled(false);

        centerFragment.setState(KaraokeRoomCenterFragment.RoomState.None);
        headerFragment.setButtonsEnabled(false);
        newCommentFragment.setMentionBtnEnabled(false);

        chipListView.hide();
        settingMenuView.hide();
        memberListView.hideAnimated();

        pauseRoomMedia(true);

        isExiting = true;

        RoomSession.getInstance().close();
        showKaraokeResult();
    }

    /**
     * Builds the per-chip totals this user received and shows them with the sang count and the
     * closed flag.
     */
    public final void showKaraokeResult() {
        Activity activity = getActivity();
        // The dialog needs a live, attached screen. Otherwise this only logs a warning, and
        // onResume may try again while isExiting is set.
        if (activity == null || activity.isFinishing() || ! isAdded()) {
            Logger.warn(tag, "showKaraokeResult fail");
            return;
        }

        RoomSession session = RoomSession.getInstance();
        ArrayList<Integer> chipIds = session.getChipIdsFor(app.getLoginUserId());
        ArrayList<BitmapItem> chips = new ArrayList<>();

        // Each adapter item is copied before its count is changed, so the shared list keeps its
        // own counts. For chipIds [3, 5, 3], the copy with chipId 3 gets count 2, chipId 5 gets 1,
        // and every other chip gets 0.
        if (chipAdapterList != null) {
            for (ItemBase chip : chipAdapterList) {
                chip = new BitmapItem((BitmapItem) chip);
                chip.count = 0;

                if (chipIds != null) {
                    for (int id : chipIds) {
                        if (chip.chipId == id) chip.count++;
                    }
                }

                chips.add((BitmapItem) chip);
            }
        }

        boolean isClosed = session.isClosed();
        // The sang count is stored per getRoomId() value; onSingingStarted increments it.
        int sangCount = SangCountStore.getSangCount(prefs, session.getRoomId());

        ChipResultDialog3 resultDialog = ChipResultDialog3.newInstance(
                isClosed,
                sangCount,
                chips
        );
        resultDialog.showDialog(getFragmentManager(), null);

        // Dismissing the result dialog finishes the activity, so it is the last step of leaving.
        // The ranking button opens the ranking list instead.
        resultDialog.setListener(new ChipResultDialog3.ResultListener() {
            @Override
            public void onDismissed() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                activity.finish();
            }

            @Override
            public void onRankingClicked() {
                showSongList();
            }

        });

    }

    /**
     * Shows the session's chip ranking in a dialog, provided the fragment is attached.
     */
    public final void showSongList() {
        if (! isAdded()) return;

        RoomSession session = RoomSession.getInstance();
        ArrayList<Genre> rankings = session.getChipRanking();

        RankingDialog dialog = RankingDialog.newInstance();
        dialog.setRankings(rankings);
        dialog.showDialog(getFragmentManager(), null);

    }

    public Emitter.Listener roomJoinListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomJoin", args);

            JSONObject obj = SafeJsonObject.fromString(args[0].toString());
            // The User is built from the nested "user" object before switching to the UI thread.
            final User user = new User(obj.optJSONObject("user"));

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addJoinedUser(user);
                }
            });

        }
    };

    public Emitter.Listener roomLeaveListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomLeave", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    removeUser(json.optString("user_id"));
                }
            });
        }
    };

    /**
     * The guest join and leave listeners skip logValues. They log the guest id after posting the
     * UI update.
     */
    public Emitter.Listener roomJoinGuestListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            final String guestId = json.optString("guest_id");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addGuest(guestId);
                }
            });

            Logger.info(tag, " _onRoomJoinGuest: " + guestId);
        }
    };

    public Emitter.Listener roomLeaveGuestListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            final String guestId = json.optString("guest_id");

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    removeGuest(guestId);
                }
            });

            Logger.info(tag, "_onRoomLeaveGuest: " + guestId);
        }
    };

    /**
     * Adds a member to the session and refreshes every count display. A null user is ignored.
     */
    public final void addJoinedUser(User user) {
        if (user == null) return;

        RoomSession session = RoomSession.getInstance();
        boolean isNew = session.joinMember(user);
        // joinMember reports whether the member is new, so a repeated join adds no second join
        // message.
        if (isNew) commentListFragment.addJoinRoomMessage(user);

        videoUiFragment.showMemberCount(session);
        memberListView.refreshContent();
        centerFragment.refreshViewerCount();
    }

    /**
     * A leaving member's queued singer entry is removed too, so the video UI does not keep showing
     * them in the queue.
     */
    public final void removeUser(String userId) {
        RoomSession session = RoomSession.getInstance();
        session.leaveMember(userId);

        videoUiFragment.removeSinger(userId);
        videoUiFragment.showMemberCount(session);

        memberListView.refreshContent();
        centerFragment.refreshViewerCount();
    }

    /**
     * Guests are only recorded by id in the session. There is no comment message, and the center
     * viewer count is not refreshed here.
     */
    public final void addGuest(String guestId) {
        RoomSession session = RoomSession.getInstance();
        session.recordJoin(guestId);

        videoUiFragment.showMemberCount(session);
        memberListView.refreshContent();
    }

    public final void removeGuest(String guestId) {
        RoomSession session = RoomSession.getInstance();
        session.recordLeave(guestId);

        videoUiFragment.showMemberCount(session);
        memberListView.refreshContent();
    }

    public Emitter.Listener roomCommentListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomComment", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    TextNotice comment = new TextNotice(json);
                    addComment(comment);
                }
            });
        }
    };

    /**
     * Stores the comment as a session event, then redraws the list, which reads from the session.
     */
    public final void addComment(TextNotice comment) {
        RoomSession session = RoomSession.getInstance();
        session.addEvent(comment);
        commentListFragment.notifyCommentsChanged();
    }

    public Emitter.Listener roomChangeListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // parseRoom runs as soon as the event arrives. A null result makes updateRoomInfo do
            // nothing.
            final Room room = Room.parseRoom(SafeJsonObject.fromString(args[0].toString()));
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateRoomInfo(room);
                }
            });
        }
    };

    public final void updateRoomInfo(Room room) {
        if (room != null) {
            // The chained assignment stores the new name in the session and uses the same value
            // for the header.
            String roomName = RoomSession.getInstance().roomName = room.roomName;
            headerFragment.setTitle(roomName);

            memberListView.refreshContent();
        }

    }

    public Emitter.Listener roomSelectSongListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomSelectSong", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showSelectedSong(
                            json.optString("user_id"),
                            json.optInt("index"),
                            json.optString("title")
                    );
                }
            });

        }
    };

    /**
     * Shows another member's queued song. Ids that are not session members are ignored.
     */
    public void showSelectedSong(String userId, int index, String title) {
        User user = RoomSession.getInstance().getMember(userId);
        if (user == null) return;

        videoUiFragment.addSinger(user, index, title);
    }

    public Emitter.Listener roomFinishSongListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomFinishSong", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    setSingerById(json.optString("user_id"));
                }
            });

        }
    };

    /**
     * Removes the given user's entry from the video UI singer list; the session singer id is not
     * changed here.
     */
    public final void setSingerById(String userId) {
        videoUiFragment.removeSinger(userId);
    }

    public Emitter.Listener roomChipListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomChip", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ChipNotice message = new ChipNotice(json);
                    applyChip(message);
                }
            });

        }
    };

    /**
     * Records a chip sent to a room member and adds it to the comment feed. Chips for unknown
     * members are dropped.
     */
    public final void applyChip(ChipNotice message) {
        RoomSession session = RoomSession.getInstance();
        if (session.getMember(message.targetUserId) == null) return ;

        // The stored chip ids are what getChipIdsFor returns later, in startHostSession,
        // startViewSession and showKaraokeResult.
        session.addChip(message.targetUserId, message.chipId);
        session.addEvent(message);
        commentListFragment.notifyCommentsChanged();

        // Only chips for the current singer are animated, with true as the second argument.
        if (message.targetUserId.equals(session.getSingerId())) {
            chipEffectFragment.enqueueChip(message.chipId, true);
        }

    }

    public Emitter.Listener roomChipDoneListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomChipDone", args);

            final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ChipNotice notice = new ChipNotice(json);
                    // The done notice is recorded with the login user as its userId before the
                    // same applyChip path runs.
                    notice.userId = app.getLoginUserId();
                    applyChip(notice);
                }
            });
        }
    };

    public Emitter.Listener commentChipListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.info(tag, "_onCommentChip: " + args[0].toString());

            SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            final CommentNotice message = new CommentNotice(json);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showCommentChip(message);
                }
            });
        }
    };

    public Emitter.Listener commentChipDoneListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.info(tag, "_onCommentChipDone: " + args[0].toString());

            SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
            final CommentNotice message = new CommentNotice(json);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showCommentChipDone(message);
                }
            });
        }
    };

    /**
     * This method and showCommentChipDone behave the same: each passes the notice to the comment
     * list as a pending comment.
     */
    public final void showCommentChip(CommentNotice message) {
        commentListFragment.addPendingComment(message);
    }

    public final void showCommentChipDone(CommentNotice message) {
        commentListFragment.addPendingComment(message);
    }

    public Emitter.Listener roomKickedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomKicked", args);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showKickedDialog();
                }
            });
        }
    };

    public Emitter.Listener roomNotifyListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onRoomNotify", args);

            final JSONObject json = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showNotification(json);
                }
            });

        }
    };

    /**
     * A null object or an empty message shows nothing. Otherwise the single message is shown as a
     * one-item list.
     */
    public final void showNotification(JSONObject json) {
        if (json == null) return ;

        String message = json.optString("message");
        if (CommonUtils.isEmpty(message)) return;

        ArrayList<String> messages = new ArrayList<>();
        messages.add(message);

        topNotificationView.show(messages, false);
    }

    public Emitter.Listener socketErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logValues("_onSocketError", args);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handleSocketError();
                }
            });
        }
    };

    /**
     * Reacts to a disconnect only while not exiting, while the socket holder is not idle and while
     * the session is open. This excludes a disconnect caused by leaving.
     */
    public final void handleSocketError() {
        if (! isExiting && ! SocketHolder.getInstance().isIdle() && ! RoomSession.getInstance().isClosed()) {
            if (! isAdded()) return;

            // Setting isExiting first makes a second disconnect while the dialog is open do
            // nothing.
            isExiting = true;
            cleanupHostVideo();
            showInfoDialog(getString(R.string.connection_error_failed))
                    .setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (isAdded()) showKaraokeResult();
                        }
                    });
        }
    }

    /**
     * Finishes this user's own song with cancel, then tells the server the user is leaving. The
     * listener is called right away when the socket is down, or from the ack on the UI thread.
     */
    public void leaveRoom(final CompleteListener listener) {
        if (currentSong != null) {
            // Host cleanup runs before finishCurrentSong, while currentSong is still set, so
            // cleanupHostVideo also removes this user's title and singer entry.
            cleanupHostVideo();
            finishCurrentSong(true);
            currentSong = null;
        }

        Socket socket = SocketHolder.getInstance().getSocket();
        if (socket == null || ! socket.connected()) {
            if (listener != null) listener.onComplete();

        } else {
            Logger.info("ACTION_LEAVE_ROOM", "emit ACTION_LEAVE_ROOM");
            setProgressVisibility(View.VISIBLE);
            // The leave is emitted on the same socket after room_finish_song, with an empty JSON
            // string as its payload.
            socket.emit("room_leave", "{}", new Ack() {

                @Override
                public void call(Object... args) {
                    logValues("ACTION_LEAVE_ROOM", args);
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onComplete();
                        }
                    });
                }
            });
        }

    }

    /**
     * Stops room sounds and the center BGM. With true, it also stops the viewer's stream; onStop
     * passes false to leave the stream alone.
     */
    public final void pauseRoomMedia(boolean stopCenterListener) {
        if (soundPlayer != null) soundPlayer.stopAll();
        isBgmPlaying = false;

        if (stopCenterListener && watchFragment != null) {
            watchFragment.stopMedia();
        }

        if (centerFragment != null) centerFragment.stopBgm();
    }

    /**
     * Stops a running host session and resets the host UI. Only when this user still has a song
     * does it also clear the title and their singer entry.
     */
    public final void cleanupHostVideo() {
        if (hostFragment != null) {
            hostFragment.stopSession();
            hostFragment.showEnding();

            centerFragment.setState(KaraokeRoomCenterFragment.RoomState.None);

            settingMenuView.hide();
            settingSoundView.hide();
        }

        if (currentSong != null) {
            videoUiFragment.hideTitle();
            videoUiFragment.removeSinger(app.getLoginUserId());
        }
    }

    /**
     * Runs when the host fragment reports singing has begun. The room sounds stop, and the
     * per-room sang count grows by one for showKaraokeResult to read.
     */
    @Override
    public void onSingingStarted() {
        isSinging = true;
        isBgmPlaying = false;
        if (soundPlayer != null) soundPlayer.stopAll();

        logSongEvent(currentSong, "歌を始める");

        int roomId = RoomSession.getInstance().getRoomId();
        SangCountStore.increaseSangCount(prefs, roomId);
    }

    /**
     * The normal end of singing sends a finish without cancel and shows the ending screen if still
     * hosting.
     */
    @Override
    public void onSessionStopped() {
        Logger.info(tag, "onFinishSinging() => sendFinishSongMessage()");
        isSinging = false;
        currentSong = null;

        finishCurrentSong(false);
        logSongEvent(currentSong, "歌が終わるまで");

        if (hostFragment != null) hostFragment.showEnding();
    }

    @Override
    public void showMessage(String message) { /* == onErrorSinging() */
        Logger.info(tag, "onErrorSinging() => sendFinishSongMessage(): " + message);
        isSinging = false;
        currentSong = null;

        finishCurrentSong(true);
        if (hostFragment != null) hostFragment.showEnding();

        if (CommonUtils.isNotEmpty(message)) showInfoDialog(message);
    }

    /**
     * Tells the server this user's song is over. If the socket is down, it returns without sending
     * anything and without clearing any state.
     */
    public final void finishCurrentSong(boolean doCancel) {
        Socket socket = SocketHolder.getInstance().getSocket();
        if (socket == null || ! socket.connected()) {
            Logger.info("KaraokeRoom", "socket == null || !socket.connected()");
            return;
        }

        // The cancel event is logged only when asked for and a song is still set.
        if (doCancel && currentSong != null) {
            logSongEvent(currentSong, "曲をキャンセル");
        }

        Logger.info("KaraokeRoom", "emit ACTION_FINISH_SONG");
        socket.emit("room_finish_song", "{}", new Ack() {
            @Override
            public void call(Object... args) {
                logValues("ACTION_FINISH_SONG", args);

                final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());
                if (json == null) return;

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // On success, the song is dropped and this user's singer entry is removed
                        // from the video UI.
                        if (json.optBoolean("ok")) {
                            currentSong = null;

                            RoomSession session = RoomSession.getInstance();
                            // The singer id is cleared only if it is this user's, so another
                            // singer's id is not touched.
                            if (app.getLoginUserId().equals(session.getSingerId())) {
                                session.setSingerId(null);
                            }

                            setSingerById(app.getLoginUserId());

                        } else {
                            showJsonError(json);
                        }
                    }
                });

            }
        });

    }

    /**
     * The label is songId and title joined by an underscore; for song 12 titled "X" it is "12_X".
     * A null song logs with a null label.
     */
    public final void logSongEvent(Song song, String message) {
        String label = null;
        if (song != null) {
            label = song.songId + "_" + song.title;
        }

        AnalyticsHelper.logEventWithLabel(getActivity(), "カラオケ", message, label);
    }

    /**
     * Makes sure the song's file is downloaded. It uses the song's url directly when both url and
     * lyrics are present, and otherwise fetches the song first.
     */
    public final void loadSongDetails(final Song song) {
        // Only one detail request runs at a time. A call made while one is pending is dropped.
        if (pendingRequest != null) return;

        if (CommonUtils.isNotEmpty(song.url) && CommonUtils.isNotEmpty(song.lyrics)) {
            currentSong = song;
            sendSongShare(song);

        } else {
            setProgressVisibility(View.VISIBLE);

            pendingRequest = app.getApiClient().newApiCall(handler, "get_song_by_id");
            pendingRequest.setCallback(new JsonCallback(this) {
                @Override
                public void onSuccess(JSONObject result) {
                    if (! KaraokeRoomFragment.this.isAdded()) return;
                    KaraokeRoomFragment.this.pendingRequest = null;
                    KaraokeRoomFragment.this.setProgressVisibility(View.GONE);

                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        // The fetched data fills in the same Song object, which then becomes
                        // currentSong. The download is skipped if master data already has the song
                        // cached.
                        song.updateFromJson(data);

                        currentSong = song;
                        if (! SongMasterData.hasCachedSong(currentSong)) {
                            sendSongShare(currentSong);
                        }
                    }
                }

                @Override
                public void onError() {
                    if (! KaraokeRoomFragment.this.isAdded()) return;
                    KaraokeRoomFragment.this.pendingRequest = null;
                    KaraokeRoomFragment.this.setProgressVisibility(View.GONE);
                }

                // A cancelled request only clears the pending marker; it leaves the progress
                // indicator alone.
                @Override
                public void onCancel() {
                    KaraokeRoomFragment.this.pendingRequest = null;
                }

                // A failure response is handled exactly like an error.
                @Override
                public void onFailure(JSONObject result) {
                    onError();
                }

            });
            pendingRequest.putInt("song_id", song.songId);
            pendingRequest.execute(false);

        }
    }

    /**
     * Downloads the song's url to the file path taken from master data, with no progress listener.
     */
    public final void sendSongShare(final Song song) {
        DownloadManager.getInstance().download(song.url, SongMasterData.getSongFilePath(song), null);
    }

    /**
     * This user's own comment is stored in the session like a received one, so it shows up without
     * waiting for the socket.
     */
    @Override
    public void onCommentSent(TextNotice notice) {
        RoomSession.getInstance().addEvent(notice);
        commentListFragment.notifyCommentsChanged();
    }

    @Override
    public void onMemberSelected(String userId) {
        if (userId == null) return;

        // The id "1" and this user's own id open a profile. Any other member opens the comment
        // actions for that user.
        if (userId.equals("1") || userId.equals(app.getLoginUserId())) {
            openProfile(userId);

        } else {
            commentListFragment.showCommentActions(userId);
        }
    }

    @Override
    public void onCancelSong() {
        // The labels are passed as no, then yes, and stopSong is passed as the second listener.
        MessageDialog msgDialog = MessageDialog.newInstanceWithButtons(
                getString(R.string.karaoke_stop_sing_confirm),
                getString(R.string.no),
                getString(R.string.yes)
        );
        msgDialog.showDialogWithTag(getFragmentManager(), null);
        msgDialog.setListeners(null, new CompleteListener() {
            @Override
            public void onComplete() {
                stopSong();
            }
        });
    }

    /**
     * Stops this user's song when they have one. A user who is singing gets the host teardown; a
     * user who is only queued gets the center buttons refreshed.
     */
    public final void stopSong() {
        if (currentSong != null) {
            logSongEvent(currentSong, "歌をやめる");
            finishCurrentSong(false);

            if (isSinging) {
                // This runs before currentSong is cleared below, because cleanupHostVideo only
                // removes the title and singer entry while a song is set.
                cleanupHostVideo();
            }

            currentSong = null;
            if (! isSinging) {
                updateCenterState();
            }
        }

    }

    /**
     * Toggles the setting menu. Opening it closes the chip and sound panels, hides the comment
     * input and reapplies the join-info setting.
     */
    @Override
    public void onSetting() {
        boolean isVisible = settingMenuView.isInfoVisible();
        if (isVisible) {
            settingMenuView.hide();
            newCommentFragment.showRootView();

        } else {
            centerFragment.setChipImage(false);
            chipListView.hide();
            settingSoundView.hide();
            newCommentFragment.hideRootView();
            settingMenuView.showWithHint();

            refreshJoinRoomInfo();
        }

    }

    /**
     * Both volume callbacks toggle the same sound panel.
     */
    @Override
    public void onVolume2() {
        toggleSettingPanel();
    }

    @Override
    public void onVolume() {
        toggleSettingPanel();
    }

    /**
     * Opening the sound panel closes the chip and menu panels and hides the comment input. Closing
     * it brings the input back.
     */
    public final void toggleSettingPanel() {
        if (settingSoundView.isPanelVisible()) {
            settingSoundView.hide();
            newCommentFragment.showRootView();

        } else {
            chipListView.hide();
            settingMenuView.hide();
            settingSoundView.show();

            newCommentFragment.hideRootView();
        }
    }

    public final void showRoomNameInput() {
        RoomSession session = RoomSession.getInstance();

        // Renaming is offered only in an open room (getRoomId() non-zero) and only to its host.
        if (session.getRoomId() == 0 || session.hostUid != app.getLoginUser().getIdNumber()) {
            return;
        }

        InputTextDialog inputTextDialog = InputTextDialog.newInstance(
                KaraokeRoomFragment.this,
                getString(R.string.karaoke_input_room_name)
        );
        inputTextDialog.setListener(new InputTextDialog.TextInputListener() {
            @Override
            public void onTextSubmitted(String text) {
                emitRoomUpdate(text);
            }
        });
        inputTextDialog.showDialogWithTag(getFragmentManager(), null);

    }

    /**
     * Sends a room rename over the socket. Empty names, a zero room id or a disconnected socket
     * send nothing.
     */
    public final void emitRoomUpdate(final String roomName) {
        if (CommonUtils.isEmpty(roomName)) return;

        Socket socket = SocketHolder.getInstance().getSocket();
        RoomSession roomSession = RoomSession.getInstance();

        if (roomSession.getRoomId() == 0 || socket == null || ! socket.connected()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("room_id", roomSession.getRoomId());
            obj.put("name", roomName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.info("KaraListFrag", "emit room_update");
        socket.emit("room_update", obj, new Ack() {

            @Override
            public void call(Object... args) {
                final SafeJsonObject json = SafeJsonObject.fromString(args[0].toString());

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        handleRoomUpdateResult(roomName, json);
                    }
                });

            }

        });

    }

    /**
     * The new name is applied locally only after the server's ok. A failure shows the error's msg,
     * or the common network message when there is no msg.
     */
    public final void handleRoomUpdateResult(String roomName, SafeJsonObject json) {
        if (json.optBoolean("ok", false)) {
            headerFragment.setTitle(roomName);
            RoomSession.getInstance().roomName = roomName;

            memberListView.refreshContent();

        } else {
            JSONObject error = json.optJSONObject("error");
            String message = null;
            if (error != null) message = error.optString("msg", null);
            if (message == null) {
                message = getString(R.string.network_error_common_message);
            }

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onNameToggle() {
        // Flips the stored flag, whose default is true, and applies it with animation.
        boolean enable = ! prefs.getBoolean("KEY_KARAOKE_JOIN_ROOM_INFO", true);
        prefs.edit().putBoolean("KEY_KARAOKE_JOIN_ROOM_INFO", enable).apply();

        applyJoinRoomInfo(true);
    }

    public final void refreshJoinRoomInfo() {
        applyJoinRoomInfo(false);
    }

    /**
     * A true preference hides the name in the setting menu and also hides the comment list ads.
     */
    public final void applyJoinRoomInfo(boolean animated) {
        boolean hide = prefs.getBoolean("KEY_KARAOKE_JOIN_ROOM_INFO", true);
        settingMenuView.setNameHidden(hide, animated);
        commentListFragment.setAdsHidden(hide);
    }
}
