/*
 * Shows the email login screen: a layout with a header titled by email_confirm_title, the profile
 * button hidden, and no input handling of its own.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * 新規メールログイン認証
 */
public class EmailLoginActivity extends BaseActivity {

    /**
     * Yields null when activity is null, so callers must check before starting it.
     */
    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, EmailLoginActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requiresSession = false;
        setContentView(R.layout.activity_email_login);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.email_confirm_title));
        header.showProfileButton(View.INVISIBLE);
    }

}
