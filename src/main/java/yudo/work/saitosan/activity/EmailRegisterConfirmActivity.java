/*
 * Second step of registration: shows the address passed in by createIntent and sends the typed
 * code, together with that address, as an account_activation call. On success the address is added
 * to EmailHistory and a success dialog appears. Dismissing the dialog finishes the screen with
 * RESULT_OK, which lets EmailRegisterActivity close too. Redo finishes with no result and returns
 * to address entry.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.log.CommonUtils;

import app.net.JsonClient;
import app.util.EmailHistory;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;
import yudo.work.saitosan.view.KeyboardDetectorFrameLayout;

/**
 * 新規メールログイン
 */
public class EmailRegisterConfirmActivity extends BaseActivity
{
    /**
     * Shared by createIntent and onCreate; a mismatch would make the address read back as null.
     */
    private static final String KEY_EMAIL = "KEY_EMAIL";

    public EditText codeInput;
    public TextView emailLabel;
    public EmailHistory confirmHelper;
    public View helpButton;
    /**
     * Address being confirmed; sent as mail_addr and recorded in the history after success.
     */
    public String email;


    public static Intent createIntent(Activity activity, String email) {
        if (activity == null) {
            return null;
        }

        Intent intent = new Intent(activity, EmailRegisterConfirmActivity.class);
        intent.putExtra(KEY_EMAIL, email);
        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_register_confirm);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.code_confirm_title));
        header.showProfileButton(View.INVISIBLE);

        emailLabel = (TextView) findViewById(R.id.Text_Email);
        codeInput = (EditText) findViewById(R.id.Text_Code);

        // getExtras() is non-null only when the Intent carries extras, so the screen must be
        // opened through createIntent.
        email = getIntent().getExtras().getString(KEY_EMAIL);
        emailLabel.setText(email);

		findViewById(R.id.Button_Confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    submitCode();
			}
		});
		
		// Finishing without setResult hands RESULT_CANCELED back, so the entry screen stays open
		// for a corrected address.
		findViewById(R.id.Button_Redo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        helpButton = findViewById(R.id.Button_Help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FaqActivity.createIntent(EmailRegisterConfirmActivity.this);
                startActivity(intent);
            }
        });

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
		
        confirmHelper = new EmailHistory(this);
	}

	public final void submitCode() {
        // Checked before the field is read, so taps during a pending call do nothing at all.
        if (activeRequest != null) {
            // request is in progress
            return;
        }

        // Trimming turns " 1234 " into "1234", and an entry of only spaces becomes empty and shows
        // the hint.
        final String code = codeInput.getText().toString().trim();
        if (CommonUtils.isEmpty(code)) {
            showOkDialog(getString(R.string.code_confirm_enter_code_hint));
            return;
        }

        setProgressVisibility(View.VISIBLE);
        activeRequest = app.getApiClient().newApiCall(handler, "account_activation");
        // Every callback clears activeRequest; all except onCancel also skip UI work once the
        // activity is finishing.
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                activeRequest = null;
            }

            @Override
            public void onError() {
                activeRequest = null;

                if (isFinishing()) {
                    return;
                }
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog();
            }

            @Override
            public void onFailure(JSONObject result) {
                activeRequest = null;

                if (isFinishing()) {
                    return;
                }
                setProgressVisibility(View.GONE);
                showErrorDialog(result);
            }

            @Override
            public void onSuccess(JSONObject json) {

                activeRequest = null;
                if (isFinishing()) {
                    return;
                }

                setProgressVisibility(View.GONE);
                showSuccessAndFinish();
            }
        });
        activeRequest.putString("mail_addr", email);
        activeRequest.putString("token", code);
        activeRequest.execute(false);
    }
	
	public final void showSuccessAndFinish(){
        // Recorded before the dialog is shown, so the address is in the history whether or not the
        // dialog is dismissed.
        confirmHelper.addEmail(email);
        
        // The result is set only in the dismiss listener, so success reaches the caller after the
        // user has closed the message.
        showOkDialog(getString(R.string.code_confirm_success)).setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isFinishing()) {
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
