/*
 * Shows the locked-account screen and re-reads the lock state from the server each time it
 * resumes. The "check_lock_status" response is parsed into a LockInfo, and updateLockView picks a
 * layout from its status: locked, requested with a live countdown, ready to unlock, or unlocked,
 * which closes the screen. The user must tick the terms checkbox before asking for an unlock.
 * Level_1 then calls "unlock" directly, and other levels call "request_resumption". The terms text
 * comes from "get_aup" on first use. All four API calls share pendingRequest, so only one runs at
 * a time, and each callback clears it again.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import app.log2.Logger;
import app.log.SafeJsonObject;

import app.model.LockState;
import app.model.UnlockLevel;
import app.model.User;
import app.model.UserProfile;

import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class AccountLockedActivity extends BaseActivity {

    private View        rootLayout;
    private View        closeButton;
    private View        unlockButton;
    private View        remainTimeLayout;
    private TextView    lockLevelText;
    private TextView    lockTitleText;
    private TextView    remainTimeText;
    private View        progressView;
    private TextView    reasonText;
    private ImageButton confirmCheckButton;
    private ImageButton requestUnlockButton;
    private boolean     termsAgreed;
    private String      aupContent;
    private LockInfo    lockState;
    private JsonClient  pendingRequest;

    /**
     * Countdown tick that updateRemainTime posts on handler and onPause removes. The isResumed
     * check drops a tick that still fires after the screen has left the foreground; because it
     * then does not re-post, the loop ends there.
     */
    private Runnable    remainTimeTask = new Runnable() {
        @Override
        public void run() {
            if( !isResumed ) return;

            updateRemainTime();
        }
    };


    /**
     * Snapshot of the server's lock state. When the response has no "data" object, the fields keep
     * their defaults (Level_1, Locked, null reason, expiresAt 0). Each status or resumption
     * response replaces the whole snapshot.
     */
    private class LockInfo {
        // 施錠レベル情報
        public UnlockLevel level = UnlockLevel.Level_1;
        // アカウント状態
        public LockState status = LockState.Locked;
        /// 施錠理由
        public String reason;
        /// 施錠期限
        public long expiresAt;

        public LockInfo() { }

        /**
         * Reads the "data" object of a status or resumption response. Level and status go through
         * the enums' fromOrdinal. The relative remaining_time becomes an absolute deadline at
         * once, so the countdown is measured from the moment of parsing.
         */
        public LockInfo(JSONObject json) {
            this();

            SafeJsonObject safeJson = SafeJsonObject.fromJsonObject(json.optJSONObject("data"));
            if( safeJson != null ) {
                this.level = UnlockLevel.fromOrdinal(safeJson.optInt("level"));
                this.status = LockState.fromOrdinal(safeJson.optInt("status"));
                this.reason = safeJson.optString("reason");
                safeJson.optString("inquiry_code");
                long remainingTime = safeJson.optLong("remaining_time");
                setRemainingTime( remainingTime );
            }

            safeJson = SafeJsonObject.fromJsonObject(json.optJSONObject("mail_format"));
            if( safeJson != null ) {
                safeJson.optString("title");
                safeJson.optString("format");
                safeJson.optString("destination");
            }
        }

        /**
         * Stores the deadline in whole seconds on the elapsedRealtime clock, which counts from
         * boot and does not jump when the wall clock is changed. For example, now 5000 s plus 90 s
         * gives expiresAt 5090, which updateRemainTime compares against the same clock.
         */
        public void setRemainingTime(long seconds) {
            long now = SystemClock.elapsedRealtime() / 1000;
            this.expiresAt = now + seconds;
        }
    }


    /**
     * Returns null for a null caller, so callers must check the result before starting it.
     */
    public static Intent createIntent(Activity caller) {
        if( null == caller ) return null;
        return new Intent(caller, AccountLockedActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_account_locked);

        // Without a logged-in user the app is restarted, and the method returns before any view is
        // bound or listener set.
        User currentUser = app.getLoginUser();
        if( currentUser == null ) {
            restartApp();
            return;
        }

        rootLayout = findViewById(R.id.Layout_Root);
        closeButton = findViewById(R.id.Layout_Close_Button);
        unlockButton = findViewById(R.id.Layout_Unlock_Button);
        remainTimeLayout = findViewById(R.id.Layout_RemainTime);
        lockLevelText = findViewById(R.id.Text_LockLevel);
        lockTitleText = findViewById(R.id.Text_LockTitle);
        remainTimeText = findViewById(R.id.Text_RemainTime);
        progressView = findViewById(R.id.Progress_Center);
        confirmCheckButton = findViewById(R.id.Button_Confirm_Check);
        requestUnlockButton = findViewById(R.id.Button_RequestUnlock);

        // The close area and spinner stay hidden until the first status arrives. showLockedView
        // later sets the close area's visibility per level.
        closeButton.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.GONE);
        remainTimeText.setText("");

        ImageButton backButton = findViewById(R.id.Button_Close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing works only once a status has loaded, and never at Level_5, the level
                // whose layout has no unlock area. The isFinishing check keeps repeated taps from
                // calling finish twice.
                if( lockState != null && lockState.level != UnlockLevel.Level_5 && !isFinishing() ) {
                    finish();
                }
            }
        });

        TextView userIdText = findViewById(R.id.Text_UserId);
        userIdText.setText(String.format(getString(R.string.user_id_format), currentUser.id));

        termsAgreed = false;

        reasonText = findViewById(R.id.Text_Reason);
        // Lets a long lock reason scroll inside its own TextView.
        reasonText.setMovementMethod(new ScrollingMovementMethod());

        TextView textView = findViewById(R.id.Text_ReadTerm);
        if( textView != null ) {
            textView.setText(Html.fromHtml(getString(R.string.account_locked_read_term)));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startReadTerms();
                }
            });
        }

        textView = findViewById(R.id.Text_SendMail);
        if( textView != null ) {
            textView.setText(Html.fromHtml(getString(R.string.account_locked_send_mail_link)));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRequestUnlockScreen();
                }
            });
        }

        confirmCheckButton.setImageResource(R.drawable.button_checkbox_updown);
        confirmCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggle is the only place termsAgreed changes, and onRequestUnlockClicked
                // requires it before any unlock call.
                termsAgreed = !termsAgreed;
                confirmCheckButton.setImageResource(termsAgreed ? R.drawable.button_checkbox_checked_updown : R.drawable.button_checkbox_updown);
            }
        });

        requestUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRequestUnlockClicked();
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Consumes every hardware back event, down and up. The screen can only be left through the
        // close button, a restart or a status change.
        if( KeyEvent.KEYCODE_BACK == keyCode ) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        // Stops the countdown while paused; onResume brings it back through checkLockStatus and
        // updateLockView.
        handler.removeCallbacks(remainTimeTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The status is fetched again on every resume, so coming back from the unlock, request or
        // terms screens refreshes the layout.
        checkLockStatus();
    }

    /**
     * 施錠状態の確認
     */
    private void checkLockStatus() {
        // pendingRequest is shared by all four API calls in this class. While one is in flight,
        // any other call is ignored.
        if( pendingRequest != null ) {
            return;
        }

        // Only the first load, when there is no state yet, hides the root and fades it in over 300
        // ms. Later refreshes change the visible layout in place.
        boolean animateIn = (lockState == null);
        if( animateIn ) {
            rootLayout.animate().cancel();
            rootLayout.setAlpha(0);
        }

        progressView.setVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "check_lock_status");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);

                if(animateIn) {
                    rootLayout.animate().cancel();
                    rootLayout.setAlpha(0);
                    rootLayout.animate().setDuration(300).alpha(1).start();
                }

                // Replaces the whole snapshot, then lets updateLockView choose the layout from its
                // status.
                lockState = new LockInfo(json);
                updateLockView();
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onFailure(JSONObject json) {
                // Server-side failures are handled like transport errors: the spinner is hidden,
                // no dialog is shown, and the current layout stays.
                onError();
            }

            @Override
            public void onError() {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * アンロック依頼
     */
    private void requestUnlock() {
        if( pendingRequest != null ) {
            return;
        }

        progressView.setVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "unlock");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);

                // On success the app is restarted instead of this screen being refreshed.
                setResult(RESULT_OK);
                restartApp();
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onFailure(JSONObject json) {
                final String err = json.optString("reason", null);
                // These two server reasons count as success and also end in restartApp. onSuccess
                // ignores its argument, so passing null is fine. Any other reason shows the
                // network error dialog.
                if( "Already unlocked user".equals(err) ) {
                    // すでにアンロックされてるのでOK
                    onSuccess(null);
                }
                else if( "User chip data not found".equals(err) ) {
                    // アプリを再起動
                    onSuccess(null);
                }
                else {
                    onError();
                }
            }

            @Override
            public void onError() {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);
                showNetworkErrorDialog();
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * Maps a 1-based level to its label by decrementing it to an array index. For example, 3
     * becomes index 2 and gives account_locked_level_3. Anything outside 1 to 5, such as 0 or 6,
     * falls back to the level 1 label.
     */
    private int getLevelStringRes(int level) {
        final int resList[] = {
            R.string.account_locked_level_1,
            R.string.account_locked_level_2,
            R.string.account_locked_level_3,
            R.string.account_locked_level_4,
            R.string.account_locked_level_5,
        };

        level--;
        if( level < 0 || 5 <= level ) {
            return R.string.account_locked_level_1;
        }

        return resList[level];
    }

    /**
     * Sets the base locked layout first (close visible, countdown hidden, checkbox enabled), then
     * the switch overrides it per level. Level_5 and Level_4 hide the unlock area, and Level_1
     * hides the close area. A level outside the cases leaves the unlock area and title as they
     * were.
     */
    private void showLockedView() {
        closeButton.setVisibility(View.VISIBLE);
        remainTimeLayout.setVisibility(View.GONE);
        confirmCheckButton.setEnabled(true);
        lockLevelText.setText(getLevelStringRes(lockState.level.ordinal()));

        switch( lockState.level ) {
        case Level_5:
            // アンロック不可
            unlockButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.INVISIBLE);
            lockTitleText.setText(R.string.account_locked_title_level_5);
            break;

        case Level_4:
            unlockButton.setVisibility(View.GONE);
            lockTitleText.setText(R.string.account_locked_title_level_234);
            break;

        case Level_2:
            // アンロックボタン
            // アンロック申請ボタン
            unlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setImageResource(R.drawable.button_request_unlock_2);
            lockTitleText.setText(R.string.account_locked_title_level_234);
            break;

        case Level_1:
            // アンロックボタン
            // アンロック申請ボタン
            closeButton.setVisibility(View.INVISIBLE);
            unlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setImageResource(R.drawable.button_request_unlock_1);
            lockTitleText.setText(R.string.account_locked_title_level_1);
            break;

        case Level_3:
            // アンロックボタン
            // アンロック申請ボタン
            unlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setImageResource(R.drawable.button_request_unlock_3);
            lockTitleText.setText(R.string.account_locked_title_level_234);
            break;

        default:
            break;
        }
    }

    /**
     * Must run after showLockedView, because that method hides the countdown. It then shows the
     * countdown, hides the request button and fixes the checkbox in the checked, disabled state,
     * since the request has already been made.
     */
    private void showRequestedView() {
        showLockedView();
        unlockButton.setVisibility(View.VISIBLE);
        requestUnlockButton.setVisibility(View.GONE);
        remainTimeLayout.setVisibility(View.VISIBLE);
        confirmCheckButton.setImageResource(R.drawable.button_checkbox_checked_updown);
        confirmCheckButton.setEnabled(false);

        // Starts the one-second countdown loop.
        updateRemainTime();
    }

    /**
     * Marks the cached profile as public before closing the screen.
     */
    private void onUnlocked() {
        UserProfile profile = app.getLoginUser();
        if( profile != null ) {
            profile.isPublic = true;
        }
        finish();
    }

    private void onRequestUnlockClicked() {
        // Ignores the tap while a call is running, before any status has loaded, or when the
        // level's ordinal is 4 or more.
        if( pendingRequest != null || lockState == null || lockState.level.ordinal() >= 4 ) {
            return;
        }

        if( !termsAgreed ) {
            showOkDialog(getString(R.string.account_locked_did_not_confirm_term));
            return;
        }

        // Level_1 unlocks directly through requestUnlock. Other levels file a resumption request,
        // whose response carries a new lock snapshot.
        if( lockState.level == UnlockLevel.Level_1 ) {
            requestUnlock();
            return;
        }

        progressView.setVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "request_resumption");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);

                // The response is parsed like a status check, so a Requested status here switches
                // to the countdown layout.
                lockState = new LockInfo(json);
                updateLockView();
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onError() {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);
                showNetworkErrorDialog();
            }
        });
        pendingRequest.execute(false);
    }

    private void startReadTerms() {
        if( pendingRequest != null ) {
            return;
        }

        // The terms text is fetched once and cached in aupContent, so later taps open it without a
        // network call.
        if( aupContent != null ) {
            openAupDetail();
            return;
        }

        progressView.setVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "get_aup");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                progressView.setVisibility(View.GONE);

                if( !isFinishing() ) {
                    try {
                        // A response without data or content throws here and is handled like a
                        // network error.
                        json = json.getJSONObject("data");
                        aupContent = json.getString("content");

                        openAupDetail();
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                        onError();
                    }
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onError() {
                pendingRequest = null;

                // No dialog is shown once the activity is finishing.
                if( !isFinishing() ) {
                    progressView.setVisibility(View.GONE);
                    showNetworkErrorDialog();
                }
            }
        });
        pendingRequest.execute(false);
    }

    private void updateLockView() {
        if( null == lockState ) return;

        Logger.debug(tag, "updateLockView " + lockState.level + " => " + lockState.status);

        reasonText.setText(lockState.reason);

        // Only the four listed statuses change the screen; any other status leaves the current
        // layout as it is.
        switch( lockState.status ) {
        case Locked:
            showLockedView();
            break;

        case Requested:
            showRequestedView();
            break;

        case CanUnlock:
            handleCanUnlock();
            break;

        case Unlocked:
            onUnlocked();
            break;
        }
    }

    private void handleCanUnlock() {
        // Level_1 stays on this screen, where the direct unlock button is. Other levels move to
        // the unlock screen, and the next onResume checks the status again.
        if( lockState.level == UnlockLevel.Level_1 ) {
            showLockedView();
        }
        else {
            startActivity(AccountUnlockActivity.createIntent(this));
        }
    }

    private void openRequestUnlockScreen() {
        Intent intent = RequestUnlockActivity.createIntent(this);
        startActivity(intent);
    }

    private void openAupDetail() {
        Intent intent = TextDetailActivity.createIntent(
                this,
                getString(R.string.menu_about),
                getString(R.string.about_terms),
                null,
                aupContent
        );
        startActivity(intent);
    }

    private void updateRemainTime() {
        // Clears any queued tick first, so calls from showRequestedView and from the tick itself
        // never leave two loops running.
        handler.removeCallbacks(remainTimeTask);

        long now = SystemClock.elapsedRealtime() / 1000;
        long remain = lockState.expiresAt - now;
        Logger.debug(tag, "updateRemainTime: " + remain);

        // Once the deadline has passed, the display shows zeros instead of negative values.
        remain = Math.max(0, remain);

        // Splits the seconds into days, hours, minutes and seconds. For example, 93784 gives 1
        // day, the remainder 7384 gives 2 hours, and 184 gives 3 minutes and 4 seconds.
        int day = (int)(remain / 3600 / 24);
        remain %= 86400;
        int hour = (int)(remain / 3600);
        remain %= 3600;
        int minute = (int)(remain / 60);
        int second = (int)(remain % 60);

        // The days format takes four values and the hours format three, so each string resource
        // must match its argument count.
        if( day > 0 ) {
            String text = getString(R.string.account_locked_remain_time_days);
            remainTimeText.setText(String.format(text, day, hour, minute, second));
        }
        else {
            String text = getString(R.string.account_locked_remain_time_hours);
            remainTimeText.setText(String.format(text, hour, minute, second));
        }

        // The loop re-posts itself every second until the deadline passes, then hands over to
        // handleCanUnlock once.
        if( lockState.expiresAt > now ) {
            handler.postDelayed(remainTimeTask, 1000);
        }
        else {
            handleCanUnlock();
        }
    }
}
