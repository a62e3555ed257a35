// Stand-in for WebRTC's Camera1Enumerator (org.webrtc): no camera is reachable here, so it lists
// none.
package org.webrtc;

public class Camera1Enumerator extends Camera2Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
        super(null);
    }
}
