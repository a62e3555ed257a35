/*
 * Shows the locked-account screen for the logged-in user, which the back key cannot leave and
 * which does no session check of its own. onCreate fills in the user id and wires three taps:
 * unlock, read the terms, and request unlock by mail. Unlocking and loading the terms share the
 * inherited activeRequest field as a guard, so only one call runs at a time, and each callback
 * clears it. A successful unlock, or a server reply saying the account is already unlocked,
 * restarts the app. The terms text is fetched once and kept in termsContent for later taps.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.model.User;
import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class AccountUnlockActivity extends BaseActivity {

    /**
     * The Progress_Center spinner. It is shown while a request runs and hidden again by the
     * success and error callbacks.
     */
    public View progressView;
    /**
     * Terms text from the last successful get_aup call. It stays null until then, and while it is
     * null loadTerms fetches the text instead of opening the detail screen.
     */
    public String termsContent;

    /**
     * Returns null when from is null, so callers must handle a missing intent.
     */
    public static Intent createIntent(Activity from) {
        if (from == null) return null;
        return new Intent(from, AccountUnlockActivity.class);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed so the locked screen cannot be left.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This is set after super.onCreate, which sets it to true, so BaseActivity.onStart skips
        // its login check for this screen. The null-user check just below takes its place.
        requiresSession = false;
        setContentView(R.layout.activity_account_unlock);
        User user = app.getLoginUser();
        // Without a login user there is no id to show, so the app is marked for restart and this
        // screen finishes before any view is wired.
        if (user == null) {
            restartApp();
            return;
        }
        progressView = findViewById(R.id.Progress_Center);
        TextView t = findViewById(R.id.Text_UserId);
        t.setText(String.format(getString(R.string.user_id_format), user.id));
        View b = findViewById(R.id.Button_Unlock);
        b.setOnClickListener(v -> requestUnlock());
        TextView tvRead = findViewById(R.id.Text_ReadTerm);
        tvRead.setText(Html.fromHtml(getString(R.string.account_locked_read_term)));
        tvRead.setOnClickListener(v -> loadTerms());
        TextView tvSendMail = findViewById(R.id.Text_SendMail);
        tvSendMail.setText(Html.fromHtml(getString(R.string.account_locked_send_mail_link)));
        tvSendMail.setOnClickListener(v -> openMailRequest());
    }

    public final void requestUnlock() {
        sendUnlockRequest();
    }

    public final void sendUnlockRequest() {
        // Returns at once while any request, unlock or terms, is still running, so repeated taps
        // send nothing extra.
        if (activeRequest != null) return;
        progressView.setVisibility(View.VISIBLE);
        activeRequest = app.getApiClient().newApiCall(handler, "unlock");
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onFailure(JSONObject result) {
                // The null fallback means a reply without a reason falls through to onError.
                String reason = result.optString("reason", null);
                // An account that is already unlocked counts as success.
                if ("Already unlocked user".equals(reason)) {
                    // Routing through onSuccess reuses its cleanup: it frees the guard, hides the
                    // spinner and restarts.
                    onSuccess(null);
                } else {
                    onError();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                activeRequest = null;
                progressView.setVisibility(View.GONE);
                // RESULT_OK tells an activity that started this one for a result that the unlock
                // went through, before restartApp finishes the screen.
                setResult(RESULT_OK);
                restartApp();
            }

            @Override
            public void onError() {
                activeRequest = null;
                progressView.setVisibility(View.GONE);
                showMessageDialog(getString(R.string.network_error_common_title), getString(R.string.network_error_common_message));
            }

            @Override
            public void onCancel() {
                // Only frees the guard, so a later tap can start a new request.
                activeRequest = null;
            }
        });
        activeRequest.execute(false);
    }

    public final void loadTerms() {
        if (activeRequest != null) return;
        // Cached text opens the detail screen with no network call.
        if (termsContent != null) {
            openTermsDetail();
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        activeRequest = app.getApiClient().newApiCall(handler, "get_aup");
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject result) {
                activeRequest = null;
                progressView.setVisibility(View.GONE);
                // The spinner is hidden before the finishing check, so a screen that is closing
                // drops it but opens nothing.
                if (isFinishing()) return;
                try {
                    // A reply without data or data.content throws JSONException, which is shown as
                    // the common network error.
                    JSONObject data = result.getJSONObject("data");
                    termsContent = data.getString("content");
                    openTermsDetail();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError();
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                onError();
            }

            @Override
            public void onError() {
                activeRequest = null;
                // No dialog is shown for a screen that is already being closed.
                if (!isFinishing()) {
                    progressView.setVisibility(View.GONE);
                    showMessageDialog(getString(R.string.network_error_common_title), getString(R.string.network_error_common_message));
                }
            }

            @Override
            public void onCancel() {
                activeRequest = null;
            }
        });
        activeRequest.execute(false);
    }

    public final void openMailRequest() {
        startActivity(RequestUnlockActivity.createIntent(this));
    }

    public final void openTermsDetail() {
        // termsContent is passed as the body text. Within this class this method runs only after
        // termsContent has been set, either from the cache or right after a fetch.
        startActivity(TextDetailActivity.createIntent(this, getString(R.string.menu_about), getString(R.string.about_terms), null, termsContent));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
