// Stand-in for WebRTC's CapturerObserver (org.webrtc): what a capturer would hand its frames to.
package org.webrtc;

public interface CapturerObserver {
}
