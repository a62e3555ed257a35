/*
 * Second step of the email change: shows the old and new addresses passed in by createIntent and
 * sends the typed code, together with the new address, as an account_activation call. On success
 * the new address is recorded in EmailHistory and a success dialog appears. Only when that dialog
 * is dismissed does the screen finish with RESULT_OK, which lets EmailChangeActivity close too.
 * The redo button finishes with no result and returns to the address entry screen.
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
 * メールアドレス変更(変更後メールアドレスの認証)
 */
public class EmailChangeConfirmActivity extends BaseActivity
{
    /**
     * Extra keys shared by createIntent and onCreate; both sides must use the same strings, or the
     * values read back are null.
     */
    private static final String KEY_OLD_EMAIL = "KEY_OLD_EMAIL";
    private static final String KEY_NEW_EMAIL = "KEY_NEW_EMAIL";

    public EditText codeInput;
    public TextView oldEmailLabel;
    public TextView newEmailLabel;
    /**
     * Receives the confirmed address through addEmail; the entry screens query EmailHistory
     * through isUnderLimit before sending.
     */
    public EmailHistory confirmHelper;
    public View helpButton;
    /**
     * New address read from the intent; sent as mail_addr and added to the history after a
     * successful activation.
     */
    public String newEmail;

    public static Intent createIntent(Activity activity, String oldEmail, String newEmail) {
        if (activity == null) {
            return null;
        }

        Intent intent = new Intent(activity, EmailChangeConfirmActivity.class);
        intent.putExtra(KEY_OLD_EMAIL, oldEmail);
        intent.putExtra(KEY_NEW_EMAIL, newEmail);
        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_change_confirm);

        confirmHelper = new EmailHistory(this);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.code_confirm_title));
        header.showProfileButton(View.INVISIBLE);

        oldEmailLabel = (TextView) findViewById(R.id.Text_Email_Old);
        newEmailLabel = (TextView) findViewById(R.id.Text_Email_New);
        codeInput = (EditText) findViewById(R.id.Text_Code);

        // getExtras() is non-null only when the Intent carries extras, so this screen must be
        // started through createIntent.
        String oldEmail = getIntent().getExtras().getString(KEY_OLD_EMAIL);
        oldEmailLabel.setText(oldEmail);

        newEmail = getIntent().getExtras().getString(KEY_NEW_EMAIL);
        newEmailLabel.setText(newEmail);

        helpButton = findViewById(R.id.Button_Help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FaqActivity.createIntent(EmailChangeConfirmActivity.this);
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

        findViewById(R.id.Button_Confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });

		// Finishing without setResult hands RESULT_CANCELED to the caller, so EmailChangeActivity
		// stays open for a corrected address.
		findViewById(R.id.Button_Redo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public final void submitCode() {

        // Checked before the field is read, so repeated taps during a pending call do nothing, not
        // even the empty-code dialog.
        if (activeRequest != null) {
            // request is in progress
            return;
        }

        // Trimming drops spaces around a pasted code, so " 1234 " is sent as "1234" and an
        // all-space entry counts as empty.
        final String code = codeInput.getText().toString().trim();
        if (CommonUtils.isEmpty(code)) {
            showOkDialog(getString(R.string.code_confirm_enter_code_hint));
            return;
        }

        setProgressVisibility(View.VISIBLE);
        activeRequest = app.getApiClient().newApiCall(handler, "account_activation");
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            // Cancel only frees the request slot, so the user can submit again.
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
        activeRequest.putString("mail_addr", newEmail);
        activeRequest.putString("token", code);
        activeRequest.execute(false);
    }
	
	public final void showSuccessAndFinish(){
        // The address is recorded before the dialog appears, so it is in the history even if the
        // dialog is never dismissed.
        confirmHelper.addEmail(newEmail);
        
        // The result is set inside the dismiss listener, so the caller learns of success only
        // after the user has closed the message.
        showOkDialog(getString(R.string.code_confirm_success)).setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // A screen that is already finishing is left alone, so setResult and finish are
                // not run a second time.
                if (isFinishing()) {
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
