/*
 * Shows the avatar selection layout under a titled header, with the profile button hidden but
 * still taking its space. createIntent returns null for a null caller, so callers must check
 * before starting it.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * アバター選択
 */
public class SelectAvatarActivity extends BaseActivity {

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, SelectAvatarActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_select_avatar);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.select_avatar_title));
        header.showProfileButton(View.INVISIBLE);
    }
}
