/*
 * Info list screen. createIntent returns null for a null context. onCreate hides the soft
 * keyboard, inflates the info list layout, titles the header from menu_info and removes its
 * profile button.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class InfoListActivity extends BaseActivity {

    public static Intent createIntent(Activity context) {
        if (context == null) return null;
        Intent intent = new Intent(context, InfoListActivity.class);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_info_list);

        // The header is declared in the layout, so this lookup must come after setContentView.
        HeaderFragment fragment = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        fragment.setTitle(getString(R.string.menu_info));
        fragment.showProfileButton(View.GONE);
    }
}
