/*
 * Static FAQ screen: createIntent returns null for a null context, and onCreate inflates the FAQ
 * layout, titles the header from menu_faq and hides its profile button.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class FaqActivity extends BaseActivity {
    public static Intent createIntent(Activity context) {
        if (context == null) return null;
        Intent intent = new Intent(context, FaqActivity.class);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Clears the requiresSession flag inherited from BaseActivity; among these screens only
        // this one sets it to false.
        requiresSession = false;
        setContentView(R.layout.activity_faq);

        HeaderFragment fragment = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        fragment.setTitle(getString(R.string.menu_faq));
        // GONE takes the button out of the layout, while INVISIBLE, used on other screens, keeps
        // its space.
        fragment.showProfileButton(View.GONE);
    }
}
