/*
 * Wraps an ExoPlayer that plays one local video file for a VAST ad and reports its lifecycle to a
 * Listener. The constructor builds the player paused at full volume, binds it to the PlayerView
 * and creates a file-backed progressive source. After load(), the first READY state moves
 * INITIALIZED to LOADED, builds a progress tracker from the duration and the ad's offset events,
 * and reports readiness. play() and pause() act only in LOADED and start or stop the tracker,
 * whose callbacks are forwarded to the Listener. An end while LOADED moves to ENDED; release() or
 * any player or load error moves to RELEASED and frees the player.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;

/**
 * VAST動画再生クラス
 */
public class VastPlayer {

    /**
     * イベントリスナ
     */
    public interface Listener {
        /**
         * 再生成功
         */
        void vastPlayerBecameReady();

        /**
         * 再生失敗
         */
        void vastPlayerFailedReady(Exception e);

        /**
         * 再生開始
         */
        void vastPlayerStarted();

        /**
         * 再生終了
         */
        void vastPlayerEnded();

        /**
         * 再生エラー
         */
        void vastPlayerErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> vastErrorUrls);

        /**
         * 再生中紐付けイベント発火(動画1/4到達時)
         */
        void vastPlayerReachedFirstQuartile();

        /**
         * 再生中紐付けイベント発火(動画1/2到達時)
         */
        void vastPlayerReachedMidpoint();

        /**
         * 再生中紐付けイベント発火(動画3/4到達時)
         */
        void vastPlayerReachedThirdQuartile();

        /**
         * 再生中紐付けイベント発火(動画終了到達時)
         */
        void vastPlayerReachedComplete();

