/*
 * Lets the logged-in user delete their account. The screen shows the current user; "No" closes it,
 * and "Yes" opens a confirmation dialog whose confirm action sends a "withdrawal" API call.
 * pendingRequest is the guard that keeps a second call from starting while one is outstanding, and
 * each callback clears it.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import app.dialog.ConfirmDialog;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;
import app.net.JsonClient;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.UserBasicInfoFragment;

public class LeaveSaitoFragment extends UserActionFragment {

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle arg2) {
		View v = inflator.inflate(R.layout.fragment_leave_saito, container, false);
		
		// The user panel is a child fragment declared in the layout and is filled with the current
		// login user as the view is built.
		UserBasicInfoFragment userFragment = (UserBasicInfoFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_User_Current);
		UserProfile currentUser = app.getLoginUser();
		userFragment.showUser(currentUser);
		
		v.findViewById(R.id.Button_No).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Declining only closes the activity, with no API call.
				getActivity().finish();
			}
		});
		
		v.findViewById(R.id.Button_Yes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfirmDelete();
			}
		});
		return v;
	}
	
	/**
	 * Runs after a successful withdrawal and delegates to refreshBaseActivity.
	 */
	public final void dismissScreen() {
		refreshBaseActivity();
	}

	public final void showConfirmDelete() {
		ConfirmDialog dialog = ConfirmDialog.newInstance(
				this, 
				getString(R.string.last_confirm_cancel), 
				getString(R.string.last_confirm_delete_account), 
				new ConfirmDialog.ConfirmListener() {
			
				@Override
				public void onConfirm() {
					requestWithdrawalApi();
				}
				
				@Override
				public void onReject() {
				}
			});
		dialog.showDialog(getFragmentManager(), null);
	}
	
	public final void requestWithdrawalApi() {
		// Ignores repeated confirmations while a withdrawal call is still outstanding, so the
		// request is sent once.
		if (null != pendingRequest) {
			return;
		}
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "withdrawal");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onSuccess(JSONObject resp) {
				pendingRequest = null;
				// dismissScreen runs even when the fragment is detached; hiding progress and
				// finishing the activity need it to still be attached.
				dismissScreen();
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					getActivity().finish();
				}
			}
			
			@Override
			public void onFailure(JSONObject errors) {
				// Server-reported failures are handled like transport errors, so the user sees the
				// generic network dialog rather than the server's message.
				onError();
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
				// Clearing the guard on cancel lets the user confirm again later.
				pendingRequest = null;
				setProgressVisibility(View.GONE);
			}
		});
		pendingRequest.execute(false);
	}

}
