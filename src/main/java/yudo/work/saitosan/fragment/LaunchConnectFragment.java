/*
 * Runs the launch sequence that ends in the app proper. checkVersion sends the OS and app versions
 * to "check_version", stores the ad settings from the reply, and either offers an update or calls
 * fetchMasterData. On success that calls checkTerms, which works through the first-terms and
 * crash-report dialogs, recording each in prefs, before enterApp registers the app or opens
 * account setup. Network errors show a dialog whose dismissal restarts checkVersion while the
 * fragment is resumed. The fields filled by readCallExtras decide in openNextActivity whether an
 * incoming-call dialog or bonus screen comes before the superclass's default.
 */
package yudo.work.saitosan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import app.event.SeasonalTheme;
import app.dialog.AppUpdateDialog;
import app.dialog.BirthdayInputDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.CrashTermsDialog;
import app.dialog.IncomingCallDialog;
import app.dialog.TermsDialog;
import app.fragment.live.RegistrationFragment;
import app.model.FilterCatalog;
import app.model.UserProfile;
import app.ads.config.AdsIds;
import app.net.JsonClient;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.AccountTopActivity;
import yudo.work.saitosan.activity.CallingActivity;
import yudo.work.saitosan.activity.GetBonusActivity;

@SuppressLint("ValidFragment")
public class LaunchConnectFragment extends RegistrationFragment {
	
	/**
	 * number, userId, callId and name are set together by readCallExtras from a "call" message and
	 * cleared together by clearLaunchData; a non-null callId makes openNextActivity show the
	 * incoming-call dialog.
	 */
	public String number;
	public String userId;
	public String callId;
	public String name;
	/**
	 * Bonus code from the launch extras; clearLaunchData leaves it alone, and openNextActivity
	 * clears it once GetBonusActivity is started.
	 */
	public String code;
	public ImageView backgroundImage;
	
