/*
 * Screen for creating a live host. It keeps the soft keyboard hidden on entry, titles the header
 * and hides the profile button, leaving the body to the layout.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class CreateLiveHostActivity extends BaseActivity {
    public static Intent createIntent(Activity activity) {
        // Returns null for a null activity; callers must check before starting it.
        if (activity == null) {
            return null;
        }
        return new Intent(activity, CreateLiveHostActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_create_live_host);
        // ヘッダーの初期化
        final HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(getString(R.string.ac_host_create_title));
        headerFragment.showProfileButton(View.INVISIBLE);
    }
}
