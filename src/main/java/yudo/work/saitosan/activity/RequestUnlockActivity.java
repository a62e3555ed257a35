/*
 * Contact form that sends a message, with an optional email address, through the get_contact API
 * call. submitRequest validates the input and may ask for confirmation. sendContactRequest
 * disables the send button, shows progress and posts the message with device details appended. On
 * success, a dialog is shown and its dismissal closes the screen; on failure or a network error,
 * the button is re-enabled and an error dialog appears. The close button finishes the screen
 * without sending.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.dialog.CloudAlertDialog;
import app.net.JsonClient;
import app.log.CommonUtils;

import org.json.JSONObject;

import yudo.work.saitosan.R;

/**
 * 開放リクエスト画面
 */
public class RequestUnlockActivity extends BaseActivity {

    public EditText emailEdit;
    public EditText messageEdit;

    public Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_request_unlock);

        emailEdit = (EditText)findViewById(R.id.Text_UserEmail);
        messageEdit = (EditText)findViewById(R.id.Text_Message);

        sendButton = (Button)findViewById(R.id.Button_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });

        findViewById(R.id.Button_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, RequestUnlockActivity.class);
    }

    /**
     * Checks run in order: empty message, a message shorter than five characters after trimming,
     * empty email, then malformed email. An empty email does not block sending: the user is asked
     * whether to send without one, and yes sends with the empty string. A malformed email only
     * shows a dialog and stops.
     */
    public final void submitRequest() {
        String message = messageEdit.getText().toString().trim();
        if (CommonUtils.isEmpty(message)) {
            showOkDialog(getString(R.string.contact_error_write_message));
            return;
        } else if (message.length() < 5) {
            showOkDialog(getString(R.string.contact_message_hint));
            return;
        }

        final String email = emailEdit.getText().toString().trim();
        if (CommonUtils.isEmpty(email)) {
            CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null,
                    getString(R.string.contact_without_email), getString(R.string.yes), getString(R.string.no));
            // Only the positive button has a listener; no leaves the form as it is.
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendContactRequest(email, message);
                }
            });
            dialog.showDialog(getSupportFragmentManager(),null);
            return;
        }

        if (!CommonUtils.isValidEmail(email)) {
            CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null,
                    getString(R.string.contact_wrong_email), getString(R.string.yes), null);
            dialog.showDialog(getSupportFragmentManager(),null);
            return;
        }

        sendContactRequest(email, message);
    }

    public final void sendContactRequest(final String email, String message) {
        // Keeps a second submission from starting while this one runs. Only onError turns the
        // button back on, since success closes the screen.
        sendButton.setEnabled(false);
        setProgressVisibility(View.VISIBLE);

        activeRequest = app.getApiClient().newApiCall(this.handler, "get_contact");
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                activeRequest = null;
                // The request reference is cleared first, so it is released even when nothing more
                // is shown.
                if (isFinishing()) {
                    return;
                }

                setProgressVisibility(View.GONE);
                CloudAlertDialog dialog = showOkDialog(getString(R.string.contact_send_success));
                dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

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
                getSendButton(RequestUnlockActivity.this).setEnabled(true);
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog();
            }
        });

        // The device line follows the message after a newline. For example, the message Hello
        // becomes Hello, a newline, then the Device: line from getDeviceInfo.
        String detail = message + "\n" + getDeviceInfo();
        // mail_address is omitted entirely for an empty email, which happens when the user
        // confirmed sending without one.
        if (CommonUtils.isNotEmpty(email)) {
            activeRequest.putString("mail_address", email);
        }
        activeRequest.putInt("category_id", 1);
        activeRequest.putString("detail", detail);
        activeRequest.execute(false);
    }

    /**
     * Packs model, product, OS release, SDK level and the app's version name and code into one
     * line; the SDK level fills the only integer placeholder.
     */
    public final String getDeviceInfo() {
        String deviceInfo = String.format("Device: %s - %s; OS: %s - API: %d; App %s(%s)",
                Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, app.getVersionName(), app.getVersionCode());
        return deviceInfo;
    }

    /**
     * Static accessor used by the error callback above to re-enable the button.
     */
    public static Button getSendButton(RequestUnlockActivity activity) {
        return activity.sendButton;
    }

    /**
     * Static wrapper that runs the full validation path of submitRequest.
     */
    public static void submitFromButton(RequestUnlockActivity activity) {
        activity.submitRequest();
    }

    /**
     * Static wrapper that skips validation and sends directly.
     */
    public static void sendFromDialog(RequestUnlockActivity activity, String email, String message) {
        activity.sendContactRequest(email, message);
    }
}
