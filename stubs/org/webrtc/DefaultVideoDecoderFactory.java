// Stand-in for WebRTC's DefaultVideoDecoderFactory (org.webrtc): no video is decoded here.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
