/*
 * Collects a new email address for the logged-in user and starts the change flow. submitEmail
 * validates the typed address locally and asks EmailHistory whether it is still allowed. It then
 * sends the address as a send_email_info call, held in the shared activeRequest field so only one
 * call runs at a time. On success it opens EmailChangeConfirmActivity with the current and new
 * addresses. When that screen returns RESULT_OK, this one also finishes with RESULT_OK, so both
 * steps close together.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.log.CommonUtils;

import app.model.UserProfile;
import app.net.JsonClient;
import app.util.EmailHistory;

import org.json.JSONObject;

import java.util.regex.Matcher;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;
import yudo.work.saitosan.view.KeyboardDetectorFrameLayout;

/**
 * メールアドレス変更
 */
public class EmailChangeActivity extends BaseActivity {

    public EditText emailInput;
    public EmailHistory emailChecker;
    public View helpButton;
    /**
     * Current login address captured in onCreate; it is shown in the old-address label and passed
     * unchanged to the confirm screen.
     */
    public String oldEmail;

    /**
     * Returns null instead of an Intent when activity is null, so callers must check before
     * starting it.
     */
    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }

        return new Intent(activity, EmailChangeActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_email_change);

        // judge status of user
        final UserProfile profile = app.getLoginUser();
        // Without a logged-in user there is nothing to change, so the screen closes at once; the
        // return keeps any view from being wired and keeps the null profile from being read.
        if (profile == null) {
            finish();
            return;
        }
        emailChecker = new EmailHistory(this);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.email_change_title));
        header.showProfileButton(View.INVISIBLE);

        oldEmail = profile.authEmailAddress;
        ((TextView) findViewById(R.id.Text_Email_Old)).setText(oldEmail);
        emailInput = findViewById(R.id.Text_Email);

        helpButton = findViewById(R.id.Button_Help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FaqActivity.createIntent(EmailChangeActivity.this);
                startActivity(intent);
            }
        });

        KeyboardDetectorFrameLayout rootView = findViewById(R.id.Layout_Root);
        // Hides the FAQ button while the soft keyboard is up and shows it again when the keyboard
        // closes.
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

        findViewById(R.id.Button_Send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitEmail();
            }
        });
    }

    public final void submitEmail() {
        final String targetAddress = emailInput.getText().toString();

        if (CommonUtils.isEmpty(targetAddress)) {
            // 未入力の場合はmail_adress_hintを表示
            showOkDialog(getString(R.string.mail_adress_hint));
            return;
        }

        Matcher m = Patterns.EMAIL_ADDRESS.matcher(targetAddress);
        if (!m.matches()) {
            // 入力済みであってもバリデーションチェックでNG
            showOkDialog(getString(R.string.mail_adress_hint));
            return;
        }

        // 3回以上同じメールアドレスが来てないか
        if (!emailChecker.isUnderLimit(targetAddress)) {
            showOkDialog(getString(R.string.email_registed_multi_times));
            return;
        }

        // A call is already pending; ignoring this tap keeps two send_email_info requests from
        // overlapping.
        if (activeRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        activeRequest = app.getApiClient().newApiCall(handler, "send_email_info");
        // Each callback nulls activeRequest first, which reopens the guard above for the next
        // submit.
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
                if (EmailChangeActivity.this.isFinishing()) {
                    return;
                }
                setProgressVisibility(View.GONE);
                showErrorDialog(result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                activeRequest = null;
                setProgressVisibility(View.GONE);
                // targetAddress is the value captured when the button was pressed, so edits made
                // while the request ran are not passed on.
                Intent intent = EmailChangeConfirmActivity.createIntent(
                        EmailChangeActivity.this, oldEmail, targetAddress);
                startActivityForResult(intent, 1);
            }
        });

        activeRequest.putString("email_address", targetAddress);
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
