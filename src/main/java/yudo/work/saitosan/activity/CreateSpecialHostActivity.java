/*
 * Screen for creating a special host. It titles the header, hides the profile button and passes
 * the room id from the intent to the body fragment.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.CreateSpecialHostFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class CreateSpecialHostActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_create_special_host);
        // ヘッダーの初期化
        final HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(getString(R.string.ac_host_create_special_title));
        headerFragment.showProfileButton(View.INVISIBLE);

        // ルームIDをセット
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        final CreateSpecialHostFragment fragment = (CreateSpecialHostFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
        // getInt yields 0 when extras exist without KEY_ROOM_ID. With no extras at all, setRoomId
        // is never called.
        fragment.setRoomId(bundle.getInt("KEY_ROOM_ID"));
    }
}
