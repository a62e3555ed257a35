/*
 * Shows the login code screen: its layout plus a header titled by code_confirm_title, with the
 * profile button hidden.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * メールログイン
 */
public class EmailLoginCodeActivity extends BaseActivity
{
    private static final String KEY_EMAIL = "KEY_EMAIL";

    /**
     * Stores the address under KEY_EMAIL; returns null when activity is null, so callers must
     * check the result.
     */
    public static Intent createIntent(Activity activity, String email) {
        if (activity == null) {
            return null;
        }

        Intent intent = new Intent(activity, EmailLoginCodeActivity.class);
        intent.putExtra(KEY_EMAIL, email);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on the BaseActivity field right after super.onCreate, the same way
        // EmailLoginActivity does.
        requiresSession = false;
        setContentView(R.layout.activity_email_login_code);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.code_confirm_title));
        header.showProfileButton(View.INVISIBLE);
    }
}
