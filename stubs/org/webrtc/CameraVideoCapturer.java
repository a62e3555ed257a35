// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Empty here, unlike WebRTC's, which declares camera event callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
