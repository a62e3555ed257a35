package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.dialog.BuyItemDialog;
import app.dialog.CallChipResultDialog;
import app.dialog.TelEndDialog;
import app.dialog.TelSearchDialog;
import app.dialog.TelSettingDialog;
import app.fragment.live.TelHistoryFragment;
import app.home.TelPublicFragment;
import app.model.CallLog;
import app.model.PhoneUser;
import backend.ShopStore;
import app.util.LocalAppIdStore;
import backend.CallMethods;
import backend.CallSockets;
import backend.StandInBackend;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yudo.work.saitosan.activity.CallDirectActivity;
import yudo.work.saitosan.activity.CallWebRtcActivity;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.activity.CallMatchingActivity;
import yudo.work.saitosan.activity.CallReceiveActivity;
import yudo.work.saitosan.activity.CallingActivity;
import yudo.work.saitosan.legacy.ChipResultAdapter;

/** The tel tab, calling, receiving and the call itself against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String ME = "0123456789abcdef0123456789abcdef";
    private AppDriver app;
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void stop() throws Exception {
        CallSockets.ringMillis = 30000;
        for (Peer p : peers) p.hangUp();
        if (app != null) app.stop();
    }

    // The tel tab: my number, the public list, then the keypad dials a number of that list.
    @Test
    public void telTabShowsMyNumberAndThePublicListAndTheKeypadDialsANumber() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        hanako.profile().put("tel_published", 1);
        Activity tel = openTelTab();

        String myNumber = CallMethods.of(app.backend).telOf(app.backend.accounts.get(ME)).number;
        assertEquals(myNumber, ((TextView) tel.findViewById(R.id.Fragment_MyParts).findViewById(R.id.Text_Tel)).getText().toString());
        PhoneUser listed = (PhoneUser) ((ListView) tel.findViewById(R.id.List_View)).getAdapter().getItem(0);
        assertEquals("Hanako", listed.name);
        assertEquals(hanako.number(), listed.telNumber);

        tel.findViewById(R.id.Button_Keypad).performClick();
        app.run(200);
        for (char digit : hanako.number().toCharArray()) {
            tel.findViewById(getId("Button_Phone_" + digit)).performClick();
        }
        tel.findViewById(R.id.Button_Talk).performClick();
        assertNotNull(callee(hanako));
        CallingActivity calling = (CallingActivity) app.current();
        until(() -> calling.toUserId != null);
        // the matching server's "ready" names the user that number belongs to
        assertEquals(hanako.userId, calling.toUserId);
    }

    // Calling: the callee joins, both sides connect, and ending it shows the end and result dialogs.
    @Test
    public void aCallConnectsAndEndingItShowsTheResult() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        launchMain();
        app.start(CallingActivity.createUserIntent(app.current(), hanako.userId, "Hanako"), 100);
        hanako.match("call_id=" + callee(hanako).id);
        hanako.signal(hanako.await("match").getString("token"));
        hanako.await("done");
        CallDirectActivity call = connected();
        assertEquals(View.GONE, call.progressView.getVisibility());
        assertTrue(call.micButton.isEnabled());
        // the app tells the other side over the data channel that its microphone is on
        assertEquals("audio", new JSONObject(hanako.in.readLine()).getString("type"));

        endCall(call);
        // ending closes the app's side of the link (the rest of its messages, then the end)
        while (hanako.in.readLine() != null) {
            // the app's other messages
        }
        CallChipResultDialog result = closeEndDialog(call);
        result.rightButton.performClick();
        app.run(100);
        assertTrue(call.isFinishing());
    }

    // Receiving: a push opens the incoming call, answering it joins the call, the other side's
    // messages show, and its hanging up ends the call.
    @Test
    public void anAnsweredCallShowsThePartnersStateAndEndsWhenThePartnerHangsUp() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        launchMain();
        String me = app.backend.accounts.get(ME).userId;
        hanako.match("to_user_id=" + me);
        String callId = hanako.await("ready").getString("call_id");
        app.start(CallReceiveActivity.createIntent(app.current(), callId, hanako.userId, "Hanako", hanako.number()), 200);
        assertTrue(dialogSays("Hanako"));
        click(AppDriver.dialog(), R.id.Button_Yes);
        String token = hanako.await("match").getString("token");
        // the app joins the signalling first, so Hanako makes the offer
        until(() -> !CallMethods.of(app.backend).sockets().pairs.get(token).isEmpty());
        hanako.signal(token);
        hanako.await("done");
        CallDirectActivity call = connected();
        hanako.out.println(new JSONObject().put("type", "audio").put("enabled", true));
        until(() -> shadowOf(call.remoteMicIcon.getDrawable()).getCreatedFromResId() == R.drawable.ic_mic_on_40);
        assertEquals(R.drawable.ic_mic_on_40, shadowOf(call.remoteMicIcon.getDrawable()).getCreatedFromResId());

        hanako.hangUp();
        until(() -> fragment(call, TelEndDialog.class) != null);
        assertTrue(call.callEnded);
    }

    // The history tab lists the calls of the log, each with its direction or its not being answered.
    @Test
    public void historyTabListsTheCallsNewestFirst() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        Peer jiro = new Peer("Jiro");
        register(ME, "Taro");
        CallMethods calls = CallMethods.of(app.backend);
        calls.logCall(app.backend.accounts.get(ME), hanako.account(), 1);
        calls.logCall(jiro.account(), app.backend.accounts.get(ME), 2);
        FragmentActivity tel = (FragmentActivity) openTelTab();
        tel.findViewById(R.id.Button_History).performClick();
        until(() -> fragment(tel, TelHistoryFragment.class) != null && fragment(tel, TelHistoryFragment.class).historyAdapter.getCount() == 2);

        TelHistoryFragment history = fragment(tel, TelHistoryFragment.class);
        CallLog newest = (CallLog) history.historyAdapter.getItem(0);
        CallLog older = (CallLog) history.historyAdapter.getItem(1);
        assertEquals("Jiro", newest.name);
        assertEquals(R.drawable.tel_logs_rejected, newest.getStatusIconRes());
        assertEquals("Hanako", older.name);
        assertEquals(R.drawable.tel_logs_called, older.getStatusIconRes());
    }

    // The matching server's failures: a number nobody has, and a call nobody answers, end in the
    // error dialog; a call stopped or not answered while it rings is logged as not answered.
    @Test
    public void anUnknownNumberAndAnUnansweredCallEndInTheErrorDialog() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        launchMain();
        Activity main = app.current();
        String notAvailable = main.getString(R.string.error_call_not_avaiable);

        Activity calling = app.start(CallingActivity.createNumberIntent(main, "09012345678"), 100);
        assertTrue(dialogSays(notAvailable));
        click(AppDriver.dialog(), R.id.Button_Posi);
        app.run(100);
        assertTrue(calling.isFinishing());

        Activity ringing = app.start(CallingActivity.createUserIntent(main, hanako.userId, "Hanako"), 100);
        assertNotNull(callee(hanako));
        ringing.findViewById(R.id.Button_Stop_Matching).performClick();
        // the call is dropped, then logged
        until(() -> CallMethods.of(app.backend).sockets().calls.isEmpty() && CallMethods.of(app.backend).logs.containsKey(hanako.userId));
        assertEquals(1, CallMethods.of(app.backend).logs.get(hanako.userId).size());

        CallSockets.ringMillis = 500;
        app.start(CallingActivity.createUserIntent(main, hanako.userId, "Hanako"), 100);
        assertTrue(dialogSays(notAvailable));
        List<JSONObject> log = CallMethods.of(app.backend).logs.get(hanako.userId);
        assertEquals(2, log.size());
        for (JSONObject call : log) {
            assertEquals(2, call.getInt("status"));
            assertFalse(call.getBoolean("is_caller"));
        }
    }

    // Tel settings: my number and its time left, then each switch goes to the server; a server
    // that already has the asked state counts as done.
    @Test
    public void telSettingsShowMyNumberAndSwitchPublishingSearchAndPush() throws Exception {
        app = new AppDriver();
        Activity tel = openTelTab();
        JSONObject me = app.backend.accounts.get(ME).profile;
        tel.findViewById(R.id.Button_TelSetting).performClick();
        until(() -> fragment((FragmentActivity) tel, TelSettingDialog.class) != null && fragment((FragmentActivity) tel, TelSettingDialog.class).apiRequest == null);
        TelSettingDialog settings = fragment((FragmentActivity) tel, TelSettingDialog.class);
        View v = settings.getView();
        assertEquals(CallMethods.of(app.backend).telOf(app.backend.accounts.get(ME)).number,
                ((TextView) v.findViewById(R.id.Text_My_Tel)).getText().toString());
        // a number lives 24 hours; the app counts 5 seconds more, down each second, in whole hours up
        String left = ((TextView) v.findViewById(R.id.Text_Remine)).getText().toString();
        assertTrue(left, left.equals("25" + tel.getString(R.string.time_hour)) || left.equals("24" + tel.getString(R.string.time_hour)));

        settings.telPublicButton.performClick();
        assertTrue(dialogSays(tel.getString(R.string.tel_public_on)));
        assertEquals(1, me.getInt("tel_published"));
        AppDriver.dialog().dismiss();

        settings.userIdSearchButton.performClick();
        until(() -> settings.apiRequest == null);
        assertFalse(me.getBoolean("user_id_search"));
        assertEquals(tel.getString(R.string.setting_scope_private), settings.userIdSearchButton.getText().toString());

        me.put("tel_push", false);
        settings.telNotifyButton.performClick();
        until(() -> settings.apiRequest == null);
        assertFalse(settings.telPush);
        assertEquals(tel.getString(R.string.notify_off), settings.telNotifyButton.getText().toString());
    }

    // Search: a rewarded video gives an hour of search; a user id finds that user, unless the user
    // turned the user-id search off; conditions filter the public list.
    @Test
    public void searchByUserIdOrConditionsAfterTheRewardedVideo() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        Peer jiro = new Peer("Jiro");
        hanako.profile().put("tel_published", 1).put("gender", 2);
        jiro.profile().put("tel_published", 1).put("gender", 1).put("user_id_search", false);
        FragmentActivity tel = (FragmentActivity) openTelTab();
        ListView list = tel.findViewById(R.id.List_View);

        TelSearchDialog search = openSearch(tel);
        assertEquals(View.GONE, search.searchButton.getVisibility());
        search.watchButton.performClick();
        app.run(500);
        search.userIdEdit.setText(hanako.userId);
        search.searchButton.performClick();
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals("Hanako", ((PhoneUser) list.getAdapter().getItem(0)).name);

        // the hour is still running
        search = openSearch(tel);
        search.userIdEdit.setText(jiro.userId);
        search.searchButton.performClick();
        until(() -> tel.findViewById(R.id.Text_ListEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(tel.getString(R.string.tel_search_user_search_off), ((TextView) tel.findViewById(R.id.Text_ListEmpty)).getText().toString());

        // without an id, the conditions pick among the users who publish their tel: women
        search = openSearch(tel);
        search.condition1Spinner.setSelection(1);
        app.run(100);
        search.value1Spinner.setSelection(3);
        app.run(100);
        search.searchButton.performClick();
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hanako", ((PhoneUser) list.getAdapter().getItem(0)).name);
    }

    private TelSearchDialog openSearch(FragmentActivity tel) throws Exception {
        tel.findViewById(R.id.Button_Search).performClick();
        until(() -> fragment(tel, TelSearchDialog.class) != null && fragment(tel, TelSearchDialog.class).searchLayout.getVisibility() == View.VISIBLE);
        return fragment(tel, TelSearchDialog.class);
    }

    // A matched call (the intent keyword matching sends): the mic and camera switches reach the
    // other side, a partner who does not allow screenshots makes the screen secure, and the result
    // offers one more call.
    @Test
    public void aMatchedCallSendsMicAndCameraStateAndAsksForOneMore() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        launchMain();
        String token = CallMethods.of(app.backend).sockets().newPair();
        hanako.signal(token);
        app.start(CallMatchingActivity.createIntent(app.current(), Integer.parseInt(hanako.userId), token, true), 100);
        hanako.await("done");
        CallMatchingActivity call = connected();
        assertTrue((call.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(View.VISIBLE, call.cameraButton.getVisibility());
        while (!hanako.received("audio").getBoolean("enabled")) {
            // the state sent at connecting, before the app turns its microphone on
        }

        call.micButton.performClick();
        assertFalse(hanako.received("audio").getBoolean("enabled"));
        call.cameraButton.performClick();
        app.run(100);
        assertTrue(hanako.received("video").getBoolean("enabled"));
        assertEquals(View.VISIBLE, call.localRenderer.getVisibility());

        endCall(call);
        CallChipResultDialog result = closeEndDialog(call);
        assertEquals(call.getString(R.string.one_more_time), result.rightButton.getText().toString());
        result.rightButton.performClick();
        app.run(100);
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
    }

    // The other side leaving before the call connected ends the app's call too.
    @Test
    public void aPartnerWhoLeavesBeforeConnectingEndsTheCall() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        launchMain();
        String token = CallMethods.of(app.backend).sockets().newPair();
        CallMatchingActivity call = (CallMatchingActivity) app.start(
                CallMatchingActivity.createIntent(app.current(), Integer.parseInt(hanako.userId), token, false), 100);
        until(() -> !CallMethods.of(app.backend).sockets().pairs.get(token).isEmpty());
        hanako.signaling = hanako.connect(CallMethods.of(app.backend).sockets().signalingUrl, "token=x&call_id=" + token, "ready");
        hanako.await("ready");
        hanako.hangUp();
        until(() -> fragment(call, TelEndDialog.class) != null);
        assertTrue(call.callEnded);
    }

    // Chips during a call: the list holds the call chips; one bought with points goes to the
    // partner's chips and over the data channel; the partner's chip shows as received, and only
    // received chips count in the result.
    @Test
    public void aChipBoughtDuringACallReachesThePartnerAndTheResultCountsTheOnesReceived() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        CallMethods.of(app.backend).chipItem(301, 1, "Rose", 30);
        CallMethods.of(app.backend).chipItem(302, 2, "Cake", 50);
        CallDirectActivity call = connectedCall(hanako);
        app.backend.accounts.get(ME).profile.put("point", 100);
        until(() -> call.chipListView.chipsRoot.getChildCount() == 2);
        call.chipButton.performClick();
        assertEquals(View.VISIBLE, call.chipListView.getVisibility());

        call.chipListView.chipsRoot.getChildAt(0).performClick();
        buyButton(call).performClick();
        until(() -> call.pendingChips.isEmpty() && call.chipDiagView.dialogText != null);
        assertEquals(String.format(call.getString(R.string.tel_chip_sent), "Rose"), call.chipDiagView.dialogText);
        assertEquals("1", hanako.received("chip").getString("chip_id"));
        assertEquals(70, app.backend.accounts.get(ME).profile.getInt("point"));
        assertEquals(30, hanako.profile().getInt("chip_score"));
        assertEquals(1, ShopStore.of(app.backend).count(ShopStore.of(app.backend).of(hanako.account()).chips, 1));
        // the sent chip's effect plays with its pictures until its finish button is touched
        until(() -> call.chipDiagView.running);
        call.chipDiagView.stopRunning();

        hanako.out.println(new JSONObject().put("type", "chip").put("chip_id", "2"));
        until(() -> call.chipDiagView.dialogText.contains("Cake"));
        assertEquals(String.format(call.getString(R.string.tel_chip_received), "Cake"), call.chipDiagView.dialogText);

        buyDialog(call).getView().findViewById(R.id.success_button).performClick();
        endCall(call);
        CallChipResultDialog result = closeEndDialog(call);
        app.run(200);
        assertEquals(View.GONE, result.noChipsText.getVisibility());
        ChipResultAdapter chips = (ChipResultAdapter) result.chipList.getAdapter();
        assertEquals(1, chips.chips.size());
        assertEquals("Cake", chips.chips.get(0).name);
        View row = chips.getView(0, null, result.chipList);
        assertEquals("1", ((TextView) row.findViewById(R.id.Text_Count0)).getText().toString());
    }

    // A chip the points do not cover: the dialog tells how many are missing and offers no buying;
    // points spent elsewhere meanwhile make the server refuse it; either way nothing reaches the
    // partner. After the end no chip can be sent, and without received chips the result says so.
    @Test
    public void aChipThePointsDoNotCoverIsNotSent() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        CallMethods.of(app.backend).chipItem(301, 1, "Rose", 30);
        CallDirectActivity call = connectedCall(hanako);
        JSONObject me = app.backend.accounts.get(ME).profile;
        me.put("point", 10);
        until(() -> call.chipListView.chipsRoot.getChildCount() == 1);
        call.chipButton.performClick();
        call.chipListView.chipsRoot.getChildAt(0).performClick();
        until(() -> buyDialog(call) != null && buyDialog(call).getView().findViewById(R.id.TextView_BI_NotEnough).getVisibility() == View.VISIBLE);
        View buy = buyDialog(call).getView();
        assertEquals(String.format(call.getString(R.string.buy_item_not_enough_points), 20),
                ((TextView) buy.findViewById(R.id.TextView_BI_NotEnough)).getText().toString());
        assertEquals(View.GONE, buy.findViewById(R.id.purchase_button).getVisibility());
        buyDialog(call).dismiss();
        app.run(100);

        me.put("point", 30);
        call.chipListView.chipsRoot.getChildAt(0).performClick();
        View button = buyButton(call);
        me.put("point", 0);
        button.performClick();
        assertTrue(dialogSays(call.getString(R.string.ac_host_create_paying_lack_point_message)));
        assertTrue(call.pendingChips.isEmpty());
        assertEquals(0, hanako.profile().optInt("chip_score"));

        AppDriver.dialog().dismiss();
        buyDialog(call).dismiss();
        endCall(call);
        // an ended call sends no more chips
        assertFalse(call.chipButton.isEnabled());
        CallChipResultDialog result = closeEndDialog(call);
        app.run(200);
        assertEquals(View.VISIBLE, result.noChipsText.getVisibility());
        // nothing that the app sent over the data channel was a chip
        String line;
        while ((line = hanako.in.readLine()) != null) {
            assertFalse(line, new JSONObject(line).getString("type").equals("chip"));
        }
    }

    /** A call the app made to this peer, connected. */
    private CallDirectActivity connectedCall(Peer peer) throws Exception {
        launchMain();
        app.start(CallingActivity.createUserIntent(app.current(), peer.userId, peer.profile().getString("name")), 100);
        peer.match("call_id=" + callee(peer).id);
        peer.signal(peer.await("match").getString("token"));
        peer.await("done");
        return connected();
    }

    private BuyItemDialog buyDialog(CallWebRtcActivity call) {
        return fragment(call, BuyItemDialog.class);
    }

    /** The buy dialog's button, once the item and the points are loaded. */
    private View buyButton(CallWebRtcActivity call) throws Exception {
        until(() -> buyDialog(call) != null && buyDialog(call).getView().findViewById(R.id.purchase_button).getVisibility() == View.VISIBLE
                && buyDialog(call).getView().findViewById(R.id.Layout_Content).getVisibility() == View.VISIBLE);
        return buyDialog(call).getView().findViewById(R.id.purchase_button);
    }

    /** The call that the stand-in's matching server rings this peer with, once the app dialled it. */
    private CallSockets.DialledCall callee(Peer peer) throws Exception {
        until(() -> CallMethods.of(app.backend).sockets().calls.values().stream().anyMatch(c -> c.callee.userId.equals(peer.userId)));
        for (CallSockets.DialledCall c : CallMethods.of(app.backend).sockets().calls.values()) {
            if (c.callee.userId.equals(peer.userId)) return c;
        }
        return null;
    }

    /** The call screen, once connected: its spinner gone, its microphone switch enabled. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T connected() throws Exception {
        until(() -> app.current() instanceof CallWebRtcActivity && ((CallWebRtcActivity) app.current()).progressView.getVisibility() == View.GONE);
        CallWebRtcActivity call = (CallWebRtcActivity) app.current();
        assertTrue(call.micButton.isEnabled());
        return (T) call;
    }

    /** Ends the call with the end button and its confirmation: the end dialog shows. */
    private void endCall(CallWebRtcActivity call) throws Exception {
        call.findViewById(R.id.Button_Retire).performClick();
        app.run(100);
        click(AppDriver.dialog(), R.id.Button_Nega);
        until(() -> fragment(call, TelEndDialog.class) != null);
    }

    /** Closes the end dialog: the result dialog follows. */
    private CallChipResultDialog closeEndDialog(CallWebRtcActivity call) throws Exception {
        click(AppDriver.dialog(), R.id.Button_Ok);
        until(() -> fragment(call, CallChipResultDialog.class) != null);
        return fragment(call, CallChipResultDialog.class);
    }

    /** Whether a dialog with this text shows, waiting for it. */
    private boolean dialogSays(String text) throws Exception {
        BooleanSupplier says = () -> AppDriver.dialog() != null && AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(text);
        until(says);
        return says.getAsBoolean();
    }

    /** Runs the app until the condition holds, for at most 10 seconds. */
    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) app.run(50);
    }

    /** The fragment of that class showing in the activity, at any depth. */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        return fragment(activity.getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) {
        for (Fragment f : manager.getFragments()) {
            T found = cls.isInstance(f) ? cls.cast(f) : fragment(f.getChildFragmentManager(), cls);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(android.app.Dialog dialog, int id) {
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    private Activity openTelTab() throws Exception {
        launchMain();
        Activity main = app.current();
        main.findViewById(R.id.Button_Denwa).performClick();
        until(() -> app.current() != main && fragment((FragmentActivity) app.current(), TelPublicFragment.class) != null
                && fragment((FragmentActivity) app.current(), TelPublicFragment.class).pendingRequest == null);
        return app.current();
    }

    private void launchMain() throws Exception {
        register(ME, "Taro");
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, ME);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        app.launch(500);
        until(() -> app.current() instanceof MainActivity);
        app.run(300);
        assertTrue(app.current() instanceof MainActivity);
    }

    private JSONObject register(String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        return app.backend.register(call).put("name", name).put("is_register_birthday", true);
    }

    private static int getId(String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }

    /**
     * The other user, driven from the test as that user's own app would: socket.io clients to the
     * stand-in's call servers and a loopback link in place of the media connection (the WebRTC
     * stand-in's convention: the offering side connects to the answering side's candidate port).
     */
    class Peer {
        final String appId;
        final String userId;
        final List<Object[]> events = new ArrayList<>();
        Socket matching;
        Socket signaling;
        ServerSocket port;
        java.net.Socket link;
        BufferedReader in;
        PrintWriter out;
        boolean offering;

        Peer(String name) throws Exception {
            appId = "peer" + peers.size() + "0123456789abcdef0123456789ab";
            userId = register(appId, name).getString("user_id");
            peers.add(this);
        }

        StandInBackend.Account account() {
            return app.backend.accounts.get(appId);
        }

        JSONObject profile() {
            return account().profile;
        }

        String number() {
            return CallMethods.of(app.backend).telOf(app.backend.accounts.get(appId)).number;
        }

        /** Connects to the matching server with this user's app_id and the query. */
        void match(String query) throws Exception {
            matching = connect(CallMethods.of(app.backend).sockets().matchingUrl, "app_id=" + appId + "&" + query,
                    "ready", "match", "failure", "timeout");
        }

        /** Joins the signalling server with the token of a match, offering when told "ready". */
        void signal(String token) throws Exception {
            port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            signaling = connect(CallMethods.of(app.backend).sockets().signalingUrl, "token=" + appId + "&call_id=" + token,
                    "ready", "offer", "answer", "candidate", "done");
            signaling.on("ready", a -> {
                offering = true;
                describe("offer");
            });
            signaling.on("offer", a -> {
                describe("answer");
                new Thread(() -> {
                    try {
                        linked(port.accept());
                    } catch (Exception e) {
                        // the test ended first
                    }
                }).start();
            });
            signaling.on("candidate", a -> {
                if (!offering) return;
                try {
                    String[] parts = ((JSONObject) a[0]).getString("candidate").split(" ");
                    linked(new java.net.Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(parts[5])));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        private void describe(String type) {
            try {
                signaling.emit(type, new JSONObject().put("type", type).put("sdp", "v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"));
                signaling.emit("candidate", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 tcp 1 127.0.0.1 " + port.getLocalPort() + " typ host"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void linked(java.net.Socket socket) throws Exception {
            link = socket;
            link.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true);
            signaling.emit("done", new JSONObject());
        }

        Socket connect(String url, String query, String... names) throws Exception {
            IO.Options options = new IO.Options();
            options.reconnection = false;
            options.query = query;
            Socket socket = IO.socket(url, options);
            for (String name : names) {
                socket.on(name, a -> {
                    synchronized (events) {
                        events.add(new Object[]{name, a.length > 0 ? a[0] : new JSONObject()});
                    }
                });
            }
            socket.connect();
            return socket;
        }

        /** The first event of that name, waiting for it while the app runs. */
        JSONObject await(String name) throws Exception {
            for (int i = 0; i < 200; i++) {
                synchronized (events) {
                    for (Object[] e : events) {
                        if (e[0].equals(name)) {
                            events.remove(e);
                            return (JSONObject) e[1];
                        }
                    }
                }
                app.run(25);
            }
            throw new AssertionError("no " + name);
        }

        /** The next data channel message of that type from the app. */
        JSONObject received(String type) throws Exception {
            while (true) {
                JSONObject message = new JSONObject(in.readLine());
                if (message.getString("type").equals(type)) return message;
            }
        }

        void hangUp() throws Exception {
            if (matching != null) matching.close();
            if (signaling != null) signaling.close();
            if (link != null) link.close();
            if (port != null) port.close();
        }
    }
}
