/*
 * Lists friends related to one user profile. createIntent attaches the profile under "userData"
 * only when it is non-null. onCreate reads it into userData and returns before inflating any
 * layout if it is missing. If handing the profile to the body fragment throws, a non-cancelable
 * error dialog ends the activity when it is dismissed. The header is still set up after that error
 * path.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.dialog.CloudAlertDialog;
import app.model.UserProfile;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.RelativeFriendListFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class FriendListActivity extends BaseActivity {
    /**
     * Null until onCreate finds a profile in the extras; it is reassigned on every onCreate.
     */
    public UserProfile userData;

    public static Intent createIntent(Activity context, UserProfile profile) {
        if (context == null) return null;
        Intent intent = new Intent(context, FriendListActivity.class);
        if (profile != null) {
            intent.putExtra("userData", profile);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle data = getIntent().getExtras();
        // Reset first, so a missing extra or missing key leaves it null and triggers the early
        // return.
        userData = null;
        if (data != null) {
            userData = (UserProfile) data.getSerializable("userData");
        }
        if (userData == null) return;

        setContentView(R.layout.activity_relative_friend_list);

        // A null or wrong-typed body fragment surfaces here as an exception and goes to the error
        // dialog rather than crashing onCreate.
        try {
            RelativeFriendListFragment bodyFragment = (RelativeFriendListFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
            bodyFragment.setProfile(userData);
        } catch (Exception e) {
            CloudAlertDialog dialog = showOkDialog(getString(R.string.error_common_message));
            dialog.setCancelable(false);
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Skips finish() when the activity is already finishing.
                    if (isFinishing() == false) {
                        finish();
                    }
                }
            });
        }

        // Runs after the catch as well, so the header is titled while the error dialog is showing.
        HeaderFragment fragment = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        fragment.setTitle(getString(R.string.friend_title));
        fragment.showProfileButton(View.INVISIBLE);
    }
}
