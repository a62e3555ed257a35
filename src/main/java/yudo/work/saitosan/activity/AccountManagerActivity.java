/*
 * Hosts the account manager fragment under a header that carries this screen's title, with the
 * profile button hidden. A caller may pass a UserProfile as a serializable extra. onCreate reads
 * it back under the same key and hands it to the fragment through setCurrentAccount. Activity
 * results are passed on to the fragment, and the help button opens the FAQ.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.model.UserProfile;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.AccountManagerFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class AccountManagerActivity extends BaseActivity {

    private AccountManagerFragment      managerFragment;


    public static Intent createIntent(Activity caller) {
        if( null == caller ) return null;

        return new Intent(caller, AccountManagerActivity.class);
    }

    /**
     * A null profile leaves the extra out, so onCreate keeps the fragment's own account. The key
     * must match the one read in onCreate.
     */
    public static Intent createIntentWithUserData(Activity caller, UserProfile userData) {
        if( null == caller ) return null;

        Intent intent = new Intent(caller, AccountManagerActivity.class);
        if( userData != null ) {
            intent.putExtra("KEY_NEW_USER_DATA", userData);
        }

        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result on to the fragment that onCreate looked up, so that lookup must have
        // found it.
        managerFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requiresSession = false;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_account_manager);

        HeaderFragment headerFragment = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(getString(R.string.acc_manager_title));
        headerFragment.showProfileButton(View.INVISIBLE);

        UserProfile newUserData = null;
        Bundle extras = getIntent().getExtras();
        // The containsKey check means a start through plain createIntent leaves newUserData null
        // and the fragment's account untouched.
        if( extras != null && extras.containsKey("KEY_NEW_USER_DATA") ) {
            newUserData = (UserProfile)extras.getSerializable("KEY_NEW_USER_DATA");
        }

        managerFragment = (AccountManagerFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Main);
        if( newUserData != null ) {
            managerFragment.setCurrentAccount(newUserData);
        }

        View view = findViewById(R.id.Button_Help);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHelpClicked();
            }
        });
    }

    /**
     * よくある質問　ボタンをタップ
     */
    private void onHelpClicked() {
        openFaq();
    }

    private void openFaq() {
        Intent intent = FaqActivity.createIntent(this);
        startActivity(intent);
    }
}
