/*
 * Plays an ad video inside a centered frame sized from the ad config, drawing it through a
 * TextureView. The surface drives setup: once the texture is available the MediaPlayer is created
 * or reset, given its source and prepared asynchronously, and when the texture is destroyed the
 * player and Surface are released. onPrepared stores the duration in the progress timer and seeks
 * to startPosition without starting playback, and play or show then starts it. Player events and
 * timer ticks go to a single optional PlayerListener, and destroy tears everything down.
 */
package ad.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileInputStream;

import ad.sdk.log.Logger;
import ad.sdk.util.HandlerUtils;
import ad.sdk.util.StringUtils;

/**
 * Plays an ad video from a URL or a local file on a TextureView.
 */
public class VideoPlayerView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    public Context context;
    public AdConfig adConfig;
    public SurfaceTexture surfaceTexture;
    public MediaPlayer mediaPlayer;
    public boolean seekPending = false;
    /**
     * Forced to false for native ad types each time the player is prepared.
     */
    public boolean audible = true;
    /**
     * Position in milliseconds passed to seekTo once the player is prepared.
     */
    public int startPosition = 0;
    public PlayerListener listener;
    public TextureView textureView;
    private Surface surface;
    public Handler mainHandler; //update progress in main thread
    public CountdownTimer progressTimer;
    /**
     * Pushes the current playback position into the timer and reports the timer's progress.
     * startProgressUpdates schedules it once per call.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            progressTimer.setPosition(getPlaybackPosition());

            if (listener != null) {
                listener.onProgress(progressTimer.getProgress());
            }
        }
    };

    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            surfaceTexture = st;
            prepareMediaPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            releaseMediaPlayer();
            // Returning true means the TextureView releases the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }
    };

    public VideoPlayerView(Context context, AdConfig adConfig) {
        super(context);
        this.context = context;
        this.adConfig = adConfig;
        setupPlayer();
    }

    public final void setupPlayer() {
        //setup frame size from adInfo
        setLayoutParams(new FrameLayout.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER));
        setupHandlerAndTimer();

        textureView = new TextureView(context);
        // The TextureView gets the same params object as this frame, so it takes the same size and
        // centering.
        textureView.setLayoutParams(getLayoutParams());
        textureView.setSurfaceTextureListener(surfaceListener);
        addView(textureView);
    }

    public final void setupHandlerAndTimer() {
        mainHandler = new Handler(context.getMainLooper());
        progressTimer = new CountdownTimer(500L);
        progressTimer.setListener(new CountdownTimer.Listener() {
            @Override
            public void onTick(int counter, int duration) {
                if (listener != null) {
                    listener.onTick(counter, duration);
                }
            }
        });
    }

    public final void startProgressUpdates() {
        if (progressTimer != null) {
            // The progress snapshot runs 300 ms later, while the countdown timer starts right
            // away.
            HandlerUtils.postDelayed(mainHandler, progressUpdater, 300L);
            progressTimer.start();
        }
    }

    public final boolean isSurfaceAvailable() {
        return textureView != null && textureView.isAvailable();
    }

    public final void prepareMediaPlayer() {
        // Does nothing until the texture exists; the surface listener calls this again once it
        // does.
        if (isSurfaceAvailable()) {
            textureView.setVisibility(VISIBLE);

            FileInputStream fis = null;

            try {
                // Any earlier Surface is released before the current texture is wrapped, so only
                // one Surface is held at a time.
                if (surface != null) {
                    surface.release();
                }
                surface = new Surface(surfaceTexture);
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnSeekCompleteListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                } else {
                    // A reused player must be reset to the idle state before it can take a new
                    // data source.
                    mediaPlayer.reset();
                }

                if (AdConfig.AdType.NATIVE_AD == adConfig.getAdType() || AdConfig.AdType.NATIVE_AD_FLEX == adConfig.getAdType()) {
                    audible = false;
                }

                // The player exists at this point, so the volume is applied: half volume when
                // audible, zero otherwise.
                setVolumeEnabled(audible);

                // A non-empty URL wins; otherwise the local path is opened and passed in as a file
                // descriptor.
                if (StringUtils.isNotEmpty(adConfig.getVideoUrl())) {
                    mediaPlayer.setDataSource(context, Uri.parse(adConfig.getVideoUrl()));
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    fis = new FileInputStream(adConfig.getVideoPath());
                    mediaPlayer.setDataSource(fis.getFD());
                }

                mediaPlayer.setSurface(surface);
                mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                if (listener != null) {
                    listener.onError2();
                }
            } finally {
                // The stream can be closed after setDataSource because the player no longer needs
                // the caller's descriptor once that call returns.
                StringUtils.closeQuietly(fis);
            }
        }
    }

    public final void releaseMediaPlayer() {
        if (this.mediaPlayer != null) {
            // The player is released before the Surface it draws into.
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /*api for external control*/
    public void show() {
        // Starts an existing player. Without one, prepare runs, and playback waits for a later
        // play call.
        if (mediaPlayer != null) {
            play();
        } else {
            prepareMediaPlayer();
        }
    }

    public void play() {
        this.setVisibility(View.VISIBLE);

        // start is skipped when the video is already playing, which also avoids scheduling another
        // progress update.
        if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
            startProgressUpdates();
            setSeeking(false);
        }
    }

    /**
     * Resumes the progress timer and rewinds the video to the start.
     */
    public void resume() {
        this.setVisibility(View.VISIBLE);

        // Acts only when stopped: the timer resumes, but the player is not started here, only
        // rewound to 0.
        if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
            if (progressTimer != null) {
                progressTimer.resume();
            }
            seekTo(0);
        }
    }

    public boolean pause() {
        // Returns true only when the video was playing and has now been paused.
        if (isPlaying()) {
            this.mediaPlayer.pause();
            if (progressTimer != null) {
                progressTimer.pause();
            }
            return true;
        }

        return false;
    }

    public final void seekTo(int position) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.seekTo(position);
            setSeeking(false);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onCompletion2();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String errorStr = "Unknown media error";

        // MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_SERVER_DIED get their own messages, and any other
        // code is appended to the generic one, so a code of 5 logs "Unknown media error : 5".
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            errorStr = "Broadcast finished";
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            errorStr = "Media service died unexpectedly";
        } else {
            errorStr = errorStr + " : " + what;
        }

        Logger.error(errorStr);

        if (listener != null) {
            listener.onError2();
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (listener != null) {
            // The listener is told before the duration is stored, so getMediaDuration may not yet
            // reflect this video inside onPrepared2.
            listener.onPrepared2();
        }
        progressTimer.setDuration(this.mediaPlayer.getDuration());
        // Moves to startPosition but leaves the player paused until play is called.
        this.seekTo(startPosition);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (listener != null) {
            listener.onSeekComplete2();
        }
    }

    public boolean isPlaying() {
        return (this.mediaPlayer != null) && this.mediaPlayer.isPlaying();
    }

    public void resizeToVideo() {
        if (mediaPlayer != null && textureView != null) {
            // Passes the configured size and the video's own dimensions to AdUtils.computeSize,
            // then gives the resulting params to both this frame and the TextureView.
            Point size = AdUtils.computeSize(adConfig.getWidth(), adConfig.getHeight(),
                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
            textureView.setLayoutParams(getLayoutParams());
        }
    }

    public void fitVideoLayout() {
        if (mediaPlayer != null && textureView != null) {
            // Same computation and layout update as resizeToVideo.
            Point size = AdUtils.computeSize(adConfig.getWidth(), adConfig.getHeight(),
                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
            textureView.setLayoutParams(getLayoutParams());
        }
    }

    public void setStartPosition(int position) {
        this.startPosition = position;
    }

    public boolean isSeeking() {
        return this.seekPending;
    }

    public void setSeeking(boolean state) {
        this.seekPending = state;
    }

    public int getPlaybackPosition() {
        return (this.mediaPlayer != null) ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    public int getMediaDuration() {
        return (progressTimer != null) ? progressTimer.getDuration() : 0;
    }

    public boolean isAudible() {
        return audible;
    }

    /**
     * Only stores the flag; the volume changes through setVolumeEnabled or the next prepare.
     */
    public void setAudible(boolean audible) {
        this.audible = audible;
    }

    public void setVolumeEnabled(boolean enabled) {
        // With no player the call does nothing, and audible is left unchanged.
        if (this.mediaPlayer != null) {
            this.audible = enabled;

            if (this.audible) {
                this.mediaPlayer.setVolume(0.5F, 0.5F);
            } else {
                this.mediaPlayer.setVolume(0, 0);
            }
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        // Teardown runs in order: the texture reference, then the player and Surface, the pending
        // progress callback, the timer, and finally the child views and remaining references.
        if (textureView != null) {
            textureView.destroyDrawingCache();
            textureView = null;
        }

        releaseMediaPlayer();

        HandlerUtils.removeCallbacks(mainHandler, progressUpdater);
        if (progressTimer != null) {
            progressTimer.release();
            progressTimer = null;
        }

        removeAllViews();
        mainHandler = null;
        surfaceTexture = null;
        listener = null;
        adConfig = null;
        context = null;
    }

    //listener for callbacks on player ui
    public interface PlayerListener {
        void onPrepared2();

        void onCompletion2();

        void onSeekComplete2();

        void onError2();

        /**
         * counter and duration are passed straight through from the progress timer's onTick.
         */
        void onTick(int counter, int duration);

        void onProgress(int progress);
    }

}