	/**
	 * Wraps the superclass dialog so that closing it restarts the version check, but only while
	 * the fragment is resumed; a null dialog is returned without a listener.
	 */
	@Override
	public CloudAlertDialog createReasonDialog(String url) {
		CloudAlertDialog dialog = super.createReasonDialog(url);
		if (null != dialog) {
			dialog.setDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (isResumed()) {
						checkVersion();
					}
				}
			});
		}
		return dialog;
	}
	
	/**
	 * Picks how to register: an existing app id is saved and registered; a pending profile with an
	 * app id is adopted the same way; one without goes to startRegistration; with neither,
	 * AccountTopActivity is started for request 4. pendingUser is cleared on every branch, so a
	 * profile is used at most once.
	 */
	public final void enterApp() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("KEY_CHECKED_FIRST_TERMS", true);
		edit.remove("KEY_LOCK_SCREEN_SHOWN");
		edit.apply();
		clearAppInfo();
		if (app.hasAppId()) {
			saveAppId(app.getAppId());
			registerApp(app.getAppId());
		} else if (app.pendingUser != null) {
			UserProfile userProfile = app.pendingUser;
			if (userProfile.appId != null) {
				app.setAppId(userProfile.appId);
				saveAppId(userProfile.appId);
				registerApp(userProfile.appId);
			} else {
				startRegistration(userProfile);
			}
		} else {
			Intent intent = AccountTopActivity.createIntent(getActivity());
			startActivityForResult(intent, 4);
		}
		app.pendingUser = null;
	}
	
	/**
	 * Terms are checked in a fixed order, first terms and then crash reporting, and enterApp is
	 * reached only when both flags are stored. Crash collection is switched on here only on that
	 * path.
	 */
	public final void checkTerms() {
		if (!prefs.getBoolean("KEY_CHECKED_FIRST_TERMS", false)) {
			showFirstTermsDialog();
		} else if (!prefs.getBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", false)) {
			showCrashReportDialog();
		} else {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			enterApp();
		}
	}
	
	/**
	 * First step of the launch chain; the progress indicator stays visible through the master-data
	 * request and is hidden here only on failure.
	 */
	public final void checkVersion() {
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "check_version");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onSuccess(JSONObject resp) {
				pendingRequest = null;
				JSONObject data = resp.optJSONObject("data");
				// Falls back to 5 when the reply has no rate.
				AdsIds.keywordMatchAdRate = data.optInt("keywork_matching_ad_rate", 5);
				AdsIds.loadRateRules(data.optJSONArray("tel_ads"));
				// An update offer pauses the flow; master data is fetched when no update is
				// reported or the offered update is skipped.
				if (data.optBoolean("has_update", false)) {
					showUpdateConfirm(data.optBoolean("force_update", false));
				} else {
					fetchMasterData();
				}
			}
			
			@Override
			public void onFailure(JSONObject errors) {
				pendingRequest = null;
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					// Server-reported errors get a dialog built from the reply, while transport
					// errors go to onFriendsLoadFailed, whose dismissal retries.
					createDialogFromJson(errors);
				}
			}
			
			@Override
			public void onError() {
				pendingRequest = null;
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					onFriendsLoadFailed();
				}
			}
			
			@Override
			public void onCancel() {
			}
		});
		int osVersion = android.os.Build.VERSION.SDK_INT;
		pendingRequest.putString("os_version", String.valueOf(osVersion));
		// The version code is sent as a fixed literal rather than read from the installed package.
		int versionCode = 2557;
		pendingRequest.putString("app_version", String.valueOf(versionCode));
		pendingRequest.execute(false);
	}
	
	/**
	 * Resets only the call fields; code survives so a bonus screen can still follow a rejected
	 * call.
	 */
	public final void clearLaunchData() {
		number = null;
		userId = null;
		callId = null;
		name = null;
	}

	public final void fetchMasterData() {
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "master_data_get");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onSuccess(JSONObject resp) {
				pendingRequest = null;
				// The progress indicator is not hidden on success; the terms dialogs or enterApp
				// continue from here.
				FilterCatalog.update(resp.optJSONObject("data"));
				checkTerms();
			}
			
			@Override
			public void onFailure(JSONObject errors) {
				pendingRequest = null;
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					createDialogFromJson(errors);
				}
			}
			
			@Override
			public void onError() {
				pendingRequest = null;
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					onFriendsLoadFailed();
				}
			}
			
			@Override
			public void onCancel() {
			}
		});
		pendingRequest.execute(false);
	}
	
	/**
	 * Request code 3 makes onActivityResult finish the activity when the store screen returns.
	 */
	public final void openMarketPage() {
		Activity activity = getActivity();
		String url = "market://details?id=" + activity.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivityForResult(intent, 3);
	}
	
	public final void showCrashReportDialog() {
		CrashTermsDialog dialog = CrashTermsDialog.newInstance();
		dialog.showDialog(getFragmentManager(), null);
		dialog.setTermsCallback(new CrashTermsDialog.TermsCallback() {
			
			@Override
			public void onResult(boolean agreed) {
				if (!isAdded()) {
					return;
				}
				if (agreed) {
					// Only agreement is stored, so after a refusal checkTerms asks again on the
					// next launch, even though enterApp still runs this time with collection off.
					prefs.edit().putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
				}
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(agreed);
				String message;
				if (agreed) {
					message = getString(R.string.crash_report_confirm_yes);
				} else {
					message = getString(R.string.crash_report_confirm_no);
				}
				// enterApp waits until the confirmation message is dismissed.
				showOkDialog(message).setDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (isAdded()) {
							enterApp();
						}
					}
				});
			}
		});
	}

	public final void showFirstTermsDialog() {
		// Acceptance stores the flag and re-runs checkTerms, which then moves on to the
		// crash-report dialog or enterApp; the dialog cannot be cancelled, so the flow cannot
		// stall without an answer.
		TermsDialog dialog = TermsDialog.newInstance(this, new TermsDialog.DismissCallback() {
			
			@Override
			public void onAccepted() {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("KEY_CHECKED_FIRST_TERMS", true);
				edit.apply();
				checkTerms();
			}
		});
		dialog.setCancelable(false);
		dialog.showDialog(getFragmentManager(), null);
	}
	
	/**
	 * Call data needs both "message" and "call_id", and is copied only when the message is "call";
	 * the bonus code is read separately, so both can be set and openNextActivity handles the call
	 * first.
	 */
	public void readCallExtras(Bundle extras) {
		if (extras.containsKey("message") && extras.containsKey("call_id")) {
			String value = extras.getString("message");
			if ("call".equals(value)) {
				number = extras.getString("number");
				userId = extras.getString("user_id");
				callId = extras.getString("call_id");
				name = extras.getString("name");
			}
		}
		if (extras.containsKey("message") && extras.containsKey("code")) {
			code = extras.getString("code");
		}
	}
	
	/**
	 * On accept, CallingActivity is started and the call data cleared; if the activity is already
	 * gone, nothing happens and the data stays. On reject, clearing callId before openNextActivity
	 * lets that method move on to the bonus code or the default screen.
	 */
	public final void startCallScreen() {
		IncomingCallDialog dialog = IncomingCallDialog.newInstance(name, number);
		dialog.setListener(new IncomingCallDialog.CallActionListener() {
			
			@Override
			public void onAccept() {
				Activity activity = getActivity();
				if (null != activity) {
					Intent intent = CallingActivity.createCallIntent(activity, userId, name, number, callId);
					activity.startActivity(intent);
					clearLaunchData();
				}
			}
			
			@Override
			public void onReject() {
				clearLaunchData();
				openNextActivity();
			}
		});
		dialog.showDialog(getFragmentManager(), IncomingCallDialog.class.toString());
	}
	
	/**
	 * Skipping continues to master data only for an optional update; for a forced one the launch
	 * flow stays stopped. Choosing download opens the store page and finishes the activity
	 * straight away.
	 */
	public final void showUpdateConfirm(boolean force) {
		AppUpdateDialog dialog = AppUpdateDialog.newInstance(this, force);
		dialog.setListener(new AppUpdateDialog.UpdateChoiceListener() {
			
			@Override
			public void onSkip() {
				if (!force && isResumed()) {
					fetchMasterData();
				}
			}
			
			@Override
			public void onDownload() {
				if (isResumed()) {
					openMarketPage();
					getActivity().finish();
				}
			}
		});
		dialog.showDialog(getFragmentManager(), null);
	}
	
	public void restartVersionCheck() {
		checkVersion();
	}
	
	@Override
	public void updateBackground() {
		// Any season without its own case, including one added later, gets the default splash
		// image.
		switch(SeasonalTheme.currentSeason()) {
			case Halloween:
				backgroundImage.setImageResource(R.drawable.splash_halloween);
				break;
			case Chrismas:
				backgroundImage.setImageResource(R.drawable.splash_christmas);
				break;
			case NewYearEve:
				backgroundImage.setImageResource(R.drawable.splash_newyear_eve);
				break;
			case NewYear:
				backgroundImage.setImageResource(R.drawable.splash_new_year);
				break;
			default:
				backgroundImage.setImageResource(R.drawable.splash_default);
				break;
		}
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		
		Activity activity = getActivity();
		Display dp = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dp.getMetrics(dm);
		// Stores the display density on the application object once the activity exists.
		app.setScreenDensity(dm.density);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 finishes only when a login user id now exists; request 3 (store page) always
		// finishes; request 4 with RESULT_OK stores the returned profile as pendingUser for
		// enterApp to consume.
		if (2 == requestCode && null != app.getLoginUserId()) {
			getActivity().finish();
		} else if (3 == requestCode) {
			getActivity().finish();
		} else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			UserProfile user = (UserProfile) extras.getSerializable("user_data");
			if (null != user) {
				app.pendingUser = user;
			}
		}
		// The superclass sees every result after this fragment has handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		// Each new instance starts with no call or bonus data, so only a later readCallExtras can
		// set them.
		number = null;
		userId = null;
		callId = null;
		name = null;
		code = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle arg2) {
		View v = inflator.inflate(R.layout.fragment_launch_connect, container, false);
		backgroundImage = (ImageView) v.findViewById(R.id.Image_Background);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The seasonal background is refreshed only while the application is in the START state.
		if (app.appState != SaitoApplication.AppState.START) {
			return;
		}
		
		updateBackground();
	}

	@Override
	public void onFriendsLoadFailed() {
		// Dismissing the network error retries checkVersion while resumed, so the launch keeps
		// looping until a request gets through.
		CloudAlertDialog dialog = showNetworkErrorDialog(null);
		dialog.setDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isResumed()) {
					checkVersion();
				}
			}
		});
	}

	@Override
	public void onAppIdInvalid() {
		// Like network failures, an invalid app id restarts the whole launch from the version
		// check.
		CloudAlertDialog dialog = showOkDialog(getString(R.string.error_common_message));
		dialog.setDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isResumed()) {
					checkVersion();
				}
			}
		});
	}
	
	@Override
	public void openNextActivity() {
		Activity activity = getActivity();
		if (null == activity || activity.isFinishing()) {
			return;
		}
		UserProfile loginUser = app.getLoginUser();
		if (null == loginUser) {
			registerApp(app.getAppId());
			return;
		}
		if (!loginUser.isRegisterBirthday) {
			BirthdayInputDialog.newInstance(this, new BirthdayInputDialog.OnCompleteListener2() {
				
				@Override
				public void onComplete(boolean result) {
					openNextActivity();
				}
			}).show(getFragmentManager());
			return;
		}
		if (null != callId) {
			// 着信呼び出し
			startCallScreen();
		} else if (null != code) {
			// ボーナス付与画面
			Intent intent = GetBonusActivity.createIntent(activity, code);
			startActivity(intent);
			// Cleared so that a later call to this method does not open the bonus screen a second
			// time.
			code = null;
		} else {
			super.openNextActivity();
		}
	}
}
