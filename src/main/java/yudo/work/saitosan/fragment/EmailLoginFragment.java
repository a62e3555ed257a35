/*
 * Checks a typed mail address, asks the "get_transfer_code" API call to send a code for it, and on
 * success opens the code entry activity for that address with request code 1. When that activity
 * returns RESULT_OK, its intent, carrying the user data, is passed on as this activity's own
 * result and this activity finishes, so whoever started the login sees one outcome for both
 * screens. pendingRequest keeps a second send from starting while one is running.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.log.CommonUtils;
import app.net.JsonClient;
import app.fragment.live.UserActionFragment;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.EmailLoginCodeActivity;

public class EmailLoginFragment extends UserActionFragment {
	public EditText emailInput;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_email_login, container, false);
		emailInput = (EditText) view.findViewById(R.id.Text_Email);
		view.findViewById(R.id.Button_Send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runSend(EmailLoginFragment.this);
			}
		});
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 matches the startActivityForResult call in requestTransferCode.
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (isAdded()) {
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}
				return;
			}
			// Any other result, such as the code screen's redo button, falls through to the
			// superclass and leaves this screen open.
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void runSend(EmailLoginFragment fragment) {
		fragment.requestTransferCode();
	}
	
	// Asks the server to mail a transfer code, then opens the code entry screen
	public final void requestTransferCode() {
		// The address is not trimmed, so leading or trailing spaces make the whole-string pattern
		// match below fail.
		final String email = emailInput.getText().toString();
		if (CommonUtils.isEmpty(email)) {
			showOkDialog(getString(R.string.mail_adress_hint));
			return;
		}
		// Empty and malformed addresses both show the same hint dialog.
		if (! Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showOkDialog(getString(R.string.mail_adress_hint));
			return;
		}
		
		// Validation runs before this guard, so a tap during a running request can still bring up
		// a hint dialog.
		if (pendingRequest != null) {
			return;
		}
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "get_transfer_code");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				if (isAdded()) {
					// The final local email is captured here, so the code screen gets exactly the
					// address that was sent.
					Intent intent = EmailLoginCodeActivity.createIntent(getActivity(), email);
					startActivityForResult(intent, 1);
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					createDialogFromJson(json);
				}
			}

			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
			}
		});
		pendingRequest.putString("mail_address", email);
		pendingRequest.execute(false);
	}
}
