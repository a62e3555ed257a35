/*
 * Robolectric tests for the app's ad code: banner slots, the ad dialog, interstitial and rewarded
 * helpers, the full-screen ad on return to the app, the in-feed adapter, the AdView2 video view,
 * the EventQueue and the VAST player. Most tests first call openMainScreen(), which registers an
 * account on the StandInBackend, saves its app id and terms flags, and launches to MainActivity so
 * that ad views have a real host. The ad libraries answer on the main looper, so after each call a
 * test idles it or runs the driver before asserting. Callbacks are recorded as strings in the
 * events list, and the order of that list is what most tests check.
 */
package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import ad.view.AdConfig;
import ad.view.AdView2;
import ad.view.AdViewListener;
import ad.view.ClickableConfig;
import ad.view.OverlayConfig;
import ad.view.VideoInfo;
import ads.event.EventQueue;
import app.ads.config.AdsIds;
import app.core.ui.dialog.AdDialog;
import app.util.InterstitialAdHelper;
import app.util.LocalAppIdStore;
import app.util.MaxInterstitialHelper;
import app.util.MaxRewardedHelper;
import app.util.RewardAdManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdSize;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.lorlevik.fluctsdk.fullscreenads.internal.VastPlayer;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.TestAdActivity;
import yudo.work.saitosan.activity.TestAdxActivity;
import yudo.work.saitosan.adapter.AdsNativeInfeedAdapterBase;
import yudo.work.saitosan.view.BannerAdsView;

