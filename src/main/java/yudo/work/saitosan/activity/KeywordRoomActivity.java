/*
 * Opens a keyword room from intent extras and hands over to call matching. onCreate reads the
 * keyword, camera flag and a JSON server description, finishes early when the extras or that JSON
 * are missing, and then configures the content fragment. When a match arrives, startCallMatching
 * launches CallMatchingActivity for a result. That result is copied to this activity's caller, and
 * this activity then finishes.
 */
package yudo.work.saitosan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.log2.Logger;
import app.log.SafeJsonObject;
import app.util.AnalyticsHelper;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.KeywordRoomFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class KeywordRoomActivity extends BaseActivity {

    public boolean _cameraEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.activity_keyword_room);

        final HeaderFragment headerFragment = (HeaderFragment)this.getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        headerFragment.setTitle(this.getString(R.string.menu_keyword_matching));
        headerFragment.showProfileButton(View.GONE);

        // Without extras nothing can be configured, so the activity logs the problem and closes.
        final Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            Logger.error(tag, "Bunble is null");
            finish();
            return;
        }

        final String keyword = bundle.getString("KEY_KEYWORD");
        _cameraEnabled = bundle.getBoolean("KEY_ENABLE_CAMERA");

        // The matching server extra is a JSON string; parsing it must succeed before the fragment
        // is configured.
        final SafeJsonObject serverJson = SafeJsonObject.fromString(bundle.getString("KEY_MATCHING_SERVER"));
        if (serverJson == null) {
            Logger.error(tag, "serverJson is null");
            finish();
            return;
        }
        final String serverAddress = serverJson.optString("url");
        // The fading time defaults to 5 when "time" is absent.
        final int fadingTime = serverJson.optInt("time", 5);
        if (serverAddress == null) {
            Logger.error(tag, "_matchingServerAddress is null");
            finish();
            return;
        }

        final KeywordRoomFragment roomFragment = (KeywordRoomFragment)this.getSupportFragmentManager().findFragmentById(R.id.Fragment_Content);
        roomFragment.configure(serverAddress, fadingTime, keyword, _cameraEnabled);
    }

    /**
     * Ignored once the activity is finishing. Request code 1001 pairs with onActivityResult, and
     * the analytics label depends on the camera flag.
     */
    public void startCallMatching(final int userId, final String pairToken) {
        if (this.isFinishing()) return;
        final Intent intent = CallMatchingActivity.createIntent(this, userId, pairToken, _cameraEnabled);
        this.startActivityForResult(intent, 1001);
        AnalyticsHelper.logEvent2(this, "トーク", _cameraEnabled ? "通話_話す_普通" : "通話_話す_封印");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result code from call matching is passed on to this activity's caller, and the room
        // screen closes. Other request codes go to super.
        if (requestCode == 1001) {
            setResult(resultCode);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
