/*
 * Entry screen for account setup, with register, use-existing-account and help buttons. The
 * hardware back key is swallowed, so the screen is left by finishing one of its flows.
 * Registration runs under request code 1 and the account manager under code 2. onActivityResult
 * chains the two and, on success, returns the final result and its data to this screen's caller
 * before finishing.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.log.CommonUtils;

import app.model.UserProfile;
import app.util.LocalAppIdStore;

import yudo.work.saitosan.R;

public class AccountTopActivity extends BaseActivity {

    public static Intent createIntent(Activity caller) {
        if( null == caller ) return null;

        return new Intent(caller, AccountTopActivity.class);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Consumes every back event, so this screen cannot be dismissed without a result.
        if( KeyEvent.KEYCODE_BACK == keyCode ) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        requiresSession = false;
        setContentView(R.layout.activity_account_top);

        View view = findViewById(R.id.Button_Register);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegisterClicked();
            }
        });

        view = findViewById(R.id.Button_Login);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked();
            }
        });

        view = findViewById(R.id.Button_Help);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHelpClicked();
            }
        });
    }

    /**
     * 新規登録ボタンをタップ
     */
    private void onRegisterClicked() {
        // Request code 1 marks registration results in onActivityResult.
        startActivityForResult(RegisterActivity.createIntent(this), 1);
    }

    /**
     * 既存アカウントを使うボタンをタップ
     */
    private void onLoginClicked() {
        openAccountManager();
    }

    /**
     * よくある質問　ボタンをタップ
     */
    private void onHelpClicked() {
        openFaq();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful registration, the stored app ID decides the next step. A non-empty ID
        // means local account data exists, so the new profile from the "user_data" extra goes to
        // the account manager under code 2. Otherwise the registration result goes straight back
        // to the caller.
        if( requestCode == 1 && resultCode == RESULT_OK ) {
            final LocalAppIdStore idStore = new LocalAppIdStore();

            String localId = idStore.getAppId(prefs);
            if( CommonUtils.isNotEmpty(localId) ) {
                // ローカルにデータがあるのでアカウント管理画面へ
                UserProfile newUserData = (UserProfile)data.getExtras().getSerializable("user_data");
                Intent intent = AccountManagerActivity.createIntentWithUserData(this, newUserData);
                startActivityForResult(intent, 2);
            }
            else {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        else if( requestCode == 2 && resultCode == RESULT_OK ) {
            setResult(RESULT_OK, data);
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void openAccountManager() {
        Intent intent = AccountManagerActivity.createIntent(this);
        // Opens the account manager without user data, under the same code 2 as the
        // post-registration path, so both paths end the same way.
        startActivityForResult(intent, 2);
    }

    private void openFaq() {
        Intent intent = FaqActivity.createIntent(this);
        startActivity(intent);
    }
}
