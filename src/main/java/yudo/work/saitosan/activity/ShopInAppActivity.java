/*
 * Shows the in-app purchase list layout with a titled header and the profile button set to GONE,
 * so it takes no space. Finishing the screen resets the shared Globals.viewType to UNKNOW.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * アプリ内課金画面
 */
public class ShopInAppActivity extends BaseActivity {

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, ShopInAppActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_inapp_list);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.menu_inapp));
        header.showProfileButton(View.GONE);
    }

    @Override
    public void finish() {
        // The reset runs after super.finish on every finish call, including repeated ones. It runs
        // only through finish, not when the activity is torn down some other way.
        super.finish();
        Globals.viewType = Globals.ViewType.UNKNOW;
    }
}
