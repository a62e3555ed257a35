package yudo.work.receiver;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

import app.dialog.IncomingCallDialog;
import app.ui.snackbar.SnackbarManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CallingActivity;

/**
 * The receiver every screen registers: messages and notices show as a top banner that opens their
 * link when tapped, and an incoming call shows the call dialog.
 */
public class FcmReceiveAll extends FcmReceiveBase {

    public FcmReceiveAll(Activity activity, FragmentManager fragmentManager, SharedPreferences prefs) {
        super(activity, fragmentManager, prefs);
    }

    @Override
    public void onSendMessage(String message, String senderId) {
        // The flag lets the message tab show its badge on the next resume.
        prefs.edit().putBoolean(activity.getString(R.string.received_new_message), true).apply();
        SnackbarManager.show(message, "saitousan://open?t=message_view&id=" + senderId);
    }

    @Override
    public void onOpenMessage(String message, String userId) {
        SnackbarManager.show(message, "saitousan://open?t=message_view&id=" + userId);
    }

    @Override
    public void onCallMessage(final String callId, final String userId, final String name, final String number) {
        IncomingCallDialog dialog = IncomingCallDialog.newInstance(name, number);
        dialog.setListener(new IncomingCallDialog.CallActionListener() {
            @Override
            public void onAccept() {
                if (!activity.isFinishing()) {
                    activity.startActivity(CallingActivity.createCallIntent(activity, userId, name, number, callId));
                }
            }

            @Override
            public void onReject() {
            }
        });
        dialog.showDialog(fragmentManager, IncomingCallDialog.class.toString());
    }

    @Override
    public void onNoticeMessage(String message, String deepLink) {
        SnackbarManager.show(message, deepLink);
    }
}
