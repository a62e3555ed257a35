/*
 * Shows one ad inside a FrameLayout: a video player or an HTML playable, plus an end card, a
 * clickable card, a privacy card and small overlay controls, all built once from an AdConfig in
 * the constructor. The viewStatus field tracks the lifecycle, and many methods check it before
 * acting, so calls that arrive in the wrong state are ignored. Player and card callbacks lead back
 * into the same few methods (startPlayback, pause, resume, finishAd, close), which report to an
 * AdViewListener that may be null. For native non-HTML ads, a handler re-checks on-screen
 * visibility once a second to pause or resume playback. release() tears everything down and leaves
 * the view unusable.
 */
package ad.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import ad.sdk.util.HandlerUtils;
import ad.sdk.util.StringUtils;

public class AdView2 extends FrameLayout {

    /**
     * Passed to listener.onError. Each card listener picks the *_LOAD_ERROR value when the network
     * is available and the *_INVALID_URL value when it is not.
     */
    public enum ErrorType {
        NETWORK_ERROR,
        MOVIE_PLAYER_ERROR,
        END_CARD_INVALID_URL,
        END_CARD_LOAD_ERROR,
        CLICKABLE_CARD_INVALID_URL,
        CLICKABLE_CARD_LOAD_ERROR,
        PRIVACY_CARD_INVALID_URL,
        PRIVACY_CARD_LOAD_ERROR,
        PLAY_STORE_LOAD_ERROR,
        UNEXPECTED_ERROR
    }

    /**
     * Passed to listener.onEvent. For each card, the *_LOAD value is sent when onLoaded gets a
     * non-null url and the card reports isLoaded(); otherwise the plain card value is sent.
     */
    public enum EventType {
        MOVIE_DISPLAY,
        CLICKABLE_EVENT,
        CLICKABLE_CARD,
        CLICKABLE_CARD_LOAD,
        END_CARD,
        END_CARD_LOAD,
        PRIVACY_EVENT,
        PRIVACY_CARD,
        PRIVACY_CARD_LOAD,
        PLAYABLE,
    }

    /**
     * Normal flow is NONE, then PLAY (onResume), then PLAYBACK (startPlayback), then PAUSE and
     * RESUME back to PLAYBACK, then FINISH. SKIP and CLOSE come from skip() and close().
     */
    public enum ViewStatus {
        NONE,
        PLAY,
        PLAYBACK,
        PAUSE,
        RESUME,
        SKIP,
        FINISH,
        CLOSE,
        ERROR
    }

    /**
     * Many methods are guarded on this value, and release() sets it to null.
     */
    public ViewStatus viewStatus = ViewStatus.NONE;

    public FrameLayout backgroundLayer;
    public VideoPlayerView moviePlayer;
    public AdOverlayView playableView;

    public CardView endCard;
    public CardView clickableCard;
    public CardView privacyCard;

    public CloseButtonView thumbnail;
    public CountdownView countdown;
    public SoundButton soundButton;
    public TipView skipButton;

    public Context context;
    public AdConfig adConfig;
    public AdViewListener listener;

    /**
     * Created in initViews only for native non-HTML ads; scheduleAutoClose and cancelAutoClose
     * check the same condition, so it is used only in that case.
     */
    public Handler handler;

    /**
     * Set once startPlayback actually starts playing. The visibility task uses it to choose
     * between a first start and resume(false).
     */
    public boolean started = false;
    /**
     * True once the video is prepared, or from construction for HTML ads. With it set,
     * pauseIfVisible may pause and showEndCardIfReady resumes, and startPlayback still runs after
     * FINISH.
     */
    public boolean endCardPending = false;
    public boolean logoShown = false;
    public boolean thumbnailShown = false;
    /**
     * While either card is open, onResume, showEndCardIfReady and pauseIfVisible do nothing, so
     * the paused state set when the card opened is left alone.
     */
    public boolean clickableOpen = false;
    public boolean privacyOpen = false;
    /**
     * Becomes true once the skip button's show time is reached. onClickableEvent acts only while
     * it is true, and replay() clears it so the button can appear again.
     */
    public boolean clickableEventPending = false;
    /**
     * Cleared when the visibility task pauses an off-screen native ad and set again when it plays.
     * While false, native ads skip restarting after a seek and showEndCardIfReady returns early.
     */
    public boolean canClose = true;

    /**
     * Copied from the thumbnail button size in addCountdown and reused to size the countdown and
     * the TipView. They stay 0 when there is no thumbnail.
     */
    public int cardWidth;
    public int cardHeight;
    /**
     * Taken from the countdown's overlay position so that the TipView placed in addClickableCard
     * does not overlap it; 0 when there is no countdown.
     */
    public int overlayX;
    public int overlayY;
    public boolean soundOn = false;

