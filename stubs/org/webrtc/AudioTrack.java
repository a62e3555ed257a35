// Stand-in for WebRTC's AudioTrack (org.webrtc): carries no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
