// Stand-in for WebRTC's VideoCodecInfo (org.webrtc).
package org.webrtc;

public class VideoCodecInfo {
    public String name;
}
