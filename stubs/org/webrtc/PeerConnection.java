// Stand-in for WebRTC's PeerConnection (org.webrtc), whose native engine cannot load here. It
// carries no media. Offers and answers are plain SDP text; the one local ICE candidate names a
// loopback TCP port of this side. Once the offering side has the answer and the other side's
// candidate, it connects to that port: the link up is ICE CONNECTED (the data channel opens, and
// the answering side is handed the offer's channel first), the link closed is DISCONNECTED. Data
// channel messages travel over the link. Callbacks run on one thread of their own, as the real
// engine's signalling thread.
package org.webrtc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    /**
     * WebRTC's also has NEW, CHECKING, COMPLETED and CLOSED; here only these three exist, and only
     * CONNECTED and DISCONNECTED are ever reported.
     */
    public enum IceConnectionState {
        CONNECTED,
        DISCONNECTED,
        FAILED,
    }

    /**
     * Empty here and never reported, while WebRTC's lists states such as STABLE and
     * HAVE_LOCAL_OFFER.
     */
    public enum SignalingState {
    }

    public enum IceGatheringState {
    }

    public enum SdpSemantics {
        UNIFIED_PLAN,
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }

        /**
         * The URI, user name and password are all dropped and no server is used, unlike WebRTC's.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-signaling"));
    private final ServerSocket server;
    private SessionDescription remote;
    private DataChannel channel;
    private boolean offering;
    private int remotePort;
    private Socket link;
    private volatile boolean disposed;

    PeerConnection(Observer observer) throws IOException {
        this.observer = observer;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                Socket socket = server.accept();
                post(() -> onLink(socket));
            } catch (IOException e) {
                // closed by dispose()
            }
        }, "webrtc-accept").start();
    }

    /**
     * The init is ignored, and a second call replaces the one channel the link opens, whereas
     * WebRTC's keeps each channel.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(label);
        return channel;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        offering = true;
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp())));
    }

    /** Then gathers this side's one candidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The given description is neither kept nor checked, unlike WebRTC's, which applies it.
        post(() -> {
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 tcp 1 127.0.0.1 " + server.getLocalPort() + " typ host"));
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            remote = sdp;
            sdpObserver.onSetSuccess();
            connect();
        });
    }

    /** A candidate of this side itself is ignored. */
    public boolean addIceCandidate(IceCandidate candidate) {
        String[] parts = candidate.sdp.split(" ");
        if (parts.length < 6) return false;
        int port = Integer.parseInt(parts[5]);
        if (port != server.getLocalPort()) {
            post(() -> {
                remotePort = port;
                connect();
            });
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        try {
            server.close();
            if (link != null) link.close();
        } catch (IOException e) {
            // already closed
        }
        thread.shutdown();
    }

    private String sdp() {
        boolean data = channel != null || (remote != null && remote.description.contains("m=application"));
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + (data ? "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" : "");
    }

    private void connect() {
        if (!offering || remote == null || remotePort == 0 || link != null || disposed) return;
        try {
            onLink(new Socket(InetAddress.getLoopbackAddress(), remotePort));
        } catch (IOException e) {
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        }
    }

    private void onLink(Socket socket) {
        if (link != null || disposed) {
            close(socket);
            return;
        }
        link = socket;
        try {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            if (channel == null && remote != null && remote.description.contains("m=application")) {
                // Named "data" whatever label the offering side used, unlike WebRTC's, which hands
                // over the remote label.
                channel = new DataChannel("data");
                observer.onDataChannel(channel);
            }
            if (channel != null) channel.open(socket.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            daemon(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        String message = line;
                        post(() -> channel.receive(message));
                    }
                } catch (IOException e) {
                    // the link broke
                }
                post(() -> observer.onIceConnectionChange(IceConnectionState.DISCONNECTED));
            }, "webrtc-link").start();
        } catch (IOException e) {
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        }
    }

    private void post(Runnable r) {
        if (!disposed) thread.execute(r);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
