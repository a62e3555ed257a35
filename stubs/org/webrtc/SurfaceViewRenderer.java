// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc): a plain view that draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * WebRTC's renderer extends SurfaceView; this one extends plain View.
 */
public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * WebRTC's init starts a render thread; here it does nothing.
     */
    public void init(EglBase.Context sharedContext, Object rendererEvents) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setFpsReduction(float fps) {
    }

    public void release() {
    }
}
