/*
 * Drives the central control strip of a karaoke room screen: setState picks one of five RoomState
 * layouts and toggles which buttons are visible, while button clicks are forwarded to a
 * RoomListener set by the host. Whether an election is active, and the ticket count, come from an
 * "election_check" call made on every resume, and its result re-applies the current state. Chat
 * state starts a once-a-second remaining-time ticker and looping background music, whose track
 * index is kept in prefs under "KEY_CHAT_BGM". The MediaPlayer is paused and restarted with the
 * fragment lifecycle and released on destroy.
 */
package yudo.work.saitosan.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.karaoke.live.RoomSession;
import app.net.JsonClient;
import app.dialog.MessageDialog;
import app.fragment.live.SocketFragment;
import app.log.AndroidUtils;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class KaraokeRoomCenterFragment extends SocketFragment {
  /**
   * Receives click callbacks; every forwarder checks it for null, so clicks before setListener do
   * nothing.
   */
  public RoomListener listener;
  public View timeAndViewerLayout;
  public TextView remainTimeText;
  public TextView viewerCountText;
  public ImageView chipButton;
  public ImageView cameraButton;
  public ImageButton electionButton;
  public View selectSongButton;
  public View cancelSongButton;
  public View selectSongRightButton;
  public View cancelSongRightButton;
  public ImageButton bgmButton;
  public ImageButton settingButton;
  public ImageView volumeButton;

  /**
   * Two alternative containers for the song buttons; setRemoteLayout shows at most one of them,
   * depending on whether the election button is visible.
   */
  public View remoteCenterLayout;
  public View remoteRightLayout;

  /**
   * Each constant maps to one branch of setState; None hides the controls and stops both text
   * updaters.
   */
  public static enum RoomState {
    None,
    Idle,
    Watch,
    Host,
    Chat,
  }

  /**
   * Last state passed to setState, kept so refreshState and a finished election check can re-apply
   * it.
   */
  public RoomState state = RoomState.None;
  public boolean chipSelected = false;
  /**
   * Whether an election is running, as reported by the server; it only matters in Watch state,
   * where it decides the election button's visibility.
   */
  public boolean active;
  /**
   * Votes the user can still cast; showVoteConfirm refuses when it is zero or below, and both API
   * calls overwrite it.
   */
  public int ticketCount;
  /**
   * Index of the track now playing, or -1 for none; playBgm compares against it to avoid
   * restarting the same track.
   */
  public int bgmIndex = -1;
  public MediaPlayer mediaPlayer;

  /**
   * Self-rescheduling ticker: each run repaints the remaining time and posts itself again one
   * second later, as long as the fragment is added. Only hideAllControls removes it from the
   * view's queue.
   */
  public Runnable remainTimeUpdater = new Runnable() {
    public void run() {
      RoomSession itm = RoomSession.getInstance();
      int remain = itm.getRemainingSeconds();
      if (remain > 0) {
        remainTimeText.setText(AndroidUtils.formatDuration(remain));
      } else {
        // getString needs an attached fragment, hence the isAdded guard before building the zeroed
        // time text.
        if (isAdded())
          remainTimeText.setText(String.format(getString(R.string.ac_time_remain), 0, 0));
      }
      if (isAdded())
        remainTimeText.postDelayed(remainTimeUpdater, 1000);
    }
  };

  /**
   * One-shot update, unlike the time ticker; refreshViewerCount posts it whenever the count may
   * have changed.
   */
  public Runnable viewerCountUpdater = new Runnable() {
    public void run() {
      RoomSession itm = RoomSession.getInstance();
      int count = itm.onlineCount;
      viewerCountText.setText(String.valueOf(count));
    }
  };

  /**
   * Asks the server whether an election is active for the current room. On success it stores
   * active and ticketCount and re-applies the current state, so in Watch state the election button
   * appears or hides. Any cancel, error or failure just clears the progress indicator, with no
   * dialog.
   */
  public final void checkElection() {
    setProgressVisibility(View.VISIBLE);
    pendingRequest = app.getApiClient().newApiCall(handler, "election_check");
    pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
      @Override
      public void onCancel() {
        pendingRequest = null;
        setProgressVisibility(View.GONE);
      }

      @Override
      public void onError() {
        pendingRequest = null;
        setProgressVisibility(View.GONE);
      }

      @Override
      public void onFailure(final JSONObject json) {
        onError();
      }

      @Override
      public void onSuccess(final JSONObject json) {
        pendingRequest = null;
        setProgressVisibility(View.GONE);

        JSONObject data = json.optJSONObject("data");
        active = data.optBoolean("active");
        ticketCount = data.optInt("ticket_count");
        // Re-applying the state is what makes the new active flag visible; without it the button
        // would keep its old visibility until the next state change.
        setState(state);
      }
    });

    RoomSession itm = RoomSession.getInstance();
    pendingRequest.putInt("karaoke_id", itm.getRoomId());
    pendingRequest.execute(false);
  }

  /**
   * Hides every control and removes both queued updaters, so the time ticker stops rescheduling
   * itself.
   */
  public final void hideAllControls() {
    this.chipButton.setVisibility(View.GONE);
    this.cameraButton.setVisibility(View.GONE);
    this.electionButton.setVisibility(View.GONE);
    this.bgmButton.setVisibility(View.GONE);
    this.settingButton.setVisibility(View.GONE);
    volumeButton.setVisibility(View.GONE);
        setRemoteLayout(View.GONE, View.GONE);
    this.remainTimeText.removeCallbacks(remainTimeUpdater);
    this.viewerCountText.removeCallbacks(viewerCountUpdater);
  }

  private void onCameraClick(View v) {
    if (this.listener != null) {
      listener.onCamera();
    }
  }

  private void onElectionClick(View v) {
    showVoteConfirm();
  }

  private void onSelectSongClick(View v) {
    if (this.listener != null) {
      listener.onSelectSong();
    }
  }

  private void onCancelSongClick(View v) {
    if (this.listener != null) {
      listener.onCancelSong();
    }
  }

  private void onSelectSongRightClick(View v) {
    if (this.listener != null) {
      listener.onSelectSong();
    }
  }

  private void onCancelSongRightClick(View v) {
    if (this.listener != null) {
      listener.onCancelSong();
    }
  }

  private void onSettingClick(View v) {
    if (this.listener != null) {
      listener.onSetting();
    }
  }

  private void onVolumeClick(View v) {
    if (this.listener != null) {
      listener.onVolume2();
    }
  }

  /**
   * Flips the local selection first, then tells the listener the new value, so the image and the
   * callback always agree.
   */
  private void onChipClick(View v) {
    this.chipSelected = !this.chipSelected;
    setChipImage(this.chipSelected);
    if (this.listener != null) {
      listener.onChipToggled(this.chipSelected);
    }
  }

  private void onVoteConfirmed() {
    sendElectionVote();
  }

  /**
   * Advances from the stored index. With three tracks the cycle runs -1 (off), 0, 1, 2, then 3 is
   * out of range and becomes -1, so the next press turns the music off.
   */
  public final void playNextBgm() {
    playBgm(prefs.getInt("KEY_CHAT_BGM", -1) + 1);
  }

  // An index past the last track turns the BGM off.
  public final void playBgm(int index) {
    // Without an activity no MediaPlayer can be created; returning here also leaves the stored
    // pref untouched.
    FragmentActivity a = getActivity();
    if (a == null)
      return;

    int num = Globals.bgmIds.length;
    if (index >= num)
      index = -1;

    // The index is saved before anything plays, so re-entering Chat state resumes the same choice
    // even if creation fails below.
    prefs.edit().putInt("KEY_CHAT_BGM", index).apply();

    if (index < 0) {
      stopBgm();
      bgmIndex = index;
      return;
    }

    // Re-entering Chat with the same stored index leaves the running track alone instead of
    // restarting it.
    if (index == bgmIndex)
      return;

    stopBgm();
    bgmIndex = index;
    // MediaPlayer.create returns null when it cannot prepare the resource; bgmIndex is still set,
    // so the same index will not be retried until it changes.
    mediaPlayer = MediaPlayer.create(a, Globals.bgmIds[index]);
    if (mediaPlayer != null) {
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setLooping(true);
      mediaPlayer.start();
    }
  }

  /**
   * Releases the player and clears bgmIndex, so a later playBgm with any valid index starts
   * afresh.
   */
  public void stopBgm() {
    bgmIndex = -1;
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  public void setState(RoomState s) {
    this.state = s;

    switch (s) {
      case None: {
        hideAllControls();
        break;
      }
      case Idle: {
        showIdle();
        break;
      }
      case Watch: {
        showWatch();
        break;
      }
      case Host: {
        showHost();
        break;
      }
      case Chat: {
        showChat();
        break;
      }
    }
  }

  public void refreshState() {
    setState(this.state);
  }

  /**
   * In each show method the election button's visibility is set before setRemoteLayout, because
   * setRemoteLayout reads it to choose between the center and right layouts.
   */
  public final void showIdle() {
    this.chipButton.setVisibility(View.GONE);
    this.cameraButton.setVisibility(View.GONE);
    this.electionButton.setVisibility(View.GONE);
    this.settingButton.setVisibility(View.VISIBLE);
    volumeButton.setVisibility(View.GONE);
    this.bgmButton.setVisibility(View.GONE);
        this.timeAndViewerLayout.setVisibility(View.GONE);
        setRemoteLayout(View.VISIBLE, View.GONE);
  }

  /**
   * Watch resets the chip to unselected on every entry, without notifying the listener.
   */
  public final void showWatch() {
    this.chipButton.setVisibility(View.VISIBLE);
    this.cameraButton.setVisibility(View.GONE);
    this.selectSongButton.setVisibility(View.VISIBLE);
    this.cancelSongButton.setVisibility(View.GONE);
    this.settingButton.setVisibility(View.VISIBLE);
    this.volumeButton.setVisibility(View.GONE);
    this.bgmButton.setVisibility(View.GONE);
    // When an election is active the button shows, and setRemoteLayout then moves the song buttons
    // to the right layout.
    this.electionButton.setVisibility(this.active ? View.VISIBLE : View.GONE);
        this.timeAndViewerLayout.setVisibility(View.GONE);
        setRemoteLayout(View.VISIBLE, View.GONE);

    this.chipSelected = false;
    setChipImage(false);
  }

  /**
   * Host shows the cancel-song button instead of select-song, always in the center layout since
   * the election button is hidden.
   */
  public final void showHost() {
    this.chipButton.setVisibility(View.GONE);
    this.cameraButton.setVisibility(View.VISIBLE);
    this.electionButton.setVisibility(View.GONE);
    this.settingButton.setVisibility(View.GONE);
    this.volumeButton.setVisibility(View.VISIBLE);
    this.bgmButton.setVisibility(View.GONE);
      this.timeAndViewerLayout.setVisibility(View.GONE);
      setRemoteLayout(View.GONE, View.VISIBLE);
  }

  /**
   * Chat is the only state that shows the time and viewer row, starts the ticker and plays music;
   * the song buttons stay hidden.
   */
  public final void showChat() {
    this.chipButton.setVisibility(View.GONE);
    this.cameraButton.setVisibility(View.GONE);
    this.electionButton.setVisibility(View.GONE);
      this.selectSongButton.setVisibility(View.GONE);
      this.cancelSongButton.setVisibility(View.GONE);
      this.bgmButton.setVisibility(View.VISIBLE);
      this.settingButton.setVisibility(View.VISIBLE);
    this.volumeButton.setVisibility(View.GONE);
    this.timeAndViewerLayout.setVisibility(View.VISIBLE);
    this.setRemoteLayout(View.GONE, View.GONE);
    this.remainTimeText.post(remainTimeUpdater);
      playBgm(this.prefs.getInt("KEY_CHAT_BGM", -1));
  }

  public void setListener(RoomListener listener) {
    this.listener = listener;
  }

  // Drawable resource ids for the selected and unselected chip images.
  public void setChipImage(boolean selected) {
    this.chipButton.setImageResource(
        selected ? 2131231403 : 2131231402
    );
  }

  /**
   * Select and cancel are kept mutually exclusive: showing select on both layouts hides cancel on
   * both. Passing GONE hides select without touching cancel.
   */
  public void setSelectSongVisibility(int v) {
    this.selectSongButton.setVisibility(v);
      this.selectSongRightButton.setVisibility(v);

      if (v == View.VISIBLE) {
      this.cancelSongButton.setVisibility(View.GONE);
          this.cancelSongRightButton.setVisibility(View.GONE);
    }
  }

  public void setCancelSongVisibility(int v) {
    this.cancelSongButton.setVisibility(v);
    this.cancelSongRightButton.setVisibility(v);

      if (v == View.VISIBLE){
          this.selectSongButton.setVisibility(View.GONE);
          this.selectSongRightButton.setVisibility(View.GONE);
      }
  }

  // Drawable resource ids for the camera on and off images.
  public void setCameraImage(boolean enabled) {
    if (enabled)
      this.cameraButton.setImageResource(2131231427);
    else
      this.cameraButton.setImageResource(2131231426);
  }

  /**
   * Only Chat state makes the row visible, so counts arriving in other states are not drawn.
   */
  public void refreshViewerCount() {
    if (timeAndViewerLayout.getVisibility() == View.VISIBLE)
      viewerCountText.post(viewerCountUpdater);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // All view fields are assigned here, so setState and the show and set methods need this to
    // have run first.
    View v = inflater.inflate(R.layout.fragment_karaoke_room_center, container, false);

    this.timeAndViewerLayout = v.findViewById(R.id.Layout_TimeAndViewer);
    this.timeAndViewerLayout.setVisibility(View.GONE);
    this.remainTimeText = v.findViewById(R.id.Text_RemainTime);
    this.viewerCountText = v.findViewById(R.id.Text_ViewerCount);
    this.chipButton = v.findViewById(R.id.Image_Chip_Button);
    this.chipButton.setVisibility(View.GONE);
    this.chipButton.setOnClickListener(this::onChipClick);
    this.cameraButton = v.findViewById(R.id.Button_Camera);
    // The camera starts with the same image that setCameraImage(false) uses.
    this.cameraButton.setImageResource(2131231426);
    this.cameraButton.setOnClickListener(this::onCameraClick);
    this.electionButton = v.findViewById(R.id.Button_Election);
    this.electionButton.setVisibility(View.GONE);
    this.electionButton.setOnClickListener(this::onElectionClick);

      this.remoteCenterLayout = v.findViewById(R.id.Layout_Remote_Center);
      this.remoteRightLayout = v.findViewById(R.id.Layout_Remote_Right);
    this.selectSongButton = v.findViewById(R.id.Button_Select_Song);
    this.selectSongButton.setOnClickListener(this::onSelectSongClick);
    this.cancelSongButton = v.findViewById(R.id.Button_Cancel_Song);
    this.cancelSongButton.setOnClickListener(this::onCancelSongClick);
      this.selectSongRightButton = v.findViewById(R.id.Button_Select_Song_Right);
    this.selectSongRightButton.setOnClickListener(this::onSelectSongRightClick);
      this.cancelSongRightButton = v.findViewById(R.id.Button_Cancel_Song_Right);
    this.cancelSongRightButton.setOnClickListener(this::onCancelSongRightClick);
    this.bgmButton = v.findViewById(R.id.Button_Bgm);
      this.bgmButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              playNextBgm();
          }
      });
      this.settingButton = v.findViewById(R.id.Button_Setting);
    this.settingButton.setOnClickListener(this::onSettingClick);
      this.volumeButton = v.findViewById(R.id.Button_Volume);
    this.volumeButton.setOnClickListener(this::onVolumeClick);
      return v;
  }

  @Override
  public void onDestroy() {
    stopBgm();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paused rather than released, so onResume can continue the same track.
    if (mediaPlayer != null)
      mediaPlayer.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The election status is refreshed on every resume, which also re-applies the current state
    // once the reply arrives.
    checkElection();

    if (mediaPlayer != null)
      mediaPlayer.start();
  }

  /**
   * Refuses with an info dialog when no tickets remain; otherwise asks for confirmation, and only
   * the right-button listener leads on to sendElectionVote.
   */
  public final void showVoteConfirm() {
    if (ticketCount <= 0) {
      showInfoDialog(getString(R.string.election_have_not_ticket));
      return;
    }

    MessageDialog dlg = MessageDialog.newInstanceWithButtons(getString(R.string.election_vote_confirm), getString(R.string.no), getString(R.string.yes));
    dlg.setRightListener(this::onVoteConfirmed);
    dlg.showDialog(getFragmentManager());
  }

  /**
   * Hides both layouts and all four song buttons first, then shows one layout and applies the two
   * visibility arguments to its select and cancel pair. Example: in Watch with an active election,
   * the right layout shows with select VISIBLE and cancel GONE.
   */
  public final void setRemoteLayout(int selectSongVisible, int cancelSongVisible) {
      this.remoteCenterLayout.setVisibility(View.GONE);
      this.remoteRightLayout.setVisibility(View.GONE);

      this.selectSongButton.setVisibility(View.GONE);
      this.cancelSongButton.setVisibility(View.GONE);
      this.selectSongRightButton.setVisibility(View.GONE);
      this.cancelSongRightButton.setVisibility(View.GONE);

      if (this.electionButton.getVisibility()==View.VISIBLE){
        this.remoteRightLayout.setVisibility(View.VISIBLE);
          this.selectSongRightButton.setVisibility(selectSongVisible);
          this.cancelSongRightButton.setVisibility(cancelSongVisible);
      }else{
        this.remoteCenterLayout.setVisibility(View.VISIBLE);
          this.selectSongButton.setVisibility(selectSongVisible);
          this.cancelSongButton.setVisibility(cancelSongVisible);
      }
    }



  /**
   * Casts one vote for the current room. It returns silently, without a spinner, when the session
   * has no selfId. Unlike checkElection, errors and failures show dialogs here. Success only
   * updates ticketCount, so the visible controls are not re-applied.
   */
  public final void sendElectionVote() {
    RoomSession itm = RoomSession.getInstance();
    if (itm.selfId == null)
      return;

    setProgressVisibility(View.VISIBLE);

    this.pendingRequest = app.getApiClient().newApiCall(handler, "election_vote");
    this.pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
      @Override
      public void onCancel() {
        pendingRequest = null;
        setProgressVisibility(View.GONE);
      }

      @Override
      public void onError() {
        pendingRequest = null;
        setProgressVisibility(View.GONE);
        showNetworkErrorDialog(null);
      }

      @Override
      public void onFailure(final JSONObject json) {
        pendingRequest = null;
        setProgressVisibility(View.GONE);
        createDialogFromJson(json);
      }

      @Override
      public void onSuccess(final JSONObject json) {
        pendingRequest = null;
        setProgressVisibility(View.GONE);

        JSONObject data = json.optJSONObject("data");
        ticketCount = data.optInt("ticket_count");
      }
    });

    this.pendingRequest.putString("user_id", itm.selfId);
    this.pendingRequest.putInt("karaoke_id", itm.getRoomId());

    this.pendingRequest.execute(false);
  }

  /**
   * Implemented by the host to act on the buttons; select and cancel clicks from both layouts map
   * to the same two methods.
   */
  public interface RoomListener {
    void onChipToggled(boolean selected);

    void onCamera();

    void onSelectSong();

    void onCancelSong();

    void onSetting();

    void onVolume2();
  }
}
