/*
 * Shows the settings layout and, when the layout contains a header, configures it with a title, a
 * visible back button and the profile button repurposed as a help button. Tapping that button
 * opens a fixed FAQ page through openUrlWithUserId. createIntent returns null for a null caller.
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
 * 設定画面
 */
public class SettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_setting);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        // The null check lets the layout omit the header without failing. The other screens here
        // cast and use the header directly.
        if (header != null) {
            header.setTitle(getString(R.string.menu_setting));
            header.setBackButtonVisibility(View.VISIBLE);
            header.setProfileButtonResource(R.drawable.button_faq);
            header.setProfileClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrlWithUserId("https://help.example/faq");
                }
            });
        }
    }

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, SettingActivity.class);
    }
}
