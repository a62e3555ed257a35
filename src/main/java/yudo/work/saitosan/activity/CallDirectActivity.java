/*
 * Starts a direct call: createIntent packs the partner's user id as a string plus a token, and
 * onCreate parses the id, turns the camera on, marks the call as not from matching and requests
 * the signaling server with the token.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CallDirectActivity extends CallWebRtcActivity {

    public static Intent createIntent(Activity act, String strUserId, String strToken) {
        Intent intent = new Intent(act, CallDirectActivity.class);
        intent.putExtra("user_id", strUserId);
        intent.putExtra("token", strToken);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e("CallDirectActivity", "bundle is null");
            finish();
            return;
        }
        String userId = extras.getString("user_id");
        // A missing id ends the screen; a non-numeric one makes parseInt throw.
        if (userId == null) {
            Log.e("CallDirectActivity", "strUserId is null");
            finish();
            return;
        }
        setCallParams(Integer.parseInt(userId), true);
        matchingCall = false;
        requestSignalingServer(extras.getString("token"));
    }
}
