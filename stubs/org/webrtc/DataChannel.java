// Stand-in for WebRTC's DataChannel (org.webrtc): messages go over the stand-in PeerConnection's
// loopback link, one UTF-8 text per line.
package org.webrtc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DataChannel {
    public static class Init {
    }

    public enum State {
        CONNECTING,
        OPEN,
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private State state = State.CONNECTING;
    private Observer observer;
    private OutputStream out;

    DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public void dispose() {
        out = null;
    }

    /**
     * Fixed at 0 here, whereas WebRTC's gives the channel's own id.
     */
    public int id() {
        return 0;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /** False while the link is not up or once it broke. */
    public boolean send(Buffer buffer) {
        if (out == null) return false;
        // Unlike WebRTC's, which keeps message boundaries and the binary flag, the bytes go out
        // newline-ended, so a newline inside a message splits it and every message arrives as
        // text.
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            synchronized (out) {
                out.write(bytes);
                out.write('\n');
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void open(OutputStream out) {
        this.out = out;
        state = State.OPEN;
        if (observer != null) observer.onStateChange();
    }

    void receive(String line) {
        if (observer != null) observer.onMessage(new Buffer(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)), false));
    }
}