    // Checks visibility once a second: plays or resumes the movie while the view is mostly on screen, pauses it otherwise.
    public Runnable autoCloseTask = new Runnable() {
        @Override
        public void run() {
            // The UI work below must run through an Activity, so any other Context stops the loop
            // without posting again.
            if (context == null || !(context instanceof Activity)) {
                return;
            }
            // Once the view is detached or released, the task ends here and is not re-posted.
            if (getParent() == null || moviePlayer == null) {
                return;
            }
            Activity activity = (Activity) context;
            if (isMostlyVisible()) {
                HandlerUtils.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (moviePlayer == null) {
                            return;
                        }
                        if (moviePlayer.isPlaying() || moviePlayer.isSeeking()) {
                            return;
                        }
                        // The task was scheduled before anything played, so the first time the
                        // view is visible it starts playback instead of resuming.
                        if (!started) {
                            startPlayback();
                        } else {
                            resume(false);
                        }
                        // Marks the ad as on screen again, so showEndCardIfReady and
                        // onSeekComplete2 are no longer blocked.
                        canClose = true;
                    }
                });
            } else {
                HandlerUtils.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (moviePlayer == null) {
                            return;
                        }
                        // Pauses only real playback. A player that is seeking is left alone, which
                        // keeps it from being paused halfway through a seek.
                        if (moviePlayer.isPlaying() && !moviePlayer.isSeeking()) {
                            pause(false);

                            canClose = false;
                        }
                    }
                });
            }
            // Re-posts itself, so the check repeats every second until cancelAutoClose removes it
            // or one of the early returns above ends it.
            HandlerUtils.postDelayed(handler, autoCloseTask, 1000);
        }
    };

    /**
     * Builds all child views at once. The context is later cast to Activity for UI-thread work, so
     * it should be an Activity.
     */
    public AdView2(Context context, AdConfig adConfig) {
        super(context);
        this.context = context;
        this.adConfig = adConfig;
        initViews();
    }

    private void setViewStatus(ViewStatus viewStatus) {
        this.viewStatus = viewStatus;
    }

    /**
     * Acts only from PAUSE and not while the player is seeking. Status passes through RESUME and
     * ends at PLAYBACK only if a player or playable exists; at most one does, since one is built
     * only for HTML ads and the other only for non-HTML ads. With scheduleClose set, the
     * visibility loop is restarted.
     */
    public final void resume(boolean scheduleClose) {
        if (ViewStatus.PAUSE != viewStatus || (moviePlayer != null && moviePlayer.isSeeking())) {
            return;
        }
        setViewStatus(ViewStatus.RESUME);

        if (listener != null) {
            listener.onResume();
        }
        if (moviePlayer != null) {
            moviePlayer.resume();
            setViewStatus(ViewStatus.PLAYBACK);
        }

        if (playableView != null) {
            playableView.pauseTimerResume();
            setViewStatus(ViewStatus.PLAYBACK);
        }
        if (scheduleClose) {
            scheduleAutoClose();
        }
    }

    /**
     * Does nothing while a card is open, or while a native ad is off screen. After FINISH it
     * restarts the end card; if the video has been prepared, it resumes playback and the
     * visibility loop.
     */
    public void showEndCardIfReady() {
        if (clickableOpen || privacyOpen || (isNativeAd() && !canClose)) {
            return;
        }
        if (endCard != null && ViewStatus.FINISH == viewStatus) {
            endCard.start();
        }
        if (endCardPending) {
            resume(true);
        }
    }

    /**
     * Shows the thumbnail button once, the first time elapsed time reaches the configured
     * thumbnail time. For example, with a thumbnail time of 3000, ticks at 2900 and 3100 make it
     * show on the second tick, and thumbnailShown stops it from being shown again.
     */
    public final void showThumbnailAt(int time2) {
        VideoInfo videoInfo = adConfig.getVideoInfo();
        if (!thumbnailShown && videoInfo != null && videoInfo.getThumbnailTime() <= time2) {
            if (thumbnail != null) {
                thumbnail.setVisibility(View.VISIBLE);
            }
            thumbnailShown = true;
        }
    }

    /**
     * Pauses as pauseIfVisible does and, when that pause succeeds, marks the player as seeking.
     * That makes the visibility task and resume() leave it paused until onResume clears the flag.
     */
    public void onViewVisible() {
        if (pauseIfVisible() && moviePlayer != null) {
            moviePlayer.setSeeking(true);
        }
    }

    /**
     * Returns true only if it really paused playback. It stops a running end card first, and
     * pauses only once endCardPending is set.
     */
    public boolean pauseIfVisible() {
        if (clickableOpen || privacyOpen) {
            return false;
        }
        if (endCard != null && ViewStatus.FINISH == viewStatus) {
            endCard.stop();
        }
        if (endCardPending) {
            return pause(true);
        }
        return false;
    }

    /**
     * cancelAutoClose runs first because it reads adConfig and handler, both of which are cleared
     * below. The privacy card lives in its own window, so it is removed from the WindowManager
     * before it is released.
     */
    public void release() {
        cancelAutoClose();
        if (moviePlayer != null) {
            moviePlayer.destroy();
            moviePlayer = null;
        }
        if (playableView != null) {
            playableView.release();
            playableView = null;
        }
        if (endCard != null) {
            endCard.release();
            endCard = null;
        }
        if (clickableCard != null) {
            clickableCard.release();
            clickableCard = null;
        }
        if (privacyCard != null) {
            if (windowManager != null) {
                windowManager.removeViewImmediate(privacyCard);
            }
            hidePrivacyCard();
            privacyCard.release();
            privacyCard = null;
        }
        if (thumbnail != null) {
            thumbnail.release();
            thumbnail = null;
        }
        if (countdown != null) {
            countdown.release();
            countdown = null;
        }
        if (skipButton != null) {
            skipButton.release();
            skipButton = null;
        }
        if (soundButton != null) {
            soundButton.release();
            soundButton = null;
        }
        removeAllViews();
        handler = null;
        viewStatus = null;
        listener = null;
        adConfig = null;
        context = null;
        StringUtils.clear();
    }

    /**
     * Order matters. Children added later are drawn on top in a FrameLayout. The thumbnail must
     * exist before addCountdown reads its size, the countdown before addClickableCard reads its
     * overlay position, and both before addSoundButton works out its margin.
     */
    public final void initViews() {
        setLayoutParams(new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER));
        if (isNativeAd() && !isHtmlAd()) {
            handler = HandlerUtils.createHandler("sample_native_ad_view");
        }
        addBackgroundLayer();
        addMoviePlayer();
        addPlayableView();
        addEndCard();
        addThumbnail();
        addCountdown();
        addClickableCard();
        addSoundButton();
    }

    /**
     * Flex native ads get a transparent root with a black layer at half alpha behind the content;
     * all other types get a solid black background.
     */
    public final void addBackgroundLayer() {
        if (AdConfig.AdType.NATIVE_AD_FLEX == adConfig.getAdType()) {

            setBackgroundColor(Color.TRANSPARENT);

            backgroundLayer = new FrameLayout(context);
            backgroundLayer.setBackgroundColor(Color.BLACK);
            backgroundLayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            backgroundLayer.setAlpha(0.5f);
            addView(backgroundLayer);
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * HTML native ads get no end card, and other ads get one only when an end card URL is set.
     * Store controls are hidden for no-video and HTML ads, and the logo for native ads. The card
     * starts invisible until showEndCard.
     */
    public final void addEndCard() {
        if (isHtmlAd() && AdConfig.AdType.NATIVE_AD == adConfig.getAdType()) {
            return;
        }
        if (StringUtils.isNotEmpty(adConfig.getEndCardUrl())) {
            endCard = new CardView(context, adConfig, AdCard.CardType.END_CARD);
            endCard.setVisibility(INVISIBLE);
            // Store controls are only offered when there is a video and the ad is not HTML.
            boolean storeControls = !adConfig.isNoVideo() && !isHtmlAd();
            boolean logo = AdConfig.AdType.NATIVE_AD != adConfig.getAdType();
            endCard.setControls(storeControls, logo);
            endCard.setListener(new CardView.CardListener() {
                @Override
                public void onClose() {
                    close();
                }

                @Override
                public void onReplay() {
                    replay();
                }

                @Override
                public void onLoaded(String url) {
                    if (url != null && endCard.isLoaded()) {
                        sendEvent(EventType.END_CARD_LOAD);
                    } else {
                        sendEvent(EventType.END_CARD);
                    }
                }

                @Override
                public void onError(String url, boolean trackerError) {
                    // Errors from trackers are dropped, so only load failures of the card itself
                    // reach the listener.
                    if (listener == null || trackerError) {
                        return;
                    }
                    if (StringUtils.isNetworkAvailable(context)) {
                        listener.onError(ErrorType.END_CARD_LOAD_ERROR, url);
                    } else {
                        listener.onError(ErrorType.END_CARD_INVALID_URL, url);
                    }
                }
            });
            addView(endCard);
        }
    }

    /**
     * Needs a thumbnail URL and a video URL. Pressing the thumbnail opens the privacy card, so
     * that card is built first. showThumbnailAt(0) shows the thumbnail at once when its time is 0
     * or less.
     */
    public final void addThumbnail() {
        VideoInfo thumb = adConfig.getVideoInfo();
        if (thumb == null || !StringUtils.isNotEmpty(thumb.getThumbnailUrl()) || thumb.getVideoUrl() == null) {
            return;
        }
        addPrivacyCard();
        thumbnail = new CloseButtonView(context, adConfig);
        thumbnail.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                showPrivacyCard();
            }
        });
        thumbnail.setVisibility(INVISIBLE);
        addView(thumbnail);
        showThumbnailAt(0);
    }

    /**
     * Built hidden (GONE) and not added as a child. showPrivacyCard later attaches it to its own
     * window.
     */
    public final void addPrivacyCard() {
        privacyCard = new CardView(context, adConfig, AdCard.CardType.PRIVACY_CARD);
        privacyCard.setControls(false, true);
        privacyCard.setListener(new CardView.CardListener() {
            @Override
            public void onReplay() {
            }

            @Override
            public void onClose() {
                hidePrivacyCard();
            }

            @Override
            public void onLoaded(String url) {
                if (url != null && privacyCard.isLoaded()) {
                    sendEvent(EventType.PRIVACY_CARD_LOAD);
                } else {
                    sendEvent(EventType.PRIVACY_CARD);
                }
            }

            @Override
            public void onError(String url, boolean trackerError) {
                if (listener == null || trackerError) {
                    return;
                }
                if (StringUtils.isNetworkAvailable(context)) {
                    listener.onError(ErrorType.PRIVACY_CARD_LOAD_ERROR, url);
                } else {
                    listener.onError(ErrorType.PRIVACY_CARD_INVALID_URL, url);
                }
            }
        });
        privacyCard.setVisibility(GONE);
    }

    /**
     * A countdown exists only when the overlay config is enabled, and pressing it calls skip().
     * showLogoAt(0) shows it immediately if its show time is 0 or less.
     */
    public final void addCountdown() {
        if (adConfig.isNoVideo() || isHtmlAd()) {
            return;
        }
        if (thumbnail != null) {
            cardWidth = thumbnail.getButtonWidth();
            cardHeight = thumbnail.getButtonHeight();
        }
        OverlayConfig overlayConfig = adConfig.getOverlayConfig();
        if (overlayConfig != null && overlayConfig.isEnabled()) {
            countdown = new CountdownView(context, adConfig, cardWidth, cardHeight);
            countdown.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    skip();
                }
            });
            countdown.setVisibility(INVISIBLE);
            addView(countdown);
        }
        showLogoAt(0);
    }

    /**
     * Resumes playback and reschedules the visibility loop before hiding the card. The card stays
     * attached to its window and is only set to GONE.
     */
    public final void hidePrivacyCard() {
        privacyOpen = false;
        resume(true);
        privacyCard.stop();
        privacyCard.setVisibility(GONE);
    }

    /**
     * An embedded card is built only for http or https URLs. For any other valid URL,
     * clickableCard stays null and openClickableCard opens the link outside the view instead. The
     * TipView trigger is left out when the position is FULL_SCREEN; in that case the movie
     * click-through is the way in.
     */
    public final void addClickableCard() {
        if (adConfig.isNoVideo() || isHtmlAd()) {
            return;
        }
        ClickableConfig clickableConfig = adConfig.getClickableConfig();
        if (clickableConfig != null) {
            if (clickableConfig.isEnabled() && StringUtils.isNotEmpty(clickableConfig.getUrl()) && AdUtils.isValidUrl(clickableConfig.getUrl())) {
                String url = clickableConfig.getUrl();
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    clickableCard = new CardView(context, adConfig, AdCard.CardType.CLICKABLE_CARD);
                    clickableCard.setVisibility(INVISIBLE);
                    clickableCard.setControls(false, true);
                    clickableCard.setListener(new CardView.CardListener() {
                        @Override
                        public void onReplay() {

                        }

                        @Override
                        public void onClose() {
                            hideClickableCard();
                        }

                        @Override
                        public void onLoaded(String url) {
                            if (url != null && clickableCard.isLoaded()) {
                                sendEvent(EventType.CLICKABLE_CARD_LOAD);
                            } else {
                                sendEvent(EventType.CLICKABLE_CARD);
                            }
                        }

                        @Override
                        public void onError(String url, boolean trackerError) {
                            if (listener == null || trackerError) {
                                return;
                            }
                            if (StringUtils.isNetworkAvailable(context)) {
                                listener.onError(ErrorType.CLICKABLE_CARD_LOAD_ERROR, url);
                            } else {
                                listener.onError(ErrorType.CLICKABLE_CARD_INVALID_URL, url);
                            }
                        }
                    });
                    addView(clickableCard);
                }
                // The TipView is placed using the countdown's overlay offsets so the two do not
                // collide.
                if (ClickableConfig.ClickablePosition.FULL_SCREEN != clickableConfig.getPosition()) {
                    if (countdown != null) {
                        overlayX = countdown.getOverlayX();
                        overlayY = countdown.getOverlayY();
                    }
                    skipButton = new TipView(context, adConfig, cardWidth, cardHeight, overlayX, overlayY);
                    skipButton.setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            onClickableEvent();
                        }
                    });
                    skipButton.setVisibility(INVISIBLE);
                    addView(skipButton);
                }
                showSkipButton(0);
            }
        }
    }

    public final boolean isNativeAd() {
        return AdConfig.AdType.NATIVE_AD == adConfig.getAdType();
    }

    /**
     * The margin pushes the sound button below any controls in the left-top corner. For example, a
     * countdown at LEFT_TOP with overlayY 40 and a TipView at LEFT_TOP with tip height 30 give a
     * margin of 70.
     */
    public final void addSoundButton() {
        if (adConfig.isNoVideo() || isHtmlAd() || !adConfig.hasSoundButton()) {
            return;
        }
        soundButton = new SoundButton(context);
        int margin = 0;
        if (countdown != null && adConfig.getOverlayConfig() != null) {
            if (adConfig.getOverlayConfig().getCorner().equals(OverlayConfig.OverlayCorner.LEFT_TOP)) {
                margin += countdown.getOverlayY();
            }
        }
        if (skipButton != null && adConfig.getClickableConfig() != null) {
            if (adConfig.getClickableConfig().getPosition().equals(ClickableConfig.ClickablePosition.LEFT_TOP)) {
                margin += skipButton.getTipHeight();
            }
        }
        setSountButtonMargin(margin);
        // When the player starts muted, its volume flag, the listener and the button are all set
        // to that muted state.
        if (moviePlayer != null) {
            if (!moviePlayer.isAudible()) {

                moviePlayer.setVolumeEnabled(moviePlayer.isAudible());
                if (listener != null) {
                    listener.onSoundChanged(moviePlayer.isAudible());
                }
                soundButton.setSoundOn(moviePlayer.isAudible());
            }
        }
        soundButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {

                if (moviePlayer != null) {

                    // isSoundOn() is read before the button is flipped on the last line, so the
                    // player, the listener and the button all get the same new value.
                    moviePlayer.setVolumeEnabled(!soundButton.isSoundOn());
                }
                if (listener != null) {
                    listener.onSoundChanged(!soundButton.isSoundOn());
                }

                soundButton.setSoundOn(!soundButton.isSoundOn());
            }
        });
        addView(soundButton);
    }

    // Restarts the one-second visibility check; only native (non-HTML) ads use it.
    public final void scheduleAutoClose() {
        if (!isNativeAd() || isHtmlAd()) {
            return;
        }
        cancelAutoClose();
        HandlerUtils.postDelayed(handler, autoCloseTask, 1000);
    }

    /**
     * The guard matches scheduleAutoClose, so non-native and HTML ads, which have no handler,
     * never touch one.
     */
    public final void cancelAutoClose() {
        if (!isNativeAd() || isHtmlAd()) {
            return;
        }
        HandlerUtils.removeCallbacks(handler, autoCloseTask);
    }

    /**
     * Builds the player for non-HTML ads that have video.
     */
    public final void addMoviePlayer() {
        if (adConfig.isNoVideo() || isHtmlAd()) {
            return;
        }
        moviePlayer = new VideoPlayerView(context, adConfig);
        moviePlayer.setListener(new VideoPlayerView.PlayerListener() {
            @Override
            public void onError2() {
                sendError(ErrorType.MOVIE_PLAYER_ERROR, null);
            }

            // Each tick reveals any timed overlays whose time has been reached and passes progress
            // on in milliseconds.
            @Override
            public void onTick(int durationMS, int elapsedMS) {
                showLogoAt(elapsedMS);
                showThumbnailAt(elapsedMS);
                showSkipButton(elapsedMS);
                if (listener != null) {
                    listener.onProgress(durationMS, elapsedMS);
                }
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSeekComplete2() {
                // A seek that ends while a native ad is off screen does not restart playback; the
                // visibility task does that later.
                if (isNativeAd() && !canClose) {
                    return;
                }
                startPlayback();
            }

            @Override
            public void onPrepared2() {
                if (listener != null) {
                    listener.onStart();
                }
                // Setting this allows pauseIfVisible to pause and showEndCardIfReady to resume
                // from now on.
                endCardPending = true;
            }

            @Override
            public void onCompletion2() {
                // A second completion after FINISH is ignored, so onFinish and the end card are
                // not repeated.
                if (ViewStatus.FINISH == viewStatus) {
                    return;
                }

                onPlaybackComplete();
            }
        });
        moviePlayer.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Taps count only during playback. A tap always sends MOVIE_DISPLAY and opens the
                // clickable target only when click-through is configured.
                if (moviePlayer.isPlaying()) {
                    sendEvent(EventType.MOVIE_DISPLAY);
                    ClickableConfig clickableConfig = adConfig.getClickableConfig();
                    if (clickableConfig != null && clickableConfig.isClickThrough()) {
                        onClickableEvent();
                    }
                }
            }
        });
        addView(moviePlayer);
    }

    /**
     * Ignored until the skip button's show time has passed, so early taps on the video do nothing.
     */
    public final void onClickableEvent() {
        if (!clickableEventPending) {
            return;
        }
        sendEvent(EventType.CLICKABLE_EVENT);
        openClickableCard();
    }

    /**
     * Delegates to AdUtils.isViewVisible with the value 50. Both startPlayback and the visibility
     * task decide on it.
     */
    public final boolean isMostlyVisible() {
        return AdUtils.isViewVisible(this, 50);
    }

    /**
     * HTML ads only. endCardPending is set at once because there is no prepare step; the
     * playable's callbacks move the status to PLAYBACK and FINISH.
     */
    public final void addPlayableView() {
        if (!isHtmlAd()) {
            return;
        }
        endCardPending = true;
        playableView = new AdOverlayView(context, adConfig);
        playableView.setListener(new AdOverlayView.AdListener2() {
            @Override
            public void onAdStarted() {
                // The playable may report start more than once; only the first report moves the
                // status and calls onPlay.
                if (ViewStatus.PLAYBACK == viewStatus) {
                    return;
                }
                if (listener != null) {
                    setViewStatus(ViewStatus.PLAYBACK);
                    listener.onPlay();
                }
            }

            @Override
            public void onAdFinished() {
                if (ViewStatus.FINISH == viewStatus) {
                    return;
                }
                if (listener != null) {
                    setViewStatus(ViewStatus.FINISH);
                    listener.onFinish(true);
                }
            }

            @Override
            public void onCloseClicked() {
                finishAd();
            }

            @Override
            public void onAdFailed() {
                if (listener != null) {
                    listener.onEvent(EventType.PLAYABLE);
                }
            }

            @Override
            public void onTick(int timeLeftInSeconds, int totalInSeconds) {
                if (listener != null) {
                    // Converts a countdown into progress: with 10 of 30 seconds left, the listener
                    // gets onProgress(30, 20). The units are seconds here, unlike the player's
                    // milliseconds.
                    listener.onProgress(totalInSeconds, totalInSeconds - timeLeftInSeconds);
                }
            }
        });
        addView(playableView);
    }

    public final boolean isHtmlAd() {
        return AdConfig.AdFormat.HTML == adConfig.getAdFormat();
    }

    /**
     * Returns 0 when there is no player, as with HTML or no-video ads.
     */
    public int getPlayTime() {
        return moviePlayer != null ? moviePlayer.getMediaDuration() : 0;
    }

    /**
     * Lifecycle entry: after FINISH it shows the end card again; from PAUSE it clears the seeking
     * flag set by onViewVisible and tries to resume. No-video ads go straight to FINISH with the
     * end card; anything else starts playing.
     */
    public void onResume() {
        if (clickableOpen || privacyOpen) {
            return;
        }
        if (ViewStatus.FINISH == viewStatus) {
            if (endCard != null) {
                showEndCard();
            }
        } else if (ViewStatus.PAUSE == viewStatus) {
            if (moviePlayer != null) {
                moviePlayer.setSeeking(false);
            }
            showEndCardIfReady();
        } else if (adConfig.isNoVideo()) {
            if (endCard != null) {
                setViewStatus(ViewStatus.FINISH);
                endCard.show();
                showEndCard();
                if (listener != null) {
                    listener.onPlay();
                    listener.onFinish(false);
                }
            }
        } else {
            setViewStatus(ViewStatus.PLAY);
            startPlayback();
        }
    }

    /**
     * Reveals the countdown once, when time reaches the overlay's show time. For example, a show
     * time of 5000 makes it appear on the first tick at or after 5000 ms.
     */
    public final void showLogoAt(int time) {
        OverlayConfig logoConfig = adConfig.getOverlayConfig();
        if (!logoShown && logoConfig != null && logoConfig.isEnabled() && logoConfig.getShowAtTime() <= time) {
            if (countdown != null) {
                countdown.setVisibility(VISIBLE);
            }
            logoShown = true;
        }
    }

    /**
     * The end card is reset to a hidden, shown state before playing. From PAUSE this defers to
     * showEndCardIfReady. From NONE nothing plays. Otherwise playback starts only if the view is
     * visible enough, or always for HTML ads, and onPlay is sent only on the first start from
     * PLAY.
     */
    public final void startPlayback() {
        if (!endCardPending && ViewStatus.FINISH == viewStatus) {
            return;
        }
        if (endCard != null) {
            endCard.setVisibility(INVISIBLE);
            endCard.show();
        }
        if (moviePlayer != null) {
            moviePlayer.fitVideoLayout();
        }
        if (ViewStatus.PAUSE == viewStatus) {
            showEndCardIfReady();
        } else if (ViewStatus.NONE != viewStatus) {
            // The visibility loop starts even when the view is off screen, so it can start
            // playback once the view becomes visible.
            scheduleAutoClose();
            if (isMostlyVisible() || isHtmlAd()) {
                if (listener != null && ViewStatus.PLAY == viewStatus) {
                    listener.onPlay();
                }

                if (moviePlayer != null) {
                    moviePlayer.play();
                }
                if (playableView != null) {
                    playableView.stopPlayable();
                }
                setViewStatus(ViewStatus.PLAYBACK);
                started = true;
            }
        }
    }

    /**
     * Ignores the call until the view has layout params, and ignores non-positive sizes. It
     * applies the size to the config, the root and the background, then tells each child to
     * update.
     */
    public void onSizeUpdated(int width, int height) {
        if (getLayoutParams() == null) {
            return;
        }
        if (width > 0 && height > 0) {
            adConfig.setWidth(width);
            adConfig.setHeight(height);
            LayoutParams layoutParams = new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER);
            setLayoutParams(layoutParams);
            if (backgroundLayer != null) {
                backgroundLayer.setLayoutParams(layoutParams);
            }
            if (endCard != null) {
                endCard.updateLayout();
            }
            if (clickableCard != null) {
                clickableCard.updateLayout();
            }
            if (skipButton != null) {
                skipButton.adjustMaxWidth(width);
            }
            if (moviePlayer != null) {
                moviePlayer.resizeToVideo();
            }
            if (playableView != null) {
                playableView.updateLayout();
            }
        }
    }

    /**
     * The countdown exists only when the overlay config is enabled, so getOverlayConfig() is
     * non-null when this is reached from it. A skippable ad with network goes to the end card if
     * there is one; otherwise the view closes.
     */
    public final void skip() {
        if (moviePlayer != null) {
            moviePlayer.pause();
        }
        if (listener != null) {
            listener.onSkip();
        }
        setViewStatus(ViewStatus.SKIP);
        if (adConfig.getOverlayConfig().isSkippable() && StringUtils.isNetworkAvailable(context)) {
            finishAd();
        } else {
            close();
        }
    }

    public final void sendEvent(EventType event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    /**
     * Any reported error also stops the visibility loop, so playback is no longer auto-resumed.
     */
    public final void sendError(ErrorType error, String url) {
        if (listener != null) {
            listener.onError(error, url);
        }
        cancelAutoClose();
    }

    /**
     * Only completes from PLAYBACK. It stops the visibility loop, then reports onFinish(true) and
     * moves on to the end card or close.
     */
    public final void onPlaybackComplete() {
        if (ViewStatus.PLAYBACK != viewStatus) {
            return;
        }
        cancelAutoClose();
        setViewStatus(ViewStatus.FINISH);
        if (listener != null) {
            listener.onFinish(true);
        }
        finishAd();
    }

    /**
     * Tells the listener whether the ad had finished, then detaches this view from its parent.
     */
    public final void close() {
        if (listener != null) {
            listener.onClose(ViewStatus.FINISH == viewStatus);
        }
        setViewStatus(ViewStatus.CLOSE);
        ((ViewGroup) getParent()).removeView(AdView2.this);
    }

    /**
     * Hides the video and raises the end card above the overlays added after it.
     */
    public final void showEndCard() {
        if (moviePlayer != null) {
            moviePlayer.setVisibility(INVISIBLE);
        }
        endCard.setVisibility(VISIBLE);
        endCard.bringToFront();
        endCard.start();
    }

    public final synchronized void openLink(AdCard.CardType endCard, String url) {
        try {
            AdUtils.openUrl(context, url);
        } catch (Exception e) {
            if (StringUtils.isNotEmpty(url) && url.startsWith("market://")) {
                sendError(ErrorType.PLAY_STORE_LOAD_ERROR, url);
            } else if (AdCard.CardType.END_CARD == endCard) {
                sendError(ErrorType.END_CARD_LOAD_ERROR, url);
            } else {
                sendError(ErrorType.CLICKABLE_CARD_LOAD_ERROR, url);
            }
        }
    }

    /**
     * Shows the end card when one exists, otherwise closes the view.
     */
    public final void finishAd() {
        if (endCard != null) {
            showEndCard();
        } else {
            close();
        }
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    /**
     * The stored flag is kept even when there is no button or player to update.
     */
    public void setSoundState(boolean soundOn) {
        this.soundOn = soundOn;
        if (soundButton != null) {
            soundButton.setSoundOn(soundOn);
        }
        if (moviePlayer != null) {
            moviePlayer.setAudible(this.soundOn);
        }
    }

    /**
     * Runs on the UI thread through the Activity, since it may be called off that thread.
     */
    public void setSountButtonMargin(int margin) {
        if (soundButton != null) {
            HandlerUtils.runOnActivity((Activity) context, new Runnable() {
                @Override
                public void run() {
                    soundButton.setMargin(margin);
                }
            });
        }
    }

    public void setStartPlayPosition(int startPlayPosition) {
        if (moviePlayer != null) {
            moviePlayer.setStartPosition(startPlayPosition);
        }
    }

    /**
     * Acts only from PLAYBACK. It returns the player's pause result, or true for a playable, or
     * false when neither exists. With scheduleClose set it also stops the visibility loop, so the
     * pause is not undone a second later.
     */
    public final boolean pause(boolean scheduleClose) {
        if (ViewStatus.PLAYBACK != viewStatus) {
            return false;
        }
        setViewStatus(ViewStatus.PAUSE);
        if (listener != null) {
            listener.onPause();
        }
        if (scheduleClose) {
            cancelAutoClose();
        }
        if (moviePlayer != null) {
            return moviePlayer.pause();
        }
        if (playableView != null) {
            playableView.pauseTimer();
            return true;
        }
        return false;
    }

    /**
     * Opening the card pauses playback and hides the video behind it; clickableOpen then blocks
     * lifecycle resumes until hideClickableCard.
     */
    public final void showClickableCard() {
        if (clickableOpen) {
            return;
        }
        clickableOpen = true;
        pause(true);
        moviePlayer.setVisibility(INVISIBLE);
        clickableCard.setVisibility(VISIBLE);
        clickableCard.bringToFront();
        clickableCard.start();
        clickableCard.show();
    }

    /**
     * Only works with a video. It resets the show-once flags so the countdown, thumbnail and skip
     * button appear again on later ticks, sets the status to PLAY and restarts the player
     * directly.
     */
    public void replay() {
        if (moviePlayer != null) {
            setViewStatus(ViewStatus.PLAY);
            if (countdown != null) {
                logoShown = false;
                countdown.setVisibility(INVISIBLE);
            }
            if (thumbnail != null) {
                thumbnailShown = false;
                thumbnail.setVisibility(INVISIBLE);
            }
            if (listener != null) {
                listener.onReplay();
            }
            if (skipButton != null) {
                skipButton.setVisibility(INVISIBLE);
            }
            if (endCard != null) {
                endCard.setVisibility(INVISIBLE);
            }
            moviePlayer.resume();
            moviePlayer.setVisibility(VISIBLE);
            clickableEventPending = false;
        }
    }

    /**
     * Makes the TipView visible once its show time is reached, and from then on lets
     * onClickableEvent act.
     */
    public final void showSkipButton(int time) {
        ClickableConfig clickableConfig = adConfig.getClickableConfig();
        if (!clickableEventPending && clickableConfig != null && clickableConfig.isEnabled() && clickableConfig.getShowAt() <= time) {
            if (skipButton != null) {
                skipButton.setVisibility(VISIBLE);
            }
            clickableEventPending = true;
        }
    }

    /**
     * Resumes playback and the visibility loop before showing the video again and stopping the
     * card.
     */
    public final void hideClickableCard() {
        clickableOpen = false;
        resume(true);
        moviePlayer.setVisibility(VISIBLE);
        clickableCard.setVisibility(INVISIBLE);
        clickableCard.stop();
    }

    /**
     * Unlike onSizeUpdated, this applies any size without checks and uses the refresh and fit
     * calls on the children.
     */
    public void setSize(int width, int height) {
        adConfig.setWidth(width);
        adConfig.setHeight(height);
        LayoutParams layoutParams = new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER);
        setLayoutParams(layoutParams);
        if (backgroundLayer != null) {
            backgroundLayer.setLayoutParams(layoutParams);
        }
        if (endCard != null) {
            endCard.refreshLayout();
        }
        if (clickableCard != null) {
            clickableCard.refreshLayout();
        }
        if (skipButton != null) {
            skipButton.adjustMaxWidth(width);
        }
        if (moviePlayer != null) {
            moviePlayer.fitVideoLayout();
        }
        if (playableView != null) {
            playableView.refreshLayout();
        }
    }

    /**
     * Uses the embedded card when one was built for an http or https URL; otherwise it opens the
     * built link outside the view.
     */
    public final void openClickableCard() {
        if (clickableCard != null) {
            showClickableCard();
        } else {
            ClickableConfig clickableConfig = adConfig.getClickableConfig();
            openLink(AdCard.CardType.CLICKABLE_CARD, AdUtils.buildLink(clickableConfig.getUrl(), true));
        }
    }

    /**
     * Stays null until the privacy card is first shown; release() uses it to remove that card's
     * window.
     */
    public WindowManager windowManager;

    /**
     * On first use the card is added to a separate application window that fills the screen.
     * FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind. Later calls only make
     * it visible again.
     */
    public final void showPrivacyCard() {
        if (privacyOpen) {
            return;
        }
        privacyOpen = true;
        pause(true);
        privacyCard.start();
        privacyCard.show();
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );
            windowManager.addView(privacyCard, lp);
        }
        privacyCard.setVisibility(VISIBLE);
        AdUtils.trackView(privacyCard);
    }
}
