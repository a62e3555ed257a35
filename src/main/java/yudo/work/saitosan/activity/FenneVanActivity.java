/*
 * Shows the talk room layout and, when the application holds no logged-in user, reports that to
 * the crash reporter and shows a restart message whose dismissal closes the screen. createIntent
 * returns null for a null caller.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import app.dialog.CloudAlertDialog;
import app.util.CrashReporter;

import yudo.work.saitosan.R;

/**
 * ルーム画面
 */
public class FenneVanActivity extends BaseActivity {

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, FenneVanActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_talk_room);

        // The layout is already set before this check, so the screen is drawn behind the dialog.
        // The dialog cannot be cancelled, so dismissing it is the only way out, and that finishes
        // the activity; the isFinishing guard avoids a second finish call.
        if (app.getLoginUser() == null) {
            CrashReporter.recordException2(new Exception("UserData is null"));
            CloudAlertDialog dialog = showOkDialog(getString(R.string.error_system_restart_message));
            dialog.setCancelable(false);
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        }
    }
}
