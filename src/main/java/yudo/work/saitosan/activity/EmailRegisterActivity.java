/*
 * Collects an email address for a new registration and sends it to the server as a send_email_info
 * call. submitEmail checks that the input is non-empty, matches the platform email pattern and
 * passes EmailHistory's limit. It then uses the shared activeRequest field to keep only one call
 * in flight. On success it opens EmailRegisterConfirmActivity with the address for request code 1,
 * and a RESULT_OK from there finishes this screen with RESULT_OK too. No logged-in profile is read
 * here.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import app.log.CommonUtils;

import app.net.JsonClient;
import app.util.EmailHistory;

import org.json.JSONObject;

import java.util.regex.Matcher;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;
import yudo.work.saitosan.view.KeyboardDetectorFrameLayout;

/**
 * 新規メールログイン認証
 */
public class EmailRegisterActivity extends BaseActivity {

    public EditText emailInput;
    /**
     * Queried by submitEmail before any network call; it is created at the end of onCreate.
     */
    public EmailHistory emailChecker;
    public View helpButton;

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }

        return new Intent(activity, EmailRegisterActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_register);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.email_register_title));
        header.showProfileButton(View.INVISIBLE);

        emailInput = findViewById(R.id.Text_Email);
        findViewById(R.id.Button_Send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitEmail();
            }
        });

        helpButton = findViewById(R.id.Button_Help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FaqActivity.createIntent(EmailRegisterActivity.this);
                startActivity(intent);
            }
        });

        // Hides the FAQ button while the soft keyboard shows and restores it when the keyboard
        // closes.
        KeyboardDetectorFrameLayout rootView = findViewById(R.id.Layout_Root);
        rootView.addListener(new KeyboardDetectorFrameLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                helpButton.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                helpButton.setVisibility(View.VISIBLE);
            }
        });

        emailChecker = new EmailHistory(this);
    }

    public final void submitEmail() {
        final String targetEmail = emailInput.getText().toString();

        if (CommonUtils.isEmpty(targetEmail)) {
            // 未入力の場合はmail_adress_hintを表示
            showOkDialog(getString(R.string.mail_adress_hint));
            return;
        }

        // The input is not trimmed and matches() tests the whole string, so surrounding spaces
        // make a valid address fail here.
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(targetEmail);
        if (!m.matches()) {
            // 入力済みであってもバリデーションチェックでNG
            showOkDialog(getString(R.string.mail_adress_hint));
            return;
        }

        // 3回以上同じメールアドレスが来てないか
        if (!emailChecker.isUnderLimit(targetEmail)) {
            showOkDialog(getString(R.string.email_registed_multi_times));
            return;
        }

        // A send is already pending; this tap is dropped so calls never overlap.
        if (activeRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        activeRequest = app.getApiClient().newApiCall(handler, "send_email_info");
        // Each callback clears activeRequest first, which lets the next submit through the guard
        // above.
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                activeRequest = null;
            }

            @Override
            public void onError() {
                activeRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog();
            }

            @Override
            public void onFailure(JSONObject result) {
                activeRequest = null;
                if (EmailRegisterActivity.this.isFinishing()) {
                    return;
                }
                setProgressVisibility(View.GONE);
                showErrorDialog(result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                activeRequest = null;
                setProgressVisibility(View.GONE);
                Intent intent = EmailRegisterConfirmActivity.createIntent(
                        EmailRegisterActivity.this, targetEmail);
                startActivityForResult(intent, 1);
            }
        });

        activeRequest.putString("email_address", targetEmail);
        activeRequest.execute(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (isFinishing()) {
                return;
            }
            setResult(RESULT_OK);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
