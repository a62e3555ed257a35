/*
 * Hosts the chip list. The intent factory can carry a user id, and onCreate hands that id to the
 * body fragment and titles the header, hiding its profile button.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ChipListFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class ChipListActivity extends BaseActivity {
    public static Intent createIntent(Activity activity, String userId) {
        if (activity == null) {
            return null;
        }
        final Intent intent = new Intent(activity, ChipListActivity.class);
        // A null id is left out, and an intent with no extras at all makes onCreate return before
        // the fragment and header are set up.
        if (userId != null) {
            intent.putExtra("userID", userId);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_chip_list);
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        // ユーザーIDを渡す
        final ChipListFragment chipListFragment = (ChipListFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
        // getString yields null when extras exist but userID is absent, and that null is passed on
        // to the fragment.
        chipListFragment.setUserId(bundle.getString("userID"));

        // ヘッダーの初期化
        final HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(getString(R.string.chip_have));
        headerFragment.showProfileButton(View.INVISIBLE);
    }
}
