// Stand-in for WebRTC's VideoTrack (org.webrtc): carries no frames, so a sink added gets nothing.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public void addSink(VideoSink sink) {
    }
}
