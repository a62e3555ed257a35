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
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.dialog.CallChipResultDialog;
import app.dialog.TelEndDialog;
import app.model.CallLog;
import app.model.PhoneUser;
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
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yudo.work.saitosan.activity.CallDirectActivity;
import yudo.work.saitosan.activity.CallReceiveActivity;
import yudo.work.saitosan.activity.CallingActivity;

/** J17: the tel tab, calling, receiving and the call itself against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String ME = "0123456789abcdef0123456789abcdef";
    private AppDriver app;
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void stop() throws Exception {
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
        app.run(300);
        for (char digit : hanako.number().toCharArray()) {
            tel.findViewById(getId("Button_Phone_" + digit)).performClick();
        }
        tel.findViewById(R.id.Button_Talk).performClick();
        app.run(1500);
        CallingActivity calling = (CallingActivity) app.current();
        // the matching server's "ready" names the user that number belongs to
        assertEquals(hanako.userId, calling.toUserId);
        assertNotNull(callee(hanako));
    }

    // Calling: the callee joins, both sides connect, and ending it shows the end and result dialogs.
    @Test
    public void aCallConnectsAndEndingItShowsTheResult() throws Exception {
        app = new AppDriver();
        Peer hanako = new Peer("Hanako");
        launchMain();
        app.start(CallingActivity.createUserIntent(app.current(), hanako.userId, "Hanako"), 1000);
        hanako.match("call_id=" + callee(hanako).id);
        hanako.signal(hanako.await("match").getString("token"));
        hanako.await("done");
        app.run(500);

        CallDirectActivity call = (CallDirectActivity) app.current();
        assertEquals(View.GONE, call.progressView.getVisibility());
        assertTrue(call.micButton.isEnabled());
        // the app tells the other side over the data channel that its microphone is on
        assertEquals("audio", new JSONObject(hanako.in.readLine()).getString("type"));

        call.findViewById(R.id.Button_Retire).performClick();
        app.run(300);
        click(AppDriver.dialog(), R.id.Button_Nega);
        app.run(500);
        assertNotNull(fragment(call, TelEndDialog.class));
        // ending closes the app's side of the link (the rest of its messages, then the end)
        while (hanako.in.readLine() != null) {
            // the app's other messages
        }
        click(AppDriver.dialog(), R.id.Button_Ok);
        app.run(1000);
        CallChipResultDialog result = fragment(call, CallChipResultDialog.class);
        assertNotNull(result);
        result.rightButton.performClick();
        app.run(300);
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
        app.start(CallReceiveActivity.createIntent(app.current(), callId, hanako.userId, "Hanako", hanako.number()), 500);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains("Hanako"));
        click(AppDriver.dialog(), R.id.Button_Yes);
        String token = hanako.await("match").getString("token");
        // the app joins the signalling first, so Hanako makes the offer
        while (CallMethods.of(app.backend).sockets().pairs.get(token).isEmpty()) app.run(50);
        hanako.signal(token);
        hanako.await("done");
        app.run(500);

        CallDirectActivity call = (CallDirectActivity) app.current();
        assertEquals(View.GONE, call.progressView.getVisibility());
        hanako.out.println(new JSONObject().put("type", "audio").put("enabled", true));
        app.run(500);
        assertEquals(R.drawable.ic_mic_on_40, shadowOf(call.remoteMicIcon.getDrawable()).getCreatedFromResId());

        hanako.hangUp();
        app.run(1000);
        assertNotNull(fragment(call, TelEndDialog.class));
        assertTrue(call.callEnded);
    }

    /** The call that the stand-in's matching server rings this peer with, once the app dialled it. */
    private CallSockets.DialledCall callee(Peer peer) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (CallSockets.DialledCall c : CallMethods.of(app.backend).sockets().calls.values()) {
                if (c.callee.userId.equals(peer.userId)) return c;
            }
            app.run(50);
        }
        return null;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    private static void click(android.app.Dialog dialog, int id) {
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    private Activity openTelTab() throws Exception {
        launchMain();
        app.current().findViewById(R.id.Button_Denwa).performClick();
        app.run(2000);
        return app.current();
    }

    private void launchMain() throws Exception {
        register(ME, "Taro");
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, ME);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        app.launch(5000);
        assertEquals("yudo.work.saitosan.activity.MainActivity", app.current().getClass().getName());
    }

    private JSONObject register(String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        return app.backend.register(call).put("name", name).put("is_register_birthday", true);
    }

    private static int getId(String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getResources().getIdentifier(name.replace('*', 'a').replace('#', 's'), "id", ctx.getPackageName());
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

        JSONObject profile() {
            return app.backend.accounts.get(appId).profile;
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

        private Socket connect(String url, String query, String... names) throws Exception {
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

        void hangUp() throws Exception {
            if (matching != null) matching.close();
            if (signaling != null) signaling.close();
            if (link != null) link.close();
            if (port != null) port.close();
        }
    }
}
