/*
 * Plays a peer's live karaoke stream in a MediaPlayer drawn on a SurfaceView, sized to keep the
 * video's aspect ratio. setMediaInfo must supply the peer id and URL before onActivityCreated. If
 * the peer is blocked, a confirmation dialog comes first; then playMedia runs. Setup failures and
 * most player errors call playMedia again after 1500 ms through a single retry slot, and stopMedia
 * clears the URL so later retries do nothing. A new surface is built on each resume, and the
 * current player is bound to it once its holder reports it created.
 */
package app.fragment.live;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import yudo.work.saitosan.R;

import app.ad.listener.Callback;
import app.ad.listener.CompleteListener;
import app.dialog.MessageDialog;
import app.karaoke.live.RoomSession;
import app.log2.Logger;
import app.model.user.User;

import yudo.work.saitosan.fragment.KaraokeRoomVideoUIFragment;

public class KaraokeViewerFragment extends UserActionFragment implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mediaPlayer;
    private String mediaUrl;

    private SurfaceView surfaceView;
    private FrameLayout surfaceParent;

    /**
     * The one pending retry; cancelRetry removes it from handler, so scheduling a new retry
     * replaces any earlier one.
     */
    private Runnable retryRunnable;
    /**
     * Last applied size as "WxH", used to skip relayout when the player reports the same size
     * again.
     */
    private String videoSize;

    private View loadingView;
    private FrameLayout rootLayout;

    private MessageDialog blockDialog;
    private KaraokeRoomVideoUIFragment roomFragment;
    private String peerUserId;
    /**
     * True between surfaceCreated and surfaceDestroyed; onStart binds the player only while it
     * holds.
     */
    private boolean surfaceReady;

    /**
     * Stops playback and shows the loading state without playing again. stopMedia clears the URL,
     * so playMedia stays a no-op until setMediaInfo supplies a new one.
     */
    public void restart() {
        stopMedia();

        showLoading();

        dismissBlockDialog();
    }

    public void stopMedia() {
        mediaUrl = null;
        cancelRetry();
        releasePlayer();
    }

    public void setMediaInfo(String peerUserId, String mediaUrl) {
        this.peerUserId = peerUserId;
        this.mediaUrl = mediaUrl;
    }

    /**
     * Does nothing without a URL or while detached. Any earlier player and pending retry are
     * dropped first, so only one player exists. The player prepares asynchronously and onPrepared
     * starts it, while attachSurface sets up the display in the meantime.
     */
    private void playMedia() {
        if (mediaUrl == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        cancelRetry();
        releasePlayer();

        showLoading();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        Logger.debug(tag, "playMedia: " + mediaUrl);
        try {
            mediaPlayer.setDataSource(mediaUrl);
            mediaPlayer.prepareAsync();

            attachSurface();
        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception from setDataSource or prepareAsync leaves the player unstarted and
            // retries in 1500 ms.
            scheduleRetry(1500);
        }
    }

    /**
     * The visibility change is posted through loadingView so it applies on the UI thread,
     * whichever thread calls this.
     */
    private void showLoading() {
        if(roomFragment != null) {
            roomFragment.showTitle(getString(R.string.loading));
        }

        if (loadingView != null) {
            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideLoading() {
        if(roomFragment != null) {
            roomFragment.hideTitle();
        }

        if (loadingView != null) {
            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        checkBlockAndPlay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootLayout = (FrameLayout) inflater.inflate(yudo.work.saitosan.R.layout.fragment_karaoke_room_video_viewer, container, false);
        rootLayout.setClickable(false);

        loadingView = rootLayout.findViewById(yudo.work.saitosan.R.id.View_Loading);
        surfaceParent = rootLayout.findViewById(yudo.work.saitosan.R.id.Surface_View_Parent);

        return rootLayout;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug(tag, "on media error. what:" + what + " extra: " + extra + " mp: " + mp);

        // these codes are not retried
        switch (extra) {
            case -19:
            case -38:
                break;
            default:
                scheduleRetry(1500);
                break;
        }
        // Returning false leaves the error unhandled, which makes MediaPlayer call an
        // OnCompletionListener; playMedia registers none.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Results for a detached fragment are ignored; otherwise the loading state ends and the
        // prepared player becomes the current one.
        if (!isAdded()) {
            return;
        }

        hideLoading();

        mp.start();

        mediaPlayer = mp;
    }

    /**
     * Resets before releasing, and nulls the field so later surface callbacks skip the player.
     */
    private void releasePlayer() {
        cancelRetry();

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // attachSurface builds a surface only while resumed, so resuming is what creates one when
        // playMedia ran earlier.
        attachSurface();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebinds the player only if the surface still exists.
        if (mediaPlayer != null && surfaceReady) {
            if (surfaceView != null) {
                try {
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Detaches this fragment from the holder before stopping, so further holder events for
        // that surface do not reach it.
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onStop();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        applyVideoSize(width, height);
    }

    private void checkBlockAndPlay() {
        dismissBlockDialog();

        // The block check runs only when app is set; otherwise playback starts directly.
        if(app != null && app.getLoginUser().isBlocked(peerUserId)) {
            showBlockDialog(new Callback() {
                @Override
                public void call() {
                    playMedia();
                }
            });
        } else {
            playMedia();
        }
    }

    /**
     * If the peer is not in the room session, no dialog appears and the callback never runs, so
     * playback does not start. The dialog cannot be cancelled, so a button must be chosen: the
     * first listener only hides the loading state, and the second runs the callback, which plays.
     */
    private void showBlockDialog(final Callback callback) {
        User peer = RoomSession.getInstance().getMember(peerUserId);
        if (peer == null) {
            return;
        }
        blockDialog = MessageDialog.newInstanceWithButtons(
                String.format(getString(yudo.work.saitosan.R.string.blocked_user_view_karaoke_quest), peer.displayName(getResources()))
                , getString(R.string.no)
                , getString(R.string.yes)
        );
        blockDialog.setListeners(new CompleteListener() {
            @Override
            public void onComplete() {
                hideLoading();
            }
        }, new CompleteListener() {
            @Override
            public void onComplete() {
                callback.call();
            }
        });
        blockDialog.setCancelable(false);
        blockDialog.showDialogWithTag(getFragmentManager(), null);
    }

    /**
     * Old surfaces are always removed. A new one is added only while resumed, and its
     * surfaceCreated callback binds the player.
     */
    private void attachSurface() {
        surfaceParent.removeAllViews();
        if (isResumed()) {
            surfaceView = new SurfaceView(getActivity());
            surfaceView.getHolder().addCallback(this);

            surfaceParent.addView(surfaceView);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;

        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;

        // The player is detached from the destroyed surface, and applyVideoSize skips resizing
        // until a new surface exists.
        surfaceView = null;

        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    private void scheduleRetry(int delay) {
        cancelRetry();

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                playMedia();
            }
        };

        handler.postDelayed(retryRunnable, delay);
    }

    private void cancelRetry() {
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * Fits the video inside rootLayout at its aspect ratio and centres it. Example: a 1080x1920
     * box and a 640x360 video give 0.5625 < 1.78, so ratio = 1080/640 = 1.6875 and the surface
     * becomes 1080x607. Zero sizes or a missing surface are ignored.
     */
    private void applyVideoSize(int width, int height) {
        if (surfaceView == null || width == 0 || height == 0) {
            return;
        }

        String sizeString = width + "x" + height;
        if (sizeString.equals(videoSize)) {
            return;
        }

        videoSize = sizeString;

        float boxWidth = rootLayout.getWidth();
        float boxHeight = rootLayout.getHeight();

        float surfaceWidth, surfaceHeight, ratio;
        surfaceWidth = width;
        surfaceHeight = height;

        if (boxWidth / boxHeight < surfaceWidth / surfaceHeight) {
            ratio = boxWidth / surfaceWidth;
            boxHeight = ratio * surfaceHeight;
        } else {
            ratio = boxHeight / surfaceHeight;
            boxWidth = ratio * surfaceWidth;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) boxWidth, (int) boxHeight, Gravity.CENTER);
        surfaceView.setLayoutParams(params);
    }

    private void dismissBlockDialog() {
        if (blockDialog != null) {
            blockDialog.closeDialog();
            blockDialog = null;
        }
    }
}
