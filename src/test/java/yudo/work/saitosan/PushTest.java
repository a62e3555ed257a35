/*
 * Drives push handling end to end under Robolectric. Each test builds FCM RemoteMessages and hands
 * them to SaitoFirebaseMessagingService.onMessageReceived. With MainActivity running, it then
 * checks the in-app reaction: the banner, the badge and the incoming-call dialog. With no screen
 * open, it checks the notifications posted through NotificationManager and the intents they carry.
 * AppDriver and its backend supply the registered account and run the launch, while shared
 * preferences hold the saved app id and the agreed-terms flags that the launch reads. The last two
 * tests start HeadsetMonitoringService and call HeadsetStateBroadcastReceiver, checking
 * speakerphone routing and the local broadcast sent for each kind of headset event.
 */
package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import yudo.work.audio.HeadsetMonitoringService;
import yudo.work.audio.HeadsetStateBroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.dialog.IncomingCallDialog;
import java.util.List;
import app.ui.snackbar.SnackbarManager;
import app.util.LocalAppIdStore;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yudo.work.service.SaitoFirebaseMessagingService;

/** Push messages through SaitoFirebaseMessagingService and the Fcm* receivers of the screens; the headset service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The same id is registered with the backend and saved in local preferences, so the launched
     * app finds an account for this device.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Created fresh for every test in setUp and stopped after it, so backend state and activities
     * never carry over between tests.
     */
    private AppDriver app;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The static banner manager outlives a single test in the same process. Clearing it means
        // the banner test reads only the banner made by its own push.
        SnackbarManager.instance = null;
        ctx = RuntimeEnvironment.getApplication();
        app = new AppDriver();
    }

    @After
    public void stop() {
        // Null only when setUp failed before the driver was built.
        if (app != null) app.stop();
    }

    /** A registered user, as StartTest seeds it. */
    private void seedRegisteredUser() throws Exception {
        // The call object carries APP_ID as its app_id parameter. Whatever register returns then
        // gets a name and the birthday flag, as StartTest seeds a registered user.
        backend.StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", APP_ID);
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true);
        SharedPreferences prefs = prefs();
        // The local id and both terms flags are written into the same preferences file that
        // prefs() opens, which the launched app reads before the test asserts it reached
        // MainActivity.
        new LocalAppIdStore().saveAppId(prefs, APP_ID);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
    }

    /** The registered user on the main screen. */
    private Activity openMainScreen() throws Exception {
        seedRegisteredUser();
        app.launch(6000);
        Activity main = app.current();
        // Compared by class name string, so the test does not depend on the activity class
        // directly.
        assertEquals("yudo.work.saitosan.activity.MainActivity", main.getClass().getName());
        return main;
    }

    private SharedPreferences prefs() {
        // The file name comes from the app's own string resource, so the test reads and writes the
        // very preferences the app uses.
        return ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Takes alternating keys and values as data fields; for example, ("message", "send",
     * "user_id", "42") gives message=send and user_id=42. An odd count fails with an index error
     * on the last key.
     */
    private static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        return b.build();
    }

    private static SaitoFirebaseMessagingService service() {
        // setupService creates the service and runs onCreate. Each call returns a new instance, so
        // tests that post several pushes keep one in a local variable.
        return Robolectric.setupService(SaitoFirebaseMessagingService.class);
    }

    @Test
    public void newMessagePushOnTheMainScreenShowsTheBannerAndBadgeAndTheBannerOpensTheChat() throws Exception {
        Activity main = openMainScreen();
        // message=send is the new-message kind, from user 42.
        service().onMessageReceived(push("message", "send", "user_id", "42"));
        // Lets the main-thread work queued by the push run before the screen is inspected.
        app.run(800);
        assertEquals(View.VISIBLE, main.findViewById(R.id.Image_NewMessage).getVisibility());
        // Besides the visible badge, the new-message flag is kept in preferences under the key
        // from R.string.received_new_message.
        assertTrue(prefs().getBoolean(ctx.getString(R.string.received_new_message), false));
        View banner = SnackbarManager.instance.activeView.get();
        assertTrue(AppDriver.texts(banner).contains(ctx.getString(R.string.push_new_message)));
        // Clicking the banner should move to the chat screen, which app.current() then reports.
        banner.performClick();
        app.run(300);
        Intent chat = app.current().getIntent();
        assertEquals("yudo.work.saitosan.activity.MessageListActivity", chat.getComponent().getClassName());
    }

    @Test
    public void callPushOnTheMainScreenAsksAndAnsweringOpensTheCallScreen() throws Exception {
        Activity main = openMainScreen();
        // message=call carries the call id, caller id, name and number that the dialog and the
        // call screen read.
        service().onMessageReceived(push("message", "call", "call_id", "c9", "user_id", "42", "name", "Hanako", "number", "0801"));
        app.run(300);
        IncomingCallDialog dialog = null;
        // The dialog is found among the activity's fragments; if several match, the last one wins.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof IncomingCallDialog) dialog = (IncomingCallDialog) f;
        }
        assertNotNull("incoming call dialog", dialog);
        // The dialog's window decor view holds its layout, so its texts and buttons can be
        // searched from there.
        View body = dialog.getDialog().getWindow().getDecorView();
        assertTrue(AppDriver.texts(body).contains("Hanako"));
        body.findViewById(R.id.Button_Yes).performClick();
        app.run(300);
        // The started activity may already have been taken by the driver as the current screen. In
        // that case the current activity's own intent is checked instead.
        Intent call = shadowOf(main).getNextStartedActivity();
        if (call == null) call = app.current().getIntent();
        assertEquals("yudo.work.saitosan.activity.CallingActivity", call.getComponent().getClassName());
        assertEquals("c9", call.getStringExtra("KEY_CALL_ID"));
        assertEquals("42", call.getStringExtra("KEY_USER_ID"));
    }

    @Test
    public void pushesWhileNoScreenIsShowingBecomeNotificationsThatOpenTheirLinks() throws Exception {
        // No activity is launched here, so every push below has to fall back to a posted
        // notification.
        SaitoFirebaseMessagingService svc = service();
        svc.onMessageReceived(push("message", "send", "user_id", "42"));
        svc.onMessageReceived(push("message", "open", "user_id", "43"));
        svc.onMessageReceived(push("message", "n", "tc", "News", "te", "A notice"));
        svc.onMessageReceived(push("message", "n", "tc", "Sale", "te", "See the shop", "deeplink", "saitousan://open?t=shop"));
        // The shadow lists notifications in the order they were posted, which matches the four
        // pushes above.
        List<Notification> posted = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(4, posted.size());
        assertNotification(posted.get(0), ctx.getString(R.string.saitosan_name), ctx.getString(R.string.push_new_message), "saitousan://open?t=message_view&id=42");
        assertNotification(posted.get(1), ctx.getString(R.string.saitosan_name), ctx.getString(R.string.push_message_opened), "saitousan://open?t=message_view&id=43");
        assertNotification(posted.get(2), "News", "A notice", "saitousan://open");
        assertNotification(posted.get(3), "Sale", "See the shop", "saitousan://open?t=shop");
        // the app's links open its launch screen
        Intent link = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Resolving through the package manager checks that the manifest routes the app's scheme
        // to LaunchActivity.
        assertEquals("yudo.work.saitosan.activity.LaunchActivity",
                ctx.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    /**
     * Checks the title and text in the notification's extras and the data URI of the intent its
     * tap would send.
     */
    private static void assertNotification(Notification n, String title, String text, String link) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(link, shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void aMessageNotificationOpensTheChatThroughTheLaunchScreen() throws Exception {
        service().onMessageReceived(push("message", "send", "user_id", "42"));
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // A copy of the notification's intent, made explicit so app.start opens LaunchActivity
        // with the link's data.
        Intent link = new Intent(shadowOf(n.contentIntent).getSavedIntent());
        link.setComponent(new ComponentName(ctx, "yudo.work.saitosan.activity.LaunchActivity"));
        // The user is seeded only after the push, so the notification was built without a
        // registered account.
        seedRegisteredUser();
        // The four runtime permissions are granted before the launch so that permission checks
        // pass under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE);
        app.start(link, 6000);
        Intent chat = app.current().getIntent();
        assertEquals("yudo.work.saitosan.activity.MessageListActivity", chat.getComponent().getClassName());
    }

    /**
     * Picks the active notification with the highest id. It throws a NullPointerException when
     * none are active.
     */
    private Notification lastNotification() {
        StatusBarNotification last = null;
        for (StatusBarNotification n : ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (last == null || n.getId() > last.getId()) last = n;
        }
        return last.getNotification();
    }

    @Test
    public void aCallPushWhileNoScreenIsShowingRingsWithTheIncomingCallScreen() throws Exception {
        SaitoFirebaseMessagingService svc = service();
        svc.onMessageReceived(push("message", "call", "call_id", "c9", "user_id", "42", "name", "Hanako", "number", "0801"));
        Notification n = lastNotification();
        // With a name present, the text uses the name format filled with the caller's name.
        assertEquals(String.format(ctx.getString(R.string.tel_incoming_message_name), "Hanako"), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        // The ring screen is the notification's full-screen intent, and the call id and caller
        // name are passed to it as extras.
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals("yudo.work.saitosan.activity.CallReceiveActivity", screen.getComponent().getClassName());
        assertEquals("c9", screen.getStringExtra("callId"));
        assertEquals("Hanako", screen.getStringExtra("userName"));
        // a number alone is shown as the number, and nothing at all as the no-name label
        svc.onMessageReceived(push("message", "call", "call_id", "c10", "number", "0801"));
        assertEquals(String.format(ctx.getString(R.string.tel_incoming_message_tel), "0801"),
                lastNotification().extras.getString(Notification.EXTRA_TEXT));
        svc.onMessageReceived(push("message", "call", "call_id", "c11"));
        assertEquals(String.format(ctx.getString(R.string.tel_incoming_message_name), ctx.getString(R.string.name_noname)),
                lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aBonusNeedsItsCodeAndOtherPushesFallBackToTheirNotificationPayload() throws Exception {
        SaitoFirebaseMessagingService svc = service();
        svc.onMessageReceived(withNotification("Bonus", "Get it", "message", "bonus", "code", "B7"));
        svc.onMessageReceived(withNotification("Plain", "No code", "message", "bonus"));
        svc.onMessageReceived(withNotification("Other", "Unknown kind", "message", "zzz"));
        svc.onMessageReceived(push("message", "zzz"));
        List<Notification> posted = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Four pushes give three notifications. The bonus with a code gets its bonus link. The
        // bonus without a code and the unknown kind carrying a notification payload fall back to
        // that payload with the plain link. The unknown kind with data only posts nothing.
        assertEquals(3, posted.size());
        assertNotification(posted.get(0), "Bonus", "Get it", "saitousan://open?t=bonus&code=B7");
        assertNotification(posted.get(1), "Plain", "No code", "saitousan://open");
        assertNotification(posted.get(2), "Other", "Unknown kind", "saitousan://open");
    }

    /**
     * Builds the raw FCM bundle: gcm.n.e set to 1 marks it as carrying a notification, and
     * gcm.n.title and gcm.n.body are that notification's title and body. The data pairs go in as
     * plain keys beside them, with the same odd-count rule as push.
     */
    private static RemoteMessage withNotification(String title, String body, String... keyValues) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    // ---- the headset service and receiver ----

    @Test
    public void callAudioStartsTheHeadsetServiceAndFollowsPlugAndUnplug() throws Exception {
        // what the call screens do in onCreate and onDestroy (CallBaseActivity)
        final List<String> routes = new java.util.ArrayList<>();
        // Creating the routing object is what starts HeadsetMonitoringService, as the
        // started-service check below shows.
        common.base.audio.AudioManager routing = common.base.audio.AudioManager.create(ctx);
        // Records each route change as "selected of available".
        routing.setDeviceListener((selected, available) -> routes.add(selected + " of " + available));
        // getNextStartedService removes the intent from the shadow's queue, so it is read once and
        // then used to build the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeadsetMonitoringService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself. The service is built from the
        // captured intent and taken through onCreate and onStartCommand with start id 1, so it
        // begins listening.
        org.robolectric.android.controller.ServiceController<HeadsetMonitoringService> svc =
                Robolectric.buildService(HeadsetMonitoringService.class, started).create().startCommand(0, 1);
        android.media.AudioManager audio = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // With no headset plugged, the route is the speaker.
        assertTrue("no headset: speaker", audio.isSpeakerphoneOn());
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Idling the main looper delivers the broadcast before the route is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("wired headset", audio.isSpeakerphoneOn());
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("unplugged: speaker", audio.isSpeakerphoneOn());
        // Three changes: the speaker alone at start, then the wired headset once plugged, then the
        // speaker again after it is unplugged.
        assertEquals(java.util.Arrays.asList("SPEAKER_PHONE of [SPEAKER_PHONE]",
                "WIRED_HEADSET of [SPEAKER_PHONE, WIRED_HEADSET]", "SPEAKER_PHONE of [SPEAKER_PHONE]"), routes);
        // Releasing the routing object stops the service, which the shadow records as the next
        // stopped service.
        routing.release();
        assertEquals(HeadsetMonitoringService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // After destroy, a plug broadcast must add no route, so the count stays at the three
        // above.
        svc.destroy();
        // the service no longer listens once destroyed
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, routes.size());
    }

    @Test
    public void theHeadsetReceiverReportsEachKindOfHeadsetAsTheCodeReadsIt() throws Exception {
        final List<String> reports = new java.util.ArrayList<>();
        // Listens on the local broadcast manager for the status action and records each report as
        // device=is_connected.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getStringExtra("device") + "=" + intent.getBooleanExtra("is_connected", false));
            }
        }, new IntentFilter("LB_EVENT_HEADSET_STATUS_CHANGE"));
        HeadsetStateBroadcastReceiver receiver = new HeadsetStateBroadcastReceiver();
        // Eight intents give six reports. A plug with state 2 counts as connected, and a plug with
        // no state counts as disconnected. The Bluetooth STATE_CONNECTED counts as connected,
        // while the profile's STATE_CONNECTING counts as not connected. SCO connected is true, and
        // SCO with no state is false. SCREEN_ON and an empty intent report nothing.
        receiver.onReceive(ctx, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 2));
        receiver.onReceive(ctx, new Intent(Intent.ACTION_HEADSET_PLUG));
        receiver.onReceive(ctx, new Intent("android.bluetooth.headset.action.STATE_CHANGED")
                .putExtra("android.bluetooth.headset.extra.STATE", BluetoothProfile.STATE_CONNECTED));
        receiver.onReceive(ctx, new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING));
        receiver.onReceive(ctx, new Intent(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED));
        receiver.onReceive(ctx, new Intent(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        receiver.onReceive(ctx, new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(ctx, new Intent());
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("DEVICE_WIRED_HEADSET=true", "DEVICE_WIRED_HEADSET=false",
                "DEVICE_BLUETOOTH_HEADSET=true", "DEVICE_BLUETOOTH_HEADSET=false",
                "DEVICE_BLUETOOTH_SCO=true", "DEVICE_BLUETOOTH_SCO=false"), reports);
    }
}
