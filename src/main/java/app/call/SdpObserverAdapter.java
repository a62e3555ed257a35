package app.call;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Base SDP observer that only logs each result. Subclasses override the results they need and call
 * super to keep the log.
 */
public class SdpObserverAdapter implements SdpObserver {

    private static final String TAG = "SdpObserverAdapter";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(TAG, "onCreateSuccess: " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(TAG, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(TAG, "onCreateFailure: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(TAG, "onSetFailure: " + error);
    }
}
