/*
 * Contact screen: it titles the header, hides the profile button and passes the unlock flag from
 * the intent to the body fragment.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ContactFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class ContactActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_contact);

        // ヘッダーの初期化
        final HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(getString(R.string.menu_contact));
        headerFragment.showProfileButton(View.INVISIBLE);

        // アンロック可否状態を引き継ぐ
        final Bundle bundle = getIntent().getExtras();
        boolean isVip = false;
        if (bundle != null) {
            // Missing extras or a missing key both give false, so the fragment's category is not
            // fixed.
            isVip = bundle.getBoolean("KEY_IS_UNLOCK_CONTACT", false);
        }
        ContactFragment contactFragment = (ContactFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
        contactFragment.setCategoryFixed(isVip);
    }
}
