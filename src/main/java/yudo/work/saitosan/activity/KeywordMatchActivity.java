/*
 * Hosts the keyword match fragment from its layout. With no logged-in user, onCreate reports an
 * exception, shows a restart message and finishes when that message is dismissed, leaving the
 * fragment field null. finish resets the fragment's state only when the fragment was found.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import app.dialog.CloudAlertDialog;
import app.model.User;
import app.util.CrashReporter;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.KeywordMatchFragment;

public class KeywordMatchActivity extends BaseActivity {

    public KeywordMatchFragment _matchFragment;

    /**
     * Carries no extras; returns null for a null activity.
     */
    public static Intent createIntent(final Activity activity) {
        if (activity == null) return null;
        final Intent intent = new Intent(activity, KeywordMatchActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.activity_keyword_match);

        final User user = this.app.getLoginUser();
        if (user == null) {
            CrashReporter.recordException2(new Exception("UserData is null"));
            CloudAlertDialog dialog = this.showOkDialog(this.getString(R.string.error_system_restart_message));
            // Not cancelable, so the message is dismissed only through the dialog itself, which
            // triggers the finish in the dismiss listener.
            dialog.setCancelable(false);
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isFinishing()) finish();
                }
            });
            return;
        }

        _matchFragment = (KeywordMatchFragment)this.getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    @Override
    public void finish() {
        // The reset runs before super.finish, while the fragment is still attached.
        if (_matchFragment != null) _matchFragment.resetState();
        super.finish();
    }

}
