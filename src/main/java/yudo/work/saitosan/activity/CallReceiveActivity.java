/*
 * Shows an incoming call: createIntent packs the call id, user id, name and number, and onCreate
 * checks them, opens IncomingCallDialog with this activity as its listener and briefly wakes the
 * screen. Accepting starts CallingActivity with the same values and closes this screen; rejecting
 * just closes it.
 */
package yudo.work.saitosan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import app.log.CommonUtils;

import app.dialog.IncomingCallDialog;

import yudo.work.saitosan.R;

public class CallReceiveActivity extends BaseActivity implements IncomingCallDialog.CallActionListener {

	public String userId, phoneNumber, callId, userName;

	public static Intent createIntent(
			Context context, String strCallId,
			String strUserId, String strUserName, String strPhoneNumber) {

		// Returns null for a null context, so callers must check.
		if(context == null)
			return null;

		Intent intent = new Intent(context, CallReceiveActivity.class);
		intent.putExtra("callId", strCallId);
		intent.putExtra("userID", strUserId);
		intent.putExtra("number", strPhoneNumber);
		intent.putExtra("userName", strUserName);

		return intent;
	}

	/**
	 * Skips finish on a screen that is already finishing.
	 */
	public final void finishIfRunning() {
		if(!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onAccept() {

		startActivity(CallingActivity.createCallIntent(CallReceiveActivity.this,
				userId, userName, phoneNumber, callId));
		finishIfRunning();
	}

	@Override
	public void onReject() {
		finishIfRunning();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requiresSession = false;

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
			return;
		}

		userId = bundle.getString("userID");
		userName = bundle.getString("userName");
		phoneNumber = bundle.getString("number");
		callId = bundle.getString("callId");

		// User id and call id are required; name and number may be missing.
		if (userId == null || callId == null) {
			finish();
			return;
		}

		// With neither a name nor a number, a placeholder name is shown; a number alone leaves the
		// name as it is.
		if (CommonUtils.isEmpty(userName) && CommonUtils.isEmpty(phoneNumber)) {
			userName = getString(R.string.name_noname);
		}

		bundle.clear();
		IncomingCallDialog callDialog = IncomingCallDialog.newInstance(userName, userId);
		callDialog.setListener(this);
		callDialog.showDialog(getSupportFragmentManager(), IncomingCallDialog.class.toString());
		
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it on for a while after the immediate release below.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
        		PowerManager.FULL_WAKE_LOCK |
        		PowerManager.ACQUIRE_CAUSES_WAKEUP |
        		PowerManager.ON_AFTER_RELEASE,
        		getPackageName());

        // Briefly hold the lock to wake the screen
        wakeLock.acquire();

		wakeLock.release();
	}
}
