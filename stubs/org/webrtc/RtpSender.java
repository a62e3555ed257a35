// Stand-in for WebRTC's RtpSender (org.webrtc): sends nothing, so it has no encodings to set.
package org.webrtc;

public class RtpSender {
    public RtpParameters getParameters() {
        return new RtpParameters();
    }

    public boolean setParameters(RtpParameters parameters) {
        return true;
    }
}
