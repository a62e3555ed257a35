package yudo.work.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

/**
 * Receives the local broadcast LB_EVENT_RECEIVE_PUSH_NOTIFICATION that SaitoFirebaseMessagingService
 * sends for a push while the app is in the foreground, and hands it to the method of its "message"
 * type. Every method does nothing here; subclasses override the pushes they handle.
 */
public class FcmReceiveBase extends BroadcastReceiver {
    public final Activity activity;
    public final FragmentManager fragmentManager;
    public final SharedPreferences prefs;

    public FcmReceiveBase(Activity activity, FragmentManager fragmentManager, SharedPreferences prefs) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.prefs = prefs;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The push's own data entries are the extras; the service adds the text to show.
        String type = intent.getStringExtra("message");
        String text = intent.getStringExtra("saito_notification_text");
        String userId = intent.getStringExtra("user_id");
        if ("send".equals(type)) {
            onSendMessage(text, userId);
        } else if ("open".equals(type)) {
            onOpenMessage(text, userId);
        } else if ("call".equals(type)) {
            onCallMessage(intent.getStringExtra("call_id"), userId, intent.getStringExtra("name"), intent.getStringExtra("number"));
        } else if ("n".equals(type)) {
            onNoticeMessage(text, intent.getStringExtra("deeplink"));
        }
    }

    /** A new message from the user senderId. */
    public void onSendMessage(String message, String senderId) {
    }

    /** The user userId opened a message. */
    public void onOpenMessage(String message, String userId) {
    }

    /** An incoming call from the user userId. */
    public void onCallMessage(String callId, String userId, String name, String number) {
    }

    /** A notice, with the link it opens (may be null). */
    public void onNoticeMessage(String message, String deepLink) {
    }
}
