// Stand-in for WebRTC's MediaStreamTrack (org.webrtc): a track that only keeps its enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
