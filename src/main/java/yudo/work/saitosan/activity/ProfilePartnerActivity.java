/*
 * Shows another user's profile: the header gets a title, a visible report button and the user id,
 * and the profile fragment loads that user's data. The id arrives under KEY_USER_ID in the intent
 * built by createUserIntent. When the intent carries no extras at all, onCreate returns after
 * setting the title, so no profile is loaded.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ProfilePartnerFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * 相手のプロフィール画面
 */
public class ProfilePartnerActivity extends BaseActivity {

    /**
     * Unlike the other factories in this group, a null activity is not checked here. A null userId
     * is stored as a null extra.
     */
    public static Intent createUserIntent(Activity activity, String userId) {
        Intent intent = new Intent(activity, ProfilePartnerActivity.class);
        intent.putExtra("KEY_USER_ID", userId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_partner_profile);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.menu_profile));
        header.showProfileButton(View.INVISIBLE);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        String userId = null;
        // The check only avoids reading a missing key. A missing or null id leaves userId null,
        // and that null is still passed to the header and to loadProfile.
        if (extras.getString("KEY_USER_ID") != null) {
            userId = extras.getString("KEY_USER_ID");
        }
        header.setUserId(userId);
        header.setReportButtonVisibility(View.VISIBLE);

        ProfilePartnerFragment profile = (ProfilePartnerFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Profile);
        profile.loadProfile(userId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
