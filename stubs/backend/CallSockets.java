// Stand-in for the app's call socket servers, part of the stand-in backend: the matching server
// (the URL of phone_get_matching_server) and the WebRTC signalling server (the URL of
// get_webrtc_signaling_server), socket.io on 127.0.0.1 through netty-socketio, one server per URL.
//
// Matching: a dialler connects with app_id and to_user_id or to_number, and gets "ready"
// {"call_id","to_user_id"}, or "failure" {"reason"} when nobody has that id or number; the callee
// (told of the call by push) connects with app_id and call_id, and both get "match" {"token"}. A
// call nobody joins within ringMillis gets "timeout". Signalling: the two sockets of a match join
// with that token as call_id; the second one gets "ready" and makes the offer; "offer", "answer"
// and "candidate" go to the other one; once both sent "done", each gets "done" {"features"} with
// the features the other one sent. One who leaves before that ends the other's signalling too.
package backend;

import backend.StandInBackend.Account;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CallSockets {
    /** How long a dialled call rings before "timeout". */
    public static long ringMillis = 30000;

    /** A dialled call, matched once the callee joined. */
    public static class DialledCall {
        public final String id = UUID.randomUUID().toString();
        public final Account caller;
        public final Account callee;
        public final SocketIOClient dialler;
        public boolean matched;

        DialledCall(Account caller, Account callee, SocketIOClient dialler) {
            this.caller = caller;
            this.callee = callee;
            this.dialler = dialler;
        }
    }

    public final CallMethods methods;
    public final SocketIOServer matching;
    public final SocketIOServer signaling;
    public final String matchingUrl;
    public final String signalingUrl;
    public final Map<String, DialledCall> calls = new HashMap<>();
    /** The pair tokens that matches gave, each with the sockets of the pair that joined. */
    public final Map<String, List<SocketIOClient>> pairs = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    CallSockets(CallMethods methods) throws IOException {
        this.methods = methods;
        matching = newServer(this::onMatchingConnect);
        matching.addDisconnectListener(this::onMatchingDisconnect);
        signaling = newServer(this::onSignalingConnect);
        signaling.addDisconnectListener(this::onSignalingDisconnect);
        for (String event : new String[]{"offer", "answer", "candidate"}) {
            signaling.addEventListener(event, Map.class, (client, data, ack) -> {
                SocketIOClient other = partner(client);
                if (other != null) other.sendEvent(event, data);
            });
        }
        signaling.addEventListener("done", Map.class, (client, data, ack) -> onDone(client));
        matchingUrl = url(matching);
        signalingUrl = url(signaling);
    }

    /**
     * A socket.io server started on a free port of 127.0.0.1, that runs onConnect once for
     * each client. netty-socketio runs its connect listeners before the client's socket.io CONNECT
     * is answered, and socket.io-client mishandles events that come before that answer; so
     * onConnect runs at the client's first pong instead (a client sends CONNECT before it answers
     * any ping), with a ping every 100 ms.
     */
    public static SocketIOServer newServer(Consumer<SocketIOClient> onConnect) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config.setPort(free.getLocalPort());
        }
        config.setBossThreads(1);
        config.setWorkerThreads(1);
        config.setPingInterval(100);
        SocketIOServer server = new SocketIOServer(config);
        server.addPongListener(client -> {
            if (!client.has("connected")) {
                client.set("connected", true);
                onConnect.accept(client);
            }
        });
        // started at once, so that the next server cannot be given the same free port
        server.start();
        return server;
    }

    public static String url(SocketIOServer server) {
        return "http://127.0.0.1:" + server.getConfiguration().getPort();
    }

    public void stop() {
        timer.shutdownNow();
        matching.stop();
        signaling.stop();
    }

    /** A new pair token, which the two sides of a match join the signalling server with. */
    public synchronized String newPair() {
        String token = UUID.randomUUID().toString();
        pairs.put(token, new ArrayList<>());
        return token;
    }

    // Matching

    private synchronized void onMatchingConnect(SocketIOClient client) {
        HandshakeData h = client.getHandshakeData();
        Account me = methods.b.accounts.get(h.getSingleUrlParam("app_id"));
        String callId = h.getSingleUrlParam("call_id");
        if (me == null) {
            fail(client, "NOT_FOUND");
        } else if (callId != null) {
            join(client, me, calls.get(callId));
        } else {
            String toUserId = h.getSingleUrlParam("to_user_id");
            Account callee = toUserId != null ? methods.accountOf(toUserId) : methods.accountOfTel(h.getSingleUrlParam("to_number"));
            if (callee == null) {
                fail(client, toUserId != null ? "USER_NOT_FOUND" : "INVALID_NUMBER");
                return;
            }
            DialledCall call = new DialledCall(me, callee, client);
            calls.put(call.id, call);
            client.set("call", call.id);
            client.sendEvent("ready", Map.of("call_id", call.id, "to_user_id", callee.userId));
            timer.schedule(() -> ringOut(call), ringMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void join(SocketIOClient client, Account me, DialledCall call) {
        if (call == null || call.matched || call.callee != me) {
            fail(client, "CALL_NOT_FOUND");
            return;
        }
        call.matched = true;
        methods.logCall(call.caller, call.callee, 1);
        String token = newPair();
        call.dialler.sendEvent("match", Map.of("token", token));
        client.sendEvent("match", Map.of("token", token));
    }

    private synchronized void ringOut(DialledCall call) {
        if (!call.matched && calls.remove(call.id) != null) {
            methods.logCall(call.caller, call.callee, 2);
            call.dialler.sendEvent("timeout");
        }
    }

    /** A dialler who hangs up before the callee joined ends the call, logged as not answered. */
    private synchronized void onMatchingDisconnect(SocketIOClient client) {
        DialledCall call = client.has("call") ? calls.remove((String) client.get("call")) : null;
        if (call != null && !call.matched) methods.logCall(call.caller, call.callee, 2);
    }

    private static void fail(SocketIOClient client, String reason) {
        client.sendEvent("failure", Map.of("reason", reason));
    }

    // Signalling

    private synchronized void onSignalingConnect(SocketIOClient client) {
        String token = client.getHandshakeData().getSingleUrlParam("call_id");
        List<SocketIOClient> pair = token == null ? null : pairs.get(token);
        if (pair == null || pair.size() == 2) {
            client.disconnect();
            return;
        }
        client.set("pair", token);
        pair.add(client);
        if (pair.size() == 2) client.sendEvent("ready");
    }

    private synchronized SocketIOClient partner(SocketIOClient client) {
        List<SocketIOClient> pair = client.has("pair") ? pairs.get((String) client.get("pair")) : null;
        if (pair == null) return null;
        for (SocketIOClient c : pair) {
            if (c != client) return c;
        }
        return null;
    }

    private synchronized void onDone(SocketIOClient client) {
        client.set("done", true);
        SocketIOClient other = partner(client);
        if (other != null && other.has("done")) {
            client.sendEvent("done", Map.of("features", features(other)));
            other.sendEvent("done", Map.of("features", features(client)));
        }
    }

    private static List<String> features(SocketIOClient client) {
        String feature = client.getHandshakeData().getSingleUrlParam("feature");
        return feature == null ? Collections.emptyList() : Collections.singletonList(feature);
    }

    private synchronized void onSignalingDisconnect(SocketIOClient client) {
        SocketIOClient other = partner(client);
        if (client.has("pair")) pairs.get((String) client.get("pair")).remove(client);
        if (other != null && !(client.has("done") && other.has("done"))) other.disconnect();
    }
}
