package yudo.work.receiver;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

/**
 * For screens already in a call or a live show: every push is handled as usual except incoming
 * calls, which are ignored.
 */
public class FcmReceiveIgnoreCall extends FcmReceiveAll {

    public FcmReceiveIgnoreCall(Activity activity, FragmentManager fragmentManager, SharedPreferences prefs) {
        super(activity, fragmentManager, prefs);
    }

    @Override
    public void onCallMessage(String callId, String userId, String name, String number) {
    }
}
