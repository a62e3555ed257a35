/*
 * Shows the mail address that the hosting activity received under "KEY_EMAIL", reads the code the
 * user types, and sends both to the "login_by_transfer_code" API call. On success it builds a
 * UserProfile from the response's "data" object, hands it back as the "user_data" extra with
 * RESULT_OK and finishes the activity; the redo button finishes without a result. The inherited
 * pendingRequest field blocks a second request while one is running, and each callback clears it.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.log.CommonUtils;
import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class EmailLoginCodeFragment extends UserActionFragment {
	public EditText codeInput;
	public TextView emailText;
	public String email;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so emailText is already bound here; the
		// intent must carry extras, since a missing extras bundle makes getExtras() return null
		// and this line throw.
		email = getActivity().getIntent().getExtras().getString("KEY_EMAIL");
		emailText.setText(email);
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
		View view = inflater.inflate(R.layout.fragment_email_login_code, container, false);
		emailText = (TextView) view.findViewById(R.id.Text_Email);
		codeInput = (EditText) view.findViewById(R.id.Text_Code);
		view.findViewById(R.id.Button_Confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runConfirm(EmailLoginCodeFragment.this);
			}
		});
		view.findViewById(R.id.Button_Redo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller gets the default RESULT_CANCELED and keeps its
				// address screen open for another try.
				getActivity().finish();
			}
		});
		return view;
	}
	
	public static void runConfirm(EmailLoginCodeFragment fragment) {
		fragment.submitCode();
	}
	
	// Sends the entered transfer code together with the mail address and returns the user data on success
	public final void submitCode() {
		// A tap while a request is still in flight is ignored rather than queued.
		if (pendingRequest != null) {
			return;
		}
		
		// Trimming means input of only spaces reaches the empty check as an empty string.
		String code = codeInput.getText().toString().trim();
		if (CommonUtils.isEmpty(code)) {
			showOkDialog(getString(R.string.code_confirm_enter_code_hint));
			return;
		}

		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "login_by_transfer_code");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				// If the fragment has been detached, the response is dropped and the activity is
				// neither given a result nor finished.
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					JSONObject data = json.optJSONObject("data");
					SafeJsonObject sdata = SafeJsonObject.fromJsonObject(data);
					UserProfile u = new UserProfile(sdata);
					Intent intent = new Intent();
					intent.putExtra("user_data", u);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				pendingRequest = null;
				if (!isAdded()) {
					return;
				}
				setProgressVisibility(View.GONE);
				createDialogFromJson(json);
			}

			@Override
			public void onError() {
				pendingRequest = null;
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					showNetworkErrorDialog(null);
				}
			}

			@Override
			public void onCancel() {
				// Cancellation only releases the guard; the progress indicator is left as it was.
				pendingRequest = null;
			}
		});
		// The address comes from the intent, not from a field on this screen; the typed code is
		// sent under the key "token".
		pendingRequest.putString("mail_address", email);
		pendingRequest.putString("token", code);
		pendingRequest.execute(false);
	}
}
