// Stand-in for WebRTC's AudioSource (org.webrtc): no audio is captured here.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