/** The app's ad code on the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The app id registered on the backend and saved on the device by openMainScreen.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private AppDriver app;
    private Context ctx;
    /**
     * JUnit makes a new test object for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The driver is made before every test, even those that never launch the app, so stop()
        // always has one to release.
        ctx = RuntimeEnvironment.getApplication();
        app = new AppDriver();
    }

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private Activity openMainScreen() throws Exception {
        backend.StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        // register returns the new profile; the name and the birthday flag are set on it before
        // launch.
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true);
        // The prefs file name comes from the string resource, the same file the launch flow reads
        // the app id and terms flags from.
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, APP_ID);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        // 6000 ms lets the launch reach MainActivity with no dialogs, since both terms flags are
        // already set.
        app.launch(6000);
        assertEquals("yudo.work.saitosan.activity.MainActivity", app.current().getClass().getName());
        return app.current();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, unlike app.run, which also lets a given
        // time pass.
        ShadowLooper.idleMainLooper();
    }

    // ---- the test ad screens and banners ----

    @Test
    public void theTestAdScreensShowTheirBannerAtTheBottom() throws Exception {
        Activity main = openMainScreen();
        // Both test screens are checked the same way.
        for (Class<?> screen : Arrays.asList(TestAdActivity.class, TestAdxActivity.class)) {
            Activity a = app.start(new Intent(main, screen), 300);
            assertEquals(screen, a.getClass());
            ViewGroup content = a.findViewById(android.R.id.content);
            // The banner frame is the last child added under the content view.
            FrameLayout frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
            assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL,
                    ((FrameLayout.LayoutParams) frame.getLayoutParams()).gravity);
            // The frame's only text is the ad label AD.
            assertEquals(Arrays.asList("AD"), AppDriver.texts(frame));
        }
    }

    @Test
    public void theAdDialogShowsABannerAndClosesWithItsButton() throws Exception {
        FragmentActivity main = (FragmentActivity) openMainScreen();
        AdDialog dialog = AdDialog.getInstance();
        // The dialog fragment is shown through the host's support fragment manager, and the banner
        // loads inside it within 200 ms.
        dialog.show(main.getSupportFragmentManager());
        app.run(200);
        View body = dialog.getDialog().getWindow().getDecorView();
        FrameLayout ads = body.findViewById(R.id.Layout_Ads);
        assertTrue(ads.getChildAt(0) instanceof BannerAdsView);
        assertTrue(AppDriver.texts(ads).contains("AD"));
        body.findViewById(R.id.Button_Close).performClick();
        app.run(200);
        // The close button removes the fragment, so it is no longer added.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aBannerSlotIsServedByTheFirstNetworkThatHasIt() throws Exception {
        Activity main = openMainScreen();
        // Amazon bid, then rendered through AdMob
        BannerAdsView amazon = banner(main, AdSize.MEDIUM_RECTANGLE, "RECTAN_CALL_END");
        // The medium-rectangle slot ends up rendered in a Google Mobile Ads AdView as its first
        // child.
        assertTrue(amazon.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // i-mobile
        BannerAdsView imobile = banner(main, AdSize.BANNER, "BANNER_CALLING");
        assertEquals(Arrays.asList("AD"), AppDriver.texts(imobile));
        // This banner-size slot shows a view whose only text is AD and reports Loaded.
        assertEquals(BannerAdsView.AdLoadStatus.Loaded, imobile._status);
        // an Ad Manager unit set for the slot wins over AdMob
        AdsIds.adUnitOverrides.put("BANNER_DEFAULT", "ADX_UNIT");
        try {
            BannerAdsView adx = banner(main, AdSize.BANNER, "BANNER_MESSAGE_LIST");
            assertTrue(adx.getChildAt(0) instanceof com.google.android.gms.ads.doubleclick.PublisherAdView);
        } finally {
            AdsIds.adUnitOverrides.clear();
        }
        BannerAdsView admob = banner(main, AdSize.BANNER, "BANNER_MESSAGE_LIST");
        // The same slot without the override is served by a plain AdView.
        assertTrue(admob.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // a slot no network knows stays empty and loading
        BannerAdsView none = banner(main, AdSize.BANNER, "NO_SUCH_SLOT");
        assertEquals(0, none.getChildCount());
        // A slot with no unit gets no child view and stays in Loading.
        assertEquals(BannerAdsView.AdLoadStatus.Loading, none._status);
        // hiding resets the slot, and showing it again loads a new ad
        admob.setVisibility(View.GONE);
        assertEquals(BannerAdsView.AdLoadStatus.Uninitialized, admob._status);
        admob.setVisibility(View.VISIBLE);
        assertEquals(BannerAdsView.AdLoadStatus.Loaded, admob._status);
    }

    private BannerAdsView banner(Activity host, AdSize size, String slot) {
        // The banner is attached under the host's content view before setAdConfig, and idling lets
        // the load finish.
        FrameLayout parent = new FrameLayout(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(parent);
        BannerAdsView banner = new BannerAdsView(host);
        parent.addView(banner);
        banner.setAdConfig(size, slot);
        idle();
        return banner;
    }

    // ---- interstitials and rewarded ads ----

    @Test
    public void interstitialsLoadShowAndCloseThroughTheAppsHelpers() throws Exception {
        Activity main = openMainScreen();
        InterstitialAdHelper admob = new InterstitialAdHelper(main);
        // Loading is by the app's unit name; showing uses up the loaded ad, so it no longer
        // reports loaded.
        admob.load("INTERSTITIAL_TEL_END");
        idle();
        assertTrue(admob.isLoaded());
        admob.show(() -> events.add("admob closed"));
        idle();
        assertFalse(admob.isLoaded());
        // a unit with no AdMob id never loads, and showing it closes at once
        InterstitialAdHelper unknown = new InterstitialAdHelper(main);
        // A unit name with no id never loads, yet show still calls the close callback, so callers
        // always get one.
        unknown.load("NO_SUCH_UNIT");
        idle();
        unknown.show(() -> events.add("unknown closed"));
        idle();

        MaxInterstitialHelper max = new MaxInterstitialHelper(main);
        MaxInterstitialHelper.MaxInterstitialListener maxListener = new MaxInterstitialHelper.MaxInterstitialListener() {
            @Override
            public void onClose() {
                events.add("max closed");
            }

            @Override
            public void onAdUnavailable() {
                events.add("max unavailable");
            }
        };
        // Showing before any load reports onAdUnavailable instead of onClose.
        max.show(maxListener);
        idle();
        max.load(AdsIds.adsAppKeyA);
        idle();
        assertTrue(max.isReady());
        max.show(maxListener);
        idle();
        // One callback for each show, in the order of the calls.
        assertEquals(Arrays.asList("admob closed", "unknown closed", "max unavailable", "max closed"), events);
    }

    @Test
    public void rewardedAdsRewardBeforeTheyClose() throws Exception {
        Activity main = openMainScreen();
        MaxRewardedHelper max = new MaxRewardedHelper(main, AdsIds.rewardedUnitId);
        MaxRewardedHelper.MaxRewardedListener listener = new MaxRewardedHelper.MaxRewardedListener() {
            @Override
            public void onRewarded(boolean rewarded) {
                events.add("max rewarded " + rewarded);
            }

            @Override
            public void onAdUnavailable() {
                events.add("max unavailable");
            }
        };
        // The first show comes before load and reports unavailable; after loading the second
        // rewards with true.
        max.show(listener);
        idle();
        max.load();
        idle();
        max.show(listener);
        idle();

        // The last two arguments are the app and spot names used by the manager.
        RewardAdManager manager = new RewardAdManager(main, AdsIds.rewardedUnitId, "app", "spot");
        manager.loadAd(new RewardAdManager.LoadListener() {
            @Override
            public void onLoaded2() {
                events.add("loaded");
            }

            @Override
            public void onLoadFailed() {
                events.add("load failed");
            }
        });
        idle();
        // loadAd reports onLoaded2 and leaves the state LOADED.
        assertEquals(RewardAdManager.LoadState.LOADED, manager.state);
        RewardAdManager.RewardListener rewardListener = new RewardAdManager.RewardListener() {
            @Override
            public void onShouldReward() {
                events.add("reward");
            }

            @Override
            public void onAdFailedToShow() {
                events.add("failed to show");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        };
        manager.show(rewardListener);
        idle();
        // the ad was used up: a second show fails
        manager.show(rewardListener);
        idle();
        // The reward is reported before the close, and the second show fails because the loaded ad
        // was used up.
        assertEquals(Arrays.asList("max unavailable", "max rewarded true", "loaded", "reward", "closed", "failed to show"), events);
    }

    @Test
    public void comingBackToTheAppShowsAFullScreenAdThatClosesOnATap() throws Exception {
        Activity main = openMainScreen();
        android.app.Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // every screen of the app leaves the front
        for (Activity a : app.activities) {
            inst.callActivityOnPause(a);
            inst.callActivityOnStop(a);
        }
        idle();
        assertNull(AppDriver.dialog());
        // Bringing the main screen back to the front is what brings up the full-screen ad.
        inst.callActivityOnRestart(main);
        inst.callActivityOnStart(main);
        inst.callActivityOnResume(main);
        app.run(200);
        Dialog ad = null;
        // The ad dialog is picked from all dialogs shown so far as the one still showing whose
        // only text is AD.
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).equals(Arrays.asList("AD"))) ad = d;
        }
        assertNotNull("full-screen ad", ad);
        View label = ad.findViewById(android.R.id.content);
        ((ViewGroup) label).getChildAt(0).performClick();
        idle();
        assertFalse(ad.isShowing());
    }

    // ---- in-feed ads ----

    @Test
    public void theInFeedAdapterPutsAnAdRowEveryIntervalAndMapsClicksBack() {
        ArrayAdapter<String> rows = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
        final List<Integer> clicked = new ArrayList<>();
        AdsNativeInfeedAdapterBase feed = new AdsNativeInfeedAdapterBase() {
            @Override
            public View getAdView(int position, View convertView, ViewGroup parent) {
                android.widget.TextView ad = new android.widget.TextView(ctx);
                ad.setText("AD");
                return ad;
            }
        };
        feed.adapter = rows;
        // With interval 5 an ad row sits at positions 0, 5 and 10, so 10 rows become 13 and
        // position 3 holds row index 2, c.
        feed.interval = 5;
        // The listener receives the row index, not the list position.
        feed.listener = clicked::add;
        assertEquals(13, feed.getCount());
        assertEquals(2, feed.getViewTypeCount());
        assertEquals(0, feed.getItemViewType(0));
        assertEquals(0, feed.getItemViewType(5));
        assertEquals(1, feed.getItemViewType(3));
        FrameLayout parent = new FrameLayout(ctx);
        assertEquals("AD", ((android.widget.TextView) feed.getView(5, null, parent)).getText().toString());
        assertEquals("c", ((android.widget.TextView) feed.getView(3, null, parent)).getText().toString());
        // Position 7 follows two ad rows (0 and 5), so the click maps back to row index 5.
        feed.onItemClick(null, null, 7, 7);
        assertEquals(Arrays.asList(5), clicked);
    }

    // ---- the video ad view ----

    private AdConfig videoConfig() {
        AdConfig config = new AdConfig();
        config.width = 300;
        config.height = 250;
        config.soundButton = true;
        // Having an end card makes completion show it instead of closing.
        config.endCardUrl = "https://ad.invalid/end";
        config.videoUrl = "file:///ad.mp4";
        config.videoInfo = new VideoInfo();
        config.videoInfo.videoUrl = config.videoUrl;
        config.videoInfo.thumbnailUrl = "https://ad.invalid/thumb";
        config.videoInfo.thumbnailTime = 1000;
        config.closeImage = new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        config.overlayConfig = new OverlayConfig();
        config.overlayConfig.enabled = true;
        // Times are in player milliseconds: the overlay at 500, the thumbnail at 1000 and the
        // clickable tip at 2000.
        config.overlayConfig.showAtTime = 500;
        config.overlayConfig.skippable = true;
        config.clickableConfig = new ClickableConfig();
        config.clickableConfig.enabled = true;
        config.clickableConfig.url = "https://ad.invalid/click";
        config.clickableConfig.text = "Learn more";
        config.clickableConfig.showAt = 2000;
        config.clickableConfig.position = ClickableConfig.ClickablePosition.LEFT_TOP;
        return config;
    }

    private AdViewListener recorder() {
        return new AdViewListener() {
            public void onStart() { events.add("start"); }
            public void onPlay() { events.add("play"); }
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
            public void onReplay() { events.add("replay"); }
            public void onSkip() { events.add("skip"); }
            public void onClose(boolean finished) { events.add("close " + finished); }
            public void onFinish(boolean completed) { events.add("finish " + completed); }
            public void onProgress(int first, int second) { }
            public void onSoundChanged(boolean soundOn) { events.add("sound " + soundOn); }
            public void onEvent(AdView2.EventType event) { events.add(event.name()); }
            public void onError(AdView2.ErrorType error, String url) { events.add(error.name()); }
        };
    }

    @Test
    public void aVideoAdShowsItsPartsOnTimeThenItsEndCardAndClosesFromIt() throws Exception {
        Activity host = openMainScreen();
        FrameLayout parent = new FrameLayout(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(parent);
        AdView2 ad = new AdView2(host, videoConfig());
        ad.setAdViewListener(recorder());
        parent.addView(ad);
        idle();
        // the parts wait for their times; the sound button sits below the tip in the top left
        assertEquals(View.INVISIBLE, ad.countdown.getVisibility());
        assertEquals(View.INVISIBLE, ad.thumbnail.getVisibility());
        assertEquals(View.INVISIBLE, ad.skipButton.getVisibility());
        // The sound button's top margin equals the tip's height, which puts it below the tip.
        assertEquals(ad.skipButton.getTipHeight(), ((FrameLayout.LayoutParams) ad.soundButton.getLayoutParams()).topMargin);
        // One click turns sound off and reports sound false.
        ad.soundButton.performClick();
        assertFalse(ad.soundButton.isSoundOn());
        // the player reports what it does through its listener
        ad.onResume();
        // The player's listener is called directly to simulate playback: prepared, then ticks of
        // (duration, position).
        ad.moviePlayer.listener.onPrepared2();
        ad.moviePlayer.listener.onTick(4000, 600);
        // At 600 ms, past the overlay's 500, the countdown shows; the thumbnail, due at 1000, does
        // not yet.
        assertEquals(View.VISIBLE, ad.countdown.getVisibility());
        assertEquals(View.INVISIBLE, ad.thumbnail.getVisibility());
        ad.moviePlayer.listener.onTick(4000, 2000);
        // At 2000 ms both the thumbnail and the tip are visible.
        assertEquals(View.VISIBLE, ad.thumbnail.getVisibility());
        assertEquals(View.VISIBLE, ad.skipButton.getVisibility());
        // the tip opens the clickable card, and closing the card brings the video back
        ad.skipButton.performClick();
        assertTrue(ad.clickableOpen);
        assertEquals(View.VISIBLE, ad.clickableCard.getVisibility());
        ad.clickableCard.performClick();
        assertFalse(ad.clickableOpen);
        assertEquals(View.VISIBLE, ad.moviePlayer.getVisibility());
        ad.moviePlayer.listener.onCompletion2();
        // On completion the end card replaces the player, because endCardUrl is set.
        assertEquals(View.VISIBLE, ad.endCard.getVisibility());
        assertEquals(View.INVISIBLE, ad.moviePlayer.getVisibility());
        ad.endCard.performClick();
        // Tapping the end card removes the view from its parent and reports finish true, then
        // close true.
        assertNull(ad.getParent());
        assertEquals(Arrays.asList("sound false", "END_CARD", "play", "start", "CLICKABLE_EVENT", "pause", "CLICKABLE_CARD",
                "resume", "finish true", "close true"), events);
        // release frees the player created for this view.
        ad.release();
    }

    @Test
    public void skippingAVideoAdWithNoEndCardClosesItAndAPageAdClosesFromItsPage() throws Exception {
        Activity host = openMainScreen();
        FrameLayout parent = new FrameLayout(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(parent);
        AdConfig config = videoConfig();
        // Without an end card there is nothing to show after skipping, so the view closes.
        config.endCardUrl = null;
        AdView2 video = new AdView2(host, config);
        video.setAdViewListener(recorder());
        parent.addView(video);
        idle();
        video.onResume();
        video.moviePlayer.listener.onTick(4000, 600);
        // Once the countdown shows at 600 ms, clicking it skips and closes with close false.
        video.countdown.performClick();
        assertNull(video.getParent());

        AdConfig page = new AdConfig();
        page.width = 300;
        page.height = 250;
        // The HTML format builds no movie player; tapping its page closes it, also with close
        // false.
        page.adFormat = AdConfig.AdFormat.HTML;
        AdView2 html = new AdView2(host, page);
        html.setAdViewListener(recorder());
        parent.addView(html);
        idle();
        assertNull(html.moviePlayer);
        html.onResume();
        html.playableView.performClick();
        assertNull(html.getParent());
        assertEquals(Arrays.asList("play", "skip", "close false", "play", "close false"), events);
    }

    // ---- the event queue and the VAST player ----

    @Test
    public void theEventQueueSendsEachEventWithItsPlaceholdersFilledInOrder() throws Exception {
        // The queue is a singleton, so its handler, store and current event are reset and it is
        // set to use the main looper, letting idle() run its sends.
        EventQueue queue = EventQueue.getInstance();
        queue.useMainLooper = true;
        queue.handler = null;
        queue.eventStore = null;
        queue.currentEvent = null;
        // Events the queue may have stored in its prefs file are wiped before init reads them.
        ctx.getSharedPreferences("GlossomAdsLibrary", Context.MODE_PRIVATE).edit().clear().commit();
        EventQueue.init(ctx);
        EventQueue.setListener(new EventQueue.SendListener() {
            public void onUrlReady(String url) { events.add("ready " + url); }
            public void onUrlSent(String url, boolean success) { events.add("sent " + success + " " + url); }
            public void onRetryUrl(String url, int count) { events.add("retry " + count + " " + url); }
        });
        // While paused the queue only holds events; nothing is sent until resume.
        EventQueue.pause();
        // __SLOT__ is filled from this map; __OS__ is filled by the queue, and the check that no
        // __ remains covers both.
        HashMapOf params = new HashMapOf("__SLOT__", "top banner");
        EventQueue.sendEventWithParams("https://track.invalid/imp?slot=__SLOT__&os=__OS__", params);
        EventQueue.sendEvent("https://track.invalid/view");
        idle();
        assertTrue("paused: nothing sent", events.isEmpty());
        EventQueue.resume();
        idle();
        // in the order sent, each with its placeholders filled in
        assertEquals(4, events.size());
        // Only the prefix up to top is checked, so how the space in the value is encoded is not
        // fixed by the test.
        assertTrue(events.get(0), events.get(0).startsWith("ready https://track.invalid/imp?slot=top"));
        assertFalse(events.get(0), events.get(0).contains("__"));
        assertTrue(events.get(1), events.get(1).startsWith("sent true https://track.invalid/imp?slot=top"));
        assertEquals("ready https://track.invalid/view", events.get(2));
        assertEquals("sent true https://track.invalid/view", events.get(3));
        // Every sent event leaves the store, so it ends empty.
        assertEquals(0, queue.eventStore.size());
    }

    /**
     * A one-entry map for the placeholder values.
     */
    private static class HashMapOf extends java.util.HashMap<String, String> {
        HashMapOf(String k, String v) {
            put(k, v);
        }
    }

    @Test
    public void theVastPlayerReportsAVideoThatCannotBeReadAndReleasesItself() throws Exception {
        // The VAST player needs only a plain activity to host its view, not the app.
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(host);
        final List<String> calls = new ArrayList<>();
        // a file that holds no video
        File notAVideo = File.createTempFile("vast", ".mp4");
        java.nio.file.Files.write(notAVideo.toPath(), "not a video at all, just some text".getBytes());
        VastPlayer player = new VastPlayer(view, Uri.fromFile(notAVideo), new Handler(Looper.getMainLooper()),
                new VastRecorder(calls), new VastAd());
        player.load();
        // Polls for up to 100 rounds of 50 ms, five seconds, until a callback arrives.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) app.run(50);
        assertEquals(Arrays.asList("failed ready"), calls);
        // After the failure the player has released itself, reports position 0, and a later play
        // sets no player on the view.
        assertTrue(player.isReleased());
        assertEquals(0, player.getCurrentTime());
        player.play();
        assertNull(view.getPlayer());
    }

    @Test
    public void theVastPlayerPlaysItsFileAndReportsTheTrackingPoints() throws Exception {
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(host);
        File video = File.createTempFile("vast", ".wav");
        // One second of silence at 8000 samples a second.
        java.nio.file.Files.write(video.toPath(), silentWav(8000, 1));
        final List<String> calls = new ArrayList<>();
        VastPlayer player = new VastPlayer(view, Uri.fromFile(video), new Handler(Looper.getMainLooper()),
                new VastRecorder(calls), new VastAd());
        // A play before load produces no callback, since only ready is recorded after the load.
        player.play();
        player.load();
        for (int i = 0; i < 100 && calls.isEmpty(); i++) app.run(50);
        assertEquals(Arrays.asList("ready"), calls);
        player.play();
        // Polls until the player reports it ended, then runs 300 ms more for the last callbacks.
        for (int i = 0; i < 100 && !player.isEnded(); i++) app.run(50);
        app.run(300);
        // ended is removed first because its place among the tracking callbacks is not what this
        // test checks.
        assertTrue(calls.remove("ended"));
        // the tracking points are read from the player's position, in order, once each
        assertEquals(Arrays.asList("ready", "started", "q1", "q2", "q3", "complete"), calls);
        player.release();
        assertTrue(player.isReleased());
    }

    /** A WAV file of the given seconds of 16-bit mono silence. */
    private static byte[] silentWav(int rate, int seconds) {
        // Two bytes per 16-bit mono sample: 8000 × 2 × 1 gives 16000 data bytes.
        int data = rate * 2 * seconds;
        // A 44-byte header is followed by the data; a new ByteBuffer is zero-filled, so the
        // samples are silence.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8 bytes, 36 + data.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        // The fmt chunk: size 16, PCM format 1, 1 channel, the sample rate, the byte rate rate ×
        // 2, block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        return b.array();
    }

    /**
     * Records each player callback as a short string in order, so the test can compare the whole
     * sequence.
     */
    private static class VastRecorder implements VastPlayer.Listener {
        final List<String> calls;

        VastRecorder(List<String> calls) {
            this.calls = calls;
        }

        public void vastPlayerBecameReady() { calls.add("ready"); }
        public void vastPlayerFailedReady(Exception e) { calls.add("failed ready"); }
        public void vastPlayerStarted() { calls.add("started"); }
        public void vastPlayerEnded() { calls.add("ended"); }
        public void vastPlayerErrorOccurred(ErrorContainer errorContainer, List<String> vastErrorUrls) { calls.add("error"); }
        public void vastPlayerReachedFirstQuartile() { calls.add("q1"); }
        public void vastPlayerReachedMidpoint() { calls.add("q2"); }
        public void vastPlayerReachedThirdQuartile() { calls.add("q3"); }
        public void vastPlayerReachedComplete() { calls.add("complete"); }
        public void vastPlayerReachedProgressOffset(List<String> hrefList) { calls.add("offset " + hrefList); }
    }
}
