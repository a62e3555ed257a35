/*
 * Drives the on-screen controls of a live player: the remaining time and viewer count, a share
 * menu, a screen-size toggle and looping background music. bindControls must run first, because
 * the other methods use the views it finds. onRoomTypeChanged switches between chat-room mode,
 * which shows the timer and the BGM button and resumes music, and the other modes, which show the
 * screen toggle and stop music. The chosen track index is kept in prefs under KEY_CHAT_BGM, so it
 * outlives pause, resume and the fragment itself. Any existing player is released before a new one
 * is created.
 */
package app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.live.BroadcastState;
import app.ad.listener.ToggleState;
import app.model.RoomType2;
import app.log.AndroidUtils;
import app.log2.Logger;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public abstract class PlayerControlFragment extends RoomUrlFragment {

    public View timeLayout;
    public TextView remainTimeView;
    public TextView viewerCountView;
    public ImageButton shareButton;
    public ImageButton screenButton;
    public ImageButton bgmButton;
    public ToggleState player;
    public MediaPlayer bgmPlayer;

    /**
     * Re-posts itself every second while the fragment is added, so a single post keeps it ticking
     * until removeCallbacks runs or the fragment detaches. With no broadcast state, or no time
     * left, it shows the remain string formatted with two zeros.
     */
    public Runnable remainTimeUpdater = new Runnable() {
        @Override
        public void run() {
            int remain = BroadcastState.hasInstance() ? BroadcastState.getInstance().getRemainingSeconds() : 0;
            if (remain > 0) {
                remainTimeView.setText(AndroidUtils.formatDuration(remain));
            } else if (isAdded()) {
                remainTimeView.setText(String.format(getString(R.string.ac_time_remain), 0, 0));
            }
            if (isAdded()) {
                remainTimeView.postDelayed(remainTimeUpdater, 1000);
            }
        }
    };

    /**
     * Runs once per post and does not reschedule itself, unlike the timer, so the count changes
     * only when startViewerUpdate posts it again.
     */
    public Runnable viewerCountUpdater = new Runnable() {
        @Override
        public void run() {
            if (BroadcastState.hasInstance()) {
                viewerCountView.setText(String.valueOf(BroadcastState.getInstance().viewers));
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        // Music is released before the superclass tears down, so no MediaPlayer outlives the
        // fragment.
        releaseBgm();
        super.onDestroy();
    }

    public final void updateScreenIcon(boolean isOn) {
        if (isOn) {
            screenButton.setImageResource(R.drawable.button_screen_on);
        } else {
            screenButton.setImageResource(R.drawable.button_screenmini);
        }
    }

    public int getRoomId() {
        // Requires a BroadcastState instance to exist; this method does not check hasInstance.
        return BroadcastState.getInstance().streamId;
    }

    /**
     * which is the share menu index: 0 copies the URL and 1 shares it. A room id of 0 is logged
     * and nothing is fetched.
     */
    public final void handleShareItem(int which) {
        int roomId = getRoomId();
        if (roomId == 0) {
            Logger.warn(tag, "roomId == 0");
            return;
        }
        switch (which) {
            case 0:
                copyRoomUrl(roomId);
                break;
            case 1:
                shareRoomUrl(roomId);
                break;
        }
    }

    public void bindControls(View root) {
        timeLayout = root.findViewById(R.id.Layout_TimeAndViewer);
        remainTimeView = root.findViewById(R.id.Text_RemainTime);
        viewerCountView = root.findViewById(R.id.Text_ViewerCount);
        shareButton = root.findViewById(R.id.Button_Share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareMenu();
            }
        });
        screenButton = root.findViewById(R.id.Button_Screen);
        screenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayerControlFragment.this.player != null) {
                    // The new state is the inverse of the player's current one. The icon is
                    // changed before the player is told.
                    boolean isOn = !PlayerControlFragment.this.player.isEnabled();
                    updateScreenIcon(isOn);
                    PlayerControlFragment.this.player.setEnabled(isOn);
                }
            }
        });
        bgmButton = root.findViewById(R.id.Button_Bgm);
        bgmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playNextBgm();
            }
        });
    }

    public final void showShareMenu() {
        String[] options = new String[]{
                getString(R.string.karaoke_cmd_copy_room_url),
                getString(R.string.karaoke_cmd_share_other)
        };
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle("");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                handleShareItem(which);
            }
        });
        builder.create().show();
    }

    /**
     * With three tracks, index 2 plays the third track, while index 3 stores -1 and plays nothing.
     * The next tap then computes -1 + 1 = 0 and starts the first track again. The index is saved
     * before the player is created, so a track that fails to load still counts as the current one.
     */
    public final void playBgm(int index) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Any running track is released first, so only one MediaPlayer exists at a time.
        releaseBgm();
        int[] bgmIds = Globals.bgmIds;
        int playIndex = index;
        // Past the last track the BGM is switched off
        if (index >= bgmIds.length) {
            playIndex = -1;
        }
        prefs.edit().putInt("KEY_CHAT_BGM", playIndex).apply();
        if (playIndex < 0) return;
        // MediaPlayer.create returns null when the resource cannot be prepared, hence the check
        // before configuring it.
        bgmPlayer = MediaPlayer.create(activity, bgmIds[playIndex]);
        if (bgmPlayer != null) {
            bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            bgmPlayer.setLooping(true);
            bgmPlayer.start();
        }
    }

    public final void playNextBgm() {
        int current = prefs.getInt("KEY_CHAT_BGM", -1);
        playBgm(current + 1);
    }

    public final void resumeBgm() {
        // Only chat rooms play music. An existing paused player is restarted where it stopped;
        // otherwise the saved index is replayed, and -1 plays nothing.
        if (BroadcastState.getInstance().liveType != RoomType2.ChatRoom) {
            return;
        }
        if (bgmPlayer != null) {
            bgmPlayer.start();
            return;
        }
        int index = prefs.getInt("KEY_CHAT_BGM", -1);
        playBgm(index);
    }

    public void hideControls() {
        // Hides every control, stops both update loops and frees the music player.
        screenButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        bgmButton.setVisibility(View.INVISIBLE);
        remainTimeView.removeCallbacks(remainTimeUpdater);
        viewerCountView.removeCallbacks(viewerCountUpdater);
        releaseBgm();
    }

    public void releaseBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    public void onRoomTypeChanged(RoomType2 type) {
        // Chat rooms start the one-second timer loop and other room types stop it. The viewer
        // updater is not touched here.
        if (type == RoomType2.ChatRoom) {
            timeLayout.setVisibility(View.VISIBLE);
            bgmButton.setVisibility(View.VISIBLE);
            screenButton.setVisibility(View.GONE);
            remainTimeView.post(remainTimeUpdater);
            resumeBgm();
        } else {
            timeLayout.setVisibility(View.GONE);
            bgmButton.setVisibility(View.GONE);
            screenButton.setVisibility(View.VISIBLE);
            remainTimeView.removeCallbacks(remainTimeUpdater);
            releaseBgm();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the player object, so resumeBgm can continue the same track.
        if (bgmPlayer != null) {
            bgmPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeBgm();
    }

    public void setPlayer(ToggleState state) {
        player = state;
        if (player != null) {
            updateScreenIcon(state.isEnabled());
        }
    }

    public void startViewerUpdate() {
        // Viewer counts are posted only while the time layout is visible, which onRoomTypeChanged
        // sets for chat rooms.
        if (timeLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        viewerCountView.post(viewerCountUpdater);
    }
}
