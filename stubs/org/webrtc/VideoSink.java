// Stand-in for WebRTC's VideoSink (org.webrtc): something a video track could draw into.
package org.webrtc;

public interface VideoSink {
}