        /**
         * 再生中紐付けイベント発火(秒数指定)
         */
        void vastPlayerReachedProgressOffset(List<String> hrefList);
    }

    /**
     * VastPlayerの状態
     */
    public enum State {
        /**
         * 初期化された状態
         */
        INITIALIZED,

        /**
         * 動画読み込みが完了し、再生可能な状態
         */
        LOADED,

        /**
         * 動画再生が完了した状態
         */
        ENDED,

        /**
         * 動画再生が終了し、クリーンアップされた状態
         */
        RELEASED
    }

    /**
     * Volume presets passed to setVolume, as a gain from 0.0 (silent) to 1.0 (full), with ON_DUCK
     * at 0.3.
     */
    public enum SoundState {
        /**
         * ミュートの時に適用
         */
        OFF(0.0f),

        /**
         * 動画再生中に他の音声を再生する場合に適用
         */
        ON_DUCK(0.3f),

        /**
         * 動画再生時に適用（フルvolume）
         */
        ON_FULL(1.0f);

        private final float volume;

        SoundState(float _volume) {
            this.volume = _volume;
        }

        public float getVolume() {
            return volume;
        }
    }

    private static final String TAG = "VastPlayer";

    /**
     * 再生定義
     */
    private SimpleExoPlayer exoPlayer;

    /**
     * 再生ソース定義
     */
    private ProgressiveMediaSource mediaSource;

    /**
     * 再生Viewコンポーネント定義
     */
    @NonNull
    private final PlayerView playerView;

    /**
     * リスナ
     */
    @NonNull
    private final Listener listener;

    /**
     * Vast Tracking（イベント紐付け計測）定義
     */
    @Nullable
    private VastProgressTracker progressTracker;

    /**
     * Vast Tracking（イベント紐付け計測）定義
     */
    @NonNull
    private final VastProgressTracker.Listener progressListener = new VastProgressTracker.Listener() {
        // Each tracker callback is logged and forwarded unchanged to the owner's listener;
        // videoViewStarted maps to vastPlayerStarted.
        @Override
        public void videoViewReachedFirstQuartile() {
            LorlevikInternalLog.d(TAG, "videoViewReachedFirstQuartile");
            listener.vastPlayerReachedFirstQuartile();
        }

        @Override
        public void videoViewReachedMidpoint() {
            LorlevikInternalLog.d(TAG, "videoViewReachedMidpoint");
            listener.vastPlayerReachedMidpoint();
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            LorlevikInternalLog.d(TAG, "videoViewReachedThirdQuartile");
            listener.vastPlayerReachedThirdQuartile();
        }

        @Override
        public void videoViewReachedComplete() {
            LorlevikInternalLog.d(TAG, "videoViewReachedComplete");
            listener.vastPlayerReachedComplete();
        }

        @Override
        public void videoViewReachedProgressOffset(@NonNull List<String> hrefList) {
            LorlevikInternalLog.d(TAG, "videoViewReachedProgressOffset");
            listener.vastPlayerReachedProgressOffset(hrefList);
        }

        @Override
        public void videoViewStarted() {
            LorlevikInternalLog.d(TAG, "videoViewStarted");
            listener.vastPlayerStarted();
        }
    };

    /**
     * 現在の再生位置を取得するためのDelegate
     */
    @NonNull
    private final VastProgressTracker.VideoPlayer progressVideoPlayerDelegate = new VastProgressTracker.VideoPlayer() {
        @Override
        public long getCurrentPosition() {
            // Throws once release() has nulled the player, so the tracker must stop first;
            // release() stops it before clearing the player.
            if (exoPlayer == null) {
                throw new IllegalStateException("Player already released");
            }
            return exoPlayer.getCurrentPosition();
        }
    };

    /**
     * 再生状態を定義
     */
    @NonNull
    private State state = State.INITIALIZED;

    /**
     * VAST再生のハンドラ
     */
    @NonNull
    private final Handler handler;

    /**
     * ExoPlayerEventListener
     */
    private final Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            LorlevikInternalLog.d(TAG, String.format(Locale.ROOT, "Timeline and/or manifest changed by reason of %d", reason));
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // Dispatches on the playback state only, ignoring playWhenReady; BUFFERING and IDLE
            // are only logged, and any other value throws.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    LorlevikInternalLog.d(TAG, "Video Buffering");
                    break;

                case Player.STATE_ENDED:
                    // onEnded acts only while LOADED, so an end that arrives before readiness or
                    // after release is dropped with a warning.
                    onEnded();
                    break;

                case Player.STATE_IDLE:
                    LorlevikInternalLog.d(TAG, "Video Idle");
                    break;

                case Player.STATE_READY:
                    // READY can arrive again after buffering, but onReady acts only on the first
                    // one, while the state is still INITIALIZED.
                    onReady();
                    break;

                default:
                    throw new IllegalStateException("Anomaly pattern detected!");
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Releasing first sets RELEASED before the listener runs, so play or pause calls made
            // from the listener are refused.
            release();

            // Reports a general linear error with the player's message, together with the ad's
            // error tracking URLs.
            listener.vastPlayerErrorOccurred(
                    new ErrorContainer(ErrorContainer.Code.VAST_ERROR_GENERAL_LINEAR_ERROR, error.getMessage()),
                    vastAd.errors
            );
        }
    };

    /**
     * ExoPlayerSourceEventListener
     */
    private final MediaSourceEventListener sourceListener = new MediaSourceEventListener() {
        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

            // A load failure releases everything and is reported as a failure to become ready, not
            // as a playback error.
            release();
            listener.vastPlayerFailedReady(error);
        }
    };

    @NonNull
    private final VastAd vastAd;

    /**
     * コンストラクター
     *
     * @param playerView View定義
     * @param videoUri   VAST DownloadのURI
     * @param handler    VAST再生ハンドラ
     * @param listener   VAST動画再生の各状態のイベントリスナ
     * @param vastAd     VastAd
     */
    public VastPlayer(@NonNull PlayerView playerView, @NonNull Uri videoUri,
                      @NonNull Handler handler, @NonNull Listener listener, @NonNull VastAd vastAd) {
        this.playerView = playerView;
        this.handler = handler;
        this.listener = listener;
        this.vastAd = vastAd;

        // The player starts paused, so nothing plays until load() and then play() are called.
        exoPlayer = new SimpleExoPlayer.Builder(playerView.getContext()).setTrackSelector(new DefaultTrackSelector(playerView.getContext())).build();
        exoPlayer.addListener(eventListener);
        exoPlayer.setPlayWhenReady(false);
        // Must come after the player is built, because setSoundState dereferences exoPlayer.
        setSoundState(SoundState.ON_FULL);

        playerView.setPlayer(exoPlayer);

        mediaSource = (new ProgressiveMediaSource.Factory(new FileDataSource.Factory())).createMediaSource(MediaItem.fromUri(videoUri));
        // Source events, including load errors, are delivered on the supplied handler.
        mediaSource.addEventListener(this.handler, sourceListener);
    }

    /**
     * 再生イベントポイント実装
     */
    private void configureProgressTracker() {
        // Runs from onReady, after the player has reached READY, so that getDuration() reflects
        // the loaded video; a 30000 ms video gives the tracker 30000 as its total.
        progressTracker = new VastProgressTracker(progressListener,
                progressVideoPlayerDelegate, new HandlerDispatcher(handler), exoPlayer.getDuration());

        // Offsets from both progress and timeSpentViewing tracking events are merged into one
        // list, and each is registered with its URI.
        List<VastHasOffsetTracking> offsetTrackingList = LorlevikUtils.createList(
                vastAd.getOffsetTrackingEventUris("progress"),
                vastAd.getOffsetTrackingEventUris("timeSpentViewing"));

        // VAST再生紐付けイベントポイントセット
        for (VastHasOffsetTracking offsetTracking: offsetTrackingList) {
            progressTracker.addCustomProgress(offsetTracking.offset, offsetTracking.uri);
        }
    }

    /**
     * 再生終了イベント
     */
    private void onEnded() {
        // ENDED is reachable only from LOADED; a second end, or one after release, is logged and
        // ignored.
        if (state != State.LOADED) {
            LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "end is not permitted, current state is %s", state));
            return;
        }
        state = State.ENDED;

        listener.vastPlayerEnded();
    }

    /**
     * 再生可能イベント
     */
    private void onReady() {
        if (state != State.INITIALIZED) {
            return;
        }

        state = State.LOADED;
        configureProgressTracker();
        listener.vastPlayerBecameReady();
    }

    /**
     * 再生中：現在の再生時間を取得（ミリ秒）
     *
     * @return VAST動画再生の現在のタイム再生（ミリ秒単位）
     */
    public long getCurrentTime() {
        // Returns 0 after release instead of throwing.
        if (exoPlayer == null) {
            return 0;
        }

        return exoPlayer.getCurrentPosition();
    }

    /**
     * VAST動画再生完了したかどうか
     *
     * @return 再生済の場合：True
     */
    public boolean isEnded() {
        return state == State.ENDED;
    }

    /**
     * VAST動画再生が終了したかどうか
     *
     * @return 再生および動画ファイル解放終了した場合：True
     */
    public boolean isReleased() {
        return state == State.RELEASED;
    }

    /**
     * VAST動画セット
     */
    public void load() {
        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        // Prepares the source and resets both position and player state; readiness is reported
        // later through the READY callback.
        exoPlayer.prepare(mediaSource, true, true);
    }

    /**
     * VAST動画一時停止
     */
    public void pause() {
        // Refused with a warning unless LOADED, so a pause before readiness, after the end or
        // after release does nothing.
        if (state != State.LOADED) {
            LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "pause is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        exoPlayer.setPlayWhenReady(false);
        // progressTracker is non-null here, because onReady builds it right after setting LOADED.
        progressTracker.stop();
    }

    /**
     * VAST動画再生
     */
    public void play() {
        if (state != State.LOADED) {
            LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "play is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        // Playback begins once buffered, and the tracker starts reporting offsets.
        exoPlayer.setPlayWhenReady(true);
        progressTracker.start();
    }

    /**
     * VAST動画再生完了/一時停止後のリソースクリーンアップ
     */
    public void release() {
        // Marks RELEASED first so that calls made during or after cleanup are refused; each
        // resource is null-checked, so a second call skips the source and the player.
        state = State.RELEASED;

        if (progressTracker != null) {
            progressTracker.stop();
        }

        // Detaches the view before the player is released.
        playerView.setPlayer(null);

        if (mediaSource != null) {
            mediaSource.removeEventListener(sourceListener);
            mediaSource = null;
        }

        if (exoPlayer != null) {
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }

    }

    public void setSoundState(SoundState soundState) {
        // Must be called before release(), while exoPlayer is still non-null.
        exoPlayer.setVolume(soundState.getVolume());
    }

}
