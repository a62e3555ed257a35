// Stand-in for WebRTC's RtpParameters (org.webrtc).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    /**
     * Keeps only WebRTC's maxBitrateBps field.
     */
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
