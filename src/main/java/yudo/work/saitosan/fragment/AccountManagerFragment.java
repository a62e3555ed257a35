/*
 * Lets the user choose which account to continue with: the one whose app id is stored on the
 * device (loaded from the server), one reached through email login, or one created through
 * registration. Two slots hold the choice: savedAccount is the selected account and the one
 * returned to the calling activity, while currentAccount is a waiting account shown in a top
 * panel, and the swap button exchanges them. Pressing start with a switched account either logs
 * the waiting account out or, after two confirm dialogs, withdraws it, and only then finishes with
 * savedAccount as the result. Network calls share the inherited pendingRequest field and each
 * returns early while another is set.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import app.log.CommonUtils;
import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmSwitchDialog;
import app.fragment.live.UserActionFragment;
import app.ad.listener.CompleteListener;
import app.model.UserProfile;
import app.util.LocalAppIdStore;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.EmailLoginActivity;
import yudo.work.saitosan.activity.RegisterActivity;
import yudo.work.saitosan.view.UserAccountInfoView;

public class AccountManagerFragment extends UserActionFragment {
	
	public Button loginButton;
	public Button startButton;
	
	public View contentView;
	public View topView;
	public UserAccountInfoView waitingAccountView;
	public UserAccountInfoView selectedAccountView;
	
	public UserProfile currentAccount;
	public UserProfile savedAccount;
	
	public String userId;
	
	/**
	 * Receives the outcome of fetchAccount: the parsed profile on success, or onFailure on a
	 * transport error or server-reported failure.
	 */
	public interface ServerLoadCallback {
		
		void onAccountLoaded(UserProfile userData);

		void onFailure();
	}
	
	/**
	 * Runs when the switch dialog completes and asks for a final confirmation; only confirming
	 * there leads to doWithdraw.
	 */
	private class MySwitchCallback implements CompleteListener {

		@Override
		public void onComplete() {
			ConfirmDialog.newInstance(AccountManagerFragment.this,
					getString(R.string.last_confirm_cancel),
					getString(R.string.last_confirm_confirm),
					new SwitchAccountConfirmListener()).showDialog(getFragmentManager(), null);
		}
		
	};
	
	/**
	 * Rejecting leaves both account slots and the screen unchanged.
	 */
	private class SwitchAccountConfirmListener implements ConfirmDialog.ConfirmListener {
		
		@Override
		public void onConfirm() {
			doWithdraw();
		}

		@Override
		public void onReject() {}
		
	};
	
	/**
	 * Guarded by isAdded because the fetch can finish after the fragment is detached, when
	 * touching its resources would throw. The content then fades in from alpha 0 to 1 over 300 ms.
	 */
	private void onAccountLoaded() {
		if (!isAdded()) {
			return;
		}
		
		startButton.setEnabled(true);
		loginButton.setEnabled(true);
		showSelectedAccount(savedAccount);
		
		contentView.setVisibility(View.VISIBLE);
		// Any running fade is cancelled before alpha is reset, so an earlier animation cannot
		// finish over this one.
		contentView.animate().cancel();
		contentView.setAlpha(0);
		contentView.animate().setDuration(300L).alpha(1).start();
	}
	
	/**
	 * Clearing the selected slot makes the start button show the register label before the error
	 * dialog appears.
	 */
	private void onAccountFailedToLoad() {
		if (!isAdded()) {
			return;
		}
		
		showSelectedAccount(null);
		showNetworkErrorDialog(null);
	}
	
	/**
	 * An account whose appId equals the device's stored id is refused without changing state; for
	 * example userId "A" and account.appId "A" shows the already-used dialog. A null account
	 * passes this check.
	 */
	public final void onAccountSelected(UserProfile account) {
		if (account != null
				&& account.appId != null
				&& account.appId.equals(userId)) {
			showOkDialog(getString(R.string.account_already_used));
			return;
		}
		
		if (savedAccount != null) {// user already selected
			// The new pick replaces any earlier waiting account, while the selected account is
			// kept.
			currentAccount = account;
			showWaitingAccount(currentAccount);
		}
		else {// select first
			// The first pick becomes the selected account and the waiting slot is emptied.
			currentAccount = null;
			savedAccount = account;
			
			showWaitingAccount(null);
			showSelectedAccount(savedAccount);
		}
	}
	
	public final void onClickStart() {
		if (savedAccount == null) {// not selected
			startActivityForResult(RegisterActivity.createIntent(getActivity()), 1);
			return;
		}
		
		// A switch means that a waiting account exists and the device's stored id differs from the
		// selected account's appId; for example userId "A", savedAccount.appId "B", and a waiting
		// account set. With no stored id the code falls through to a plain finish.
		if (currentAccount != null
				&& userId != null
				&& !userId.equals(savedAccount.appId)) {// switched account
			// With an email, the waiting account is only logged out; without one, the user goes
			// through ConfirmSwitchDialog and then the final ConfirmDialog before it is withdrawn.
			if (currentAccount.hasEmail) {
				// call logout
				logoutAccount(new CompleteListener() {
					
					@Override
					public void onComplete() {
						finishWithResult();
					}
					
				});
			}
			else {
				ConfirmSwitchDialog.newInstance(AccountManagerFragment.this,
						currentAccount.getDisplayName(getResources()),
						new MySwitchCallback()).showDialog(getFragmentManager(), null);
			}
			return;
		}
		
		// With no switch, the selected account is returned as is.
		finishWithResult();
	}
	
	public final void onClickSwitchAccount() {
		// Swapping needs both slots filled; for example saved B and waiting A become saved A and
		// waiting B, and both views are redrawn.
		if (currentAccount != null && savedAccount != null) {
			UserProfile account = savedAccount;
			savedAccount = currentAccount;
			currentAccount = account;
			
			showWaitingAccount(currentAccount);
			showSelectedAccount(savedAccount);
		}
	}
	
	public final void startEmailLogin() {
		Intent intent = EmailLoginActivity.createIntent(getActivity());
		// Request code 2 is matched in onActivityResult, where the returned profile is passed to
		// onAccountSelected.
		startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The stored app id is read first, and both views are drawn from fields that
		// setCurrentAccount may have set before the view existed.
		userId = new LocalAppIdStore().getAppId(prefs);
		showWaitingAccount(currentAccount);
		showSelectedAccount(savedAccount);
		
		// With a stored id, both buttons are disabled and the content is hidden until fetchAccount
		// reports back, so start cannot be pressed before savedAccount is known.
		if (CommonUtils.isNotEmpty(userId)) {
			loginButton.setEnabled(false);
			startButton.setEnabled(false);
			
			showSelectedAccount(null);
			contentView.setVisibility(View.INVISIBLE);
			fetchAccount(userId, new ServerLoadCallback() {

				@Override
				public void onAccountLoaded(UserProfile userData) {
					savedAccount = userData;
					AccountManagerFragment.this.onAccountLoaded();
				}

				@Override
				public void onFailure() {
					AccountManagerFragment.this.onAccountFailedToLoad();
				}
				
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// contentView is the inflated root, so onAccountLoaded fades in the whole screen.
		contentView = inflater.inflate(R.layout.fragment_account_manager, container, false);
		
		loginButton = (Button)contentView.findViewById(R.id.Button_Login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startEmailLogin();
			}
		});
		startButton = (Button)contentView.findViewById(R.id.Button_Start);
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickStart();
			}
		});
		ImageButton switchButton = contentView.findViewById(R.id.Button_Switch_Account);
		switchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickSwitchAccount();
			}
		});
		topView = contentView.findViewById(R.id.Layout_TopView);
		waitingAccountView = (UserAccountInfoView)contentView.findViewById(R.id.viewAccountWaiting);
		selectedAccountView = (UserAccountInfoView)contentView.findViewById(R.id.viewAccountSelected);
		
		// The top panel and the selected slot start empty until onActivityCreated fills them.
		topView.setVisibility(View.GONE);
		selectedAccountView.setUserData(null);
		return contentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An email login returns the chosen profile under the user_data extra.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			UserProfile userData = (UserProfile)data.getExtras().getSerializable("user_data");
			onAccountSelected(userData);
			return;
		}
		else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// After registration, a device that already has a stored id treats the new account
			// like any other pick. With no stored id, the registration result is passed straight
			// back to the caller.
			if (userId != null) {
				UserProfile userData = (UserProfile)data.getExtras().getSerializable("user_data");
				onAccountSelected(userData);
			}
			else {
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
			return;
		}
		// Other request codes and cancelled results go to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The start button reads as register when there is no account or no server id, and as select
	 * otherwise.
	 */
	public final void showSelectedAccount(UserProfile account) {
		selectedAccountView.setUserData(account);
		if (account == null || account.id == null) {
			startButton.setText(getText(R.string.acc_manager_register_button_text));
		}
		else {
			startButton.setText(getText(R.string.acc_manager_select_button_text));
		}
	}
	
	/**
	 * While a waiting account is shown, the login button is hidden, so email login is offered only
	 * when that slot is empty.
	 */
	public final void showWaitingAccount(UserProfile account) {
		if (account != null) {
			waitingAccountView.setUserData(account);
			topView.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
		}
		else {
			loginButton.setVisibility(View.VISIBLE);
			topView.setVisibility(View.GONE);
		}
	}
	
	public final void finishWithResult() {
		// The app id is cleared before savedAccount is returned under user_data with RESULT_OK.
		app.setAppId(null);
		
		Intent i = new Intent();
		i.putExtra("user_data", savedAccount);
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}
	
	public final void doWithdraw() {
		withdrawAccount(new CompleteListener() {
			
			@Override
			public void onComplete() {
				finishWithResult();
			}
		});
	}
	
	public void setCurrentAccount(UserProfile currentAccount) {
		this.currentAccount = currentAccount;
	}
	
	/**
	 * Does nothing while a request is pending or when there is no waiting account; the withdrawal
	 * is sent with the waiting account's appId.
	 */
	public final void withdrawAccount(final CompleteListener listener) {
		if (pendingRequest != null || currentAccount == null) {
			return;
		}

		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCallWithAppId(
				handler, "withdrawal", currentAccount.appId);
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onCancel() {
				pendingRequest = null;
			}
			
			@Override
			public void onError() {
				pendingRequest = null;
				if (!isAdded()) {
					return;
				}
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}
			
			@Override
			public void onFailure(JSONObject response) {
				onError();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				pendingRequest = null;
				// refreshBaseActivity runs even if the fragment has been detached, while the
				// progress indicator and listener are touched only while it is attached.
				refreshBaseActivity();
				if (!isAdded()) {
					return;
				}
				setProgressVisibility(View.GONE);
				listener.onComplete();
			}
		});
		pendingRequest.execute(false);
	}
	
	/**
	 * Follows the same pattern as withdrawAccount, with the logout method and the same early
	 * returns.
	 */
	public final void logoutAccount(final CompleteListener listener) {
		if (pendingRequest != null || currentAccount == null) {
			return;
		}

		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCallWithAppId(
				handler, "logout", currentAccount.appId);
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onCancel() {
				pendingRequest = null;
			}
			
			@Override
			public void onError() {
				pendingRequest = null;
				if (!isAdded()) {
					return;
				}
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}
			
			@Override
			public void onFailure(JSONObject response) {
				onError();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				pendingRequest = null;
				refreshBaseActivity();
				if (!isAdded()) {
					return;
				}
				setProgressVisibility(View.GONE);
				listener.onComplete();
			}
		});
		pendingRequest.execute(false);
	}
	
	/**
	 * Loads the profile for the given app id and reports it through callback; it is dropped if
	 * another request is pending.
	 */
	public final void fetchAccount(String id, final ServerLoadCallback callback) {
		if (pendingRequest != null) {
			return;
		}
		
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCallWithAppId(
				handler, "get_user", id);
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				callback.onFailure();
			}
			
			@Override
			public void onFailure(JSONObject response) {
				onError();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				// The content is made visible here before the callback runs its fade-in.
				contentView.setVisibility(View.VISIBLE);
				
				try {
					SafeJsonObject data = SafeJsonObject.fromJsonObject(
							response.getJSONObject("data"));
					// The profile is built from the data object together with its user_id field.
					UserProfile account = new UserProfile(data,
							data.optString("user_id"));
					callback.onAccountLoaded(account);
				}
				catch (JSONException ex) {
					ex.printStackTrace();
					// A malformed body shows the error dialog directly and does not call callback.
					showNetworkErrorDialog(null);
				}
			}
			
			@Override
			public void onCancel() {}
		});
		pendingRequest.execute(false);
	}
}
