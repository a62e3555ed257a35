/*
 * Shows the maintenance screen, which the back key cannot leave and which needs no session. Two
 * image taps open fixed external pages through BaseActivity.openUrl. Each return to the screen
 * after its first display sends a check_version call with the OS SDK level and the app build
 * number. A success finishes this screen. A failure with reason APP_MAINTENANCE keeps it open
 * without a message, and any other failure or a network error shows a dialog.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import app.log.AndroidUtils;

import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class AppMaintenanceActivity extends BaseActivity {
    /**
     * Reset in onCreate, so a recreated activity skips the check on its first resume again.
     */
    public boolean hasResumed;

    public static Intent createIntent(Activity from) {
        if (from == null) return null;
        return new Intent(from, AppMaintenanceActivity.class);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed so the maintenance screen cannot be left.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requiresSession = false;
        setContentView(R.layout.activity_app_maintenance);
        ImageView ivShimbun = findViewById(R.id.Image_Shimbun);
        AndroidUtils.enableTouchFeedback(ivShimbun);
        ivShimbun.setOnClickListener(v -> openShinbunSite());
        ImageView ivTwitter = findViewById(R.id.Image_Twitter);
        AndroidUtils.enableTouchFeedback(ivTwitter);
        ivTwitter.setOnClickListener(v -> openTwitterPage());
        hasResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The version is checked again only when the screen is returned to, not on first display.
        if (hasResumed) {
            checkVersion();
        }
        hasResumed = true;
    }

    public final void checkVersion() {
        setProgressVisibility(View.VISIBLE);
        activeRequest = app.getApiClient().newApiCall(handler, "check_version");
        activeRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // Any successful reply closes this screen and uncovers the activity beneath it.
                setProgressVisibility(View.GONE);
                finish();
            }

            @Override
            public void onFailure(JSONObject result) {
                activeRequest = null;
                setProgressVisibility(View.GONE);
                // optString without a fallback yields an empty string when reason is missing, and
                // that empty value goes to the error dialog lookup.
                String reason = result.optString("reason");
                // APP_MAINTENANCE is skipped here because showErrorDialog would open another copy
                // of this screen for it.
                if (!"APP_MAINTENANCE".equals(reason)) {
                    showErrorDialog(reason);
                }
            }

            @Override
            public void onError() {
                activeRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog();
            }

            @Override
            public void onCancel() {
            }
        });
        // Parameters are added after the callback is set and before execute. The app version is
        // sent as a fixed number in decimal text.
        activeRequest.putString("os_version", String.valueOf(Build.VERSION.SDK_INT));
        activeRequest.putString("app_version", String.valueOf(2557));
        activeRequest.execute(false);
    }

    /**
     * openUrl catches a failure to find a viewer app, so a tap with no browser installed does
     * nothing.
     */
    public final void openShinbunSite() {
        openUrl("http://news.service.example");
    }

    public final void openTwitterPage() {
        openUrl("https://twitter.com/example_account");
    }

}
