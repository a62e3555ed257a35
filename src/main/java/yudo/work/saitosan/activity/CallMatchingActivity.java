/*
 * Starts a call found by matching: the intent carries an int user id, a pair token and a video
 * flag, and onCreate passes them on and sets matchingCall so the result dialog offers stop or one
 * more time.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CallMatchingActivity extends CallWebRtcActivity {

    public static Intent createIntent(Activity act, int userId, String pairToken, boolean isVideo) {
        Intent intent = new Intent(act, CallMatchingActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("token", pairToken);
        intent.putExtra("enable_camera", isVideo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e("CallMatchingActivity", "bundle is null");
            finish();
            return;
        }
        // Missing extras read as 0 for the id and false for the camera.
        setCallParams(extras.getInt("user_id"), extras.getBoolean("enable_camera"));
        matchingCall = true;
        requestSignalingServer(extras.getString("token"));
    }
}
