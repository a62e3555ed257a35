/*
 * Base fragment for screens that act on other users. It blocks users through a block_user_add
 * call, offers a copy menu, opens profiles, reports, URLs and deep links, and turns server reason
 * codes into dialogs. onCreate stores the application, the preferences, a Handler and a cleared
 * pendingRequest. onPause cancels that request and hides the progress view. onResume runs any task
 * queued with setPendingTask, refreshes the seasonal background, reports the screen to analytics
 * and loads an ad if the layout has an ad view; onDestroy destroys that view.
 */
package app.fragment.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import app.ad.listener.BoolCallback;
import app.dialog.CloudAlertDialog;
import app.event.SeasonalTheme;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.model.User;
import app.model.UserProfile;
import app.net.JsonClient;
import app.state.ExpiryRegistry;
import app.util.AnalyticsHelper;
import app.util.CrashReporter;
import app.util.ErrorDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.AppMaintenanceActivity;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.activity.ProfilePartnerActivity;
import yudo.work.saitosan.activity.ReportActivity;

public class UserActionFragment extends Fragment{
	/**
	 * Set once in the constructor from the runtime class, so each subclass gets its own simple
	 * name.
	 */
	public final String tag;
	/**
	 * Posted to the handler on the next onResume and then cleared, so a task set while the
	 * fragment is paused runs once after it comes back.
	 */
	public Runnable pendingTask;
	/**
	 * True between onResume and onPause.
	 */
	public boolean resumed;
	public SaitoApplication app;
	public SharedPreferences prefs;
	public JsonClient pendingRequest;
	public Handler handler;
	public PublisherAdView adView;
	public ImageView background;
	
	public UserActionFragment(){
		tag = getClass().getSimpleName();
	}

	/**
	 * Delegates to the host's clearSessionData. Nothing happens when the host is not a
	 * BaseActivity, which includes a detached fragment whose getActivity is null.
	 */
	public void refreshBaseActivity(){
		FragmentActivity activity = getActivity();
		if(!(activity instanceof BaseActivity)){
			return;
		}
		((BaseActivity)activity).clearSessionData();
	}
	
	public void showBlockConfirm(final String userId, String userName){
		// block_quest is a format string whose placeholder receives the user's display name.
		String message = String.format(getString(R.string.block_quest), userName);

		CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null, message, getString(R.string.yes), getString(R.string.no));
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				blockUser(userId);
			}
		});
		dialog.showDialog(getFragmentManager(), null);
	}
	
	public void confirmBlockUser(User user){
		if(user == null){
			return;
		}
		// Both user model types end in showBlockConfirm with the user's id and a display name
		// built from resources.
		String displayName = user.getDisplayName(getResources());
		showBlockConfirm(user.id, displayName);
	}
	
	public void confirmBlockPerson(app.model.user.User user){
		if(user == null){
			return;
		}
		String displayName = user.displayName(getResources());
		showBlockConfirm(user.id, displayName);
	}
	
	public void copyText(String text){
		copyTextToClipboard(text, true);
	}
	
	public void copyTextToClipboard(String text, boolean toast){
		FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}
		boolean success = AndroidUtils.copyToClipboard(activity, text);
		if(success && toast){
			Toast.makeText(getActivity(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * APP_MAINTENANCE opens the maintenance screen and returns null, so callers must handle a null
	 * dialog. Other reasons are mapped by ErrorDialogs.buildErrorInfo. A withdrawn account gets
	 * the two-button withdrawal dialog; any other reason gets a titled OK dialog, made
	 * non-cancelable when it is a maintenance reason.
	 */
	public CloudAlertDialog createReasonDialog(String reason){
		if("APP_MAINTENANCE".equals(reason)){
			startActivity(AppMaintenanceActivity.createIntent(getActivity()));
			return null;
		}
		ErrorDialogs.ErrorInfo errorInfo = ErrorDialogs.buildErrorInfo(getResources(), reason);
		
		if(errorInfo.isWithdrawn){
			return createWithdrawalDialog(errorInfo);
		}else{
			CloudAlertDialog dialog = showTitledDialog(errorInfo.title, errorInfo.message);
			if(errorInfo.isMaintenance){
				dialog.setCancelable(false);
			}
			return dialog;
		}
	}
	
	public CloudAlertDialog createDialogFromJson(JSONObject json){
		// A null json gives an empty reason, which is passed on to createReasonDialog unchanged.
		String reason = json != null ? json.optString("reason") : "";
        return createReasonDialog(reason);
	}
	
	
	public CloudAlertDialog showOkDialog(String message){
		return showDialog(null, null, message, getString(R.string.ok), null);
	}
	
	public CloudAlertDialog showTitledDialog(String title, String message){
		return showDialog(null, title, message, getString(R.string.ok), null);
	}
	
	public CloudAlertDialog showDialog(
			CloudAlertDialog dialog, 
			String title,
			String message,
			String ok,
			String ng){
		if(dialog == null){
			dialog = new CloudAlertDialog();
		}
		CloudAlertDialog alertDialog = CloudAlertDialog.configure(dialog, title, message, ok, ng);
		alertDialog.showDialog(getFragmentManager(), null);
		return alertDialog;
	}
	
	public CloudAlertDialog showNetworkErrorDialog(CloudAlertDialog dialog){
		if(dialog == null){
			dialog = new CloudAlertDialog();
		}
		String title = getString(R.string.network_error_common_title);
		String message = getString(R.string.network_error_common_message);
		CloudAlertDialog alertDialog = CloudAlertDialog.configure(dialog, title, message, getString(R.string.ok), null);
		alertDialog.showDialog(getFragmentManager(), null);
		// The report is recorded only while Globals.reportNextError is true, and every call sets it
		// to true. The report text carries only the error name.
		if(Globals.reportNextError){
			CrashReporter.recordException2(new Exception("DialogNetworkError"));
		}
		Globals.reportNextError = true;
		return alertDialog;
	}
	
	public CloudAlertDialog showExceptionDialog(CloudAlertDialog dialog, Exception e){
		return ErrorDialogs.showException(getFragmentManager(), getResources(), dialog, e);
	}
	
	public CloudAlertDialog showMessageDialog(CloudAlertDialog dialog, String message){
		return ErrorDialogs.showErrorCode(getFragmentManager(), getResources(), dialog, message);
	}

	public void blockUser(final String uid){
		// Only one tracked request is allowed at a time, so a block started while any
		// pendingRequest exists is ignored.
		if(pendingRequest != null){
			return;
		}
		// uid must be a decimal integer string. Otherwise parseInt throws NumberFormatException
		// before any progress or request state changes.
		final int userId = Integer.parseInt(uid);
		setProgressVisibility(View.VISIBLE);
		// Kept in pendingRequest so that onPause can cancel it.
		pendingRequest = app.getApiClient().newApiCall(handler, "block_user_add");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this){

			@Override
			public void onError(){
				if(!isAdded()){
					return;
				}
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				// A transport error has no server reason, so null is passed and handleBlockError
				// shows the network error dialog.
				handleBlockError(userId, null);
			}

			@Override
			public void onFailure(JSONObject json){
				pendingRequest = null;
				if(!isAdded()){
					return;
				}
				setProgressVisibility(View.GONE);
				// The server's reason string, or null when it is absent, selects the message in
				// handleBlockError.
				handleBlockError(userId, json.optString("reason", null));
			}

			@Override
			public void onSuccess(JSONObject json){
				pendingRequest = null;
				// The block list is updated before the attached check, so it records the block
				// even if the screen has gone.
				app.getLoginUser().addBlocked(uid);
				if(isAdded()){
					setProgressVisibility(View.GONE);
					onBlockSuccess(userId);
				}
			}

			@Override
			public void onCancel(){
			}
		});
		// The original string id is sent to the server. The parsed int is used only by the local
		// callbacks.
		pendingRequest.putString("uid", uid);
		pendingRequest.execute(false);
	}
	
	public void handleBlockError(int uid, String error){
		if(!isAdded()){
			return;
		}
		// A null or empty reason gives no usable server code, so the generic network error dialog
		// is shown.
		if(error == null || error.isEmpty()){
			showNetworkErrorDialog(null);
			return;
		}
		// ALREADY_BLOCK is handled as a success, which records the id and shows the success
		// message. Three known limits get fixed messages, and any other reason goes through
		// createReasonDialog.
		if(error.compareTo("ALREADY_BLOCK") == 0){
			onBlockSuccess(uid);
		}else if(error.compareTo("OVER_BLOCK_LIMIT") == 0){
			showOkDialog(getString(R.string.block_error_over_block_limit));
		}else if(error.compareTo("CANT_BLOCK_SELF") == 0){
			showOkDialog(getString(R.string.block_cant_block_self));
		}else if(error.compareTo("CANT_BLOCK_SAIZO") == 0){
			showOkDialog(getString(R.string.block_cant_block_saizo));
		}else{
			createReasonDialog(error);
		}
	}
	
	/**
	 * Adds the id, as a string, to the login user's block list when someone is logged in. The
	 * confirmation is shown only while the fragment is attached.
	 */
	public void onBlockSuccess(int uid){
		UserProfile user = app.getLoginUser();
		if(user != null){
			user.addBlocked(String.valueOf(uid));
		}
		if(isAdded()){
			showOkDialog(getString(R.string.block_success));
		}
	}
	
	public void showCopyMenu(final UserProfile user){
		if(user == null){
			return;
		}
		// The saito id entry is listed only when the user has one. For example, without it the
		// menu has three items, with cancel at index 2; with it there are four, with cancel at
		// index 3.
		final String[] items = CommonUtils.isNotEmpty(user.saitosanId) ?
				new String[] { 
					getString(R.string.copy_name),
					getString(R.string.copy_user_id),
					getString(R.string.copy_saito_id),
					getString(R.string.cancel) }
				:
				new String[] {
					getString(R.string.copy_name),
					getString(R.string.copy_user_id),
					getString(R.string.cancel) };
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.copy_menu));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				copyFromPost(which, user);
			}
		});
		builder.create().show();
	}
	
	/**
	 * which is the index tapped in showCopyMenu: 0 copies the display name, 1 the user id and 2
	 * the saito id. In the three-item menu, index 2 is cancel and saitosanId is empty, so the
	 * check copies nothing. Cancel at index 3 matches no case.
	 */
	public final void copyFromPost(int which, UserProfile user){
		switch (which) {
		case 0:
			copyText(user.getDisplayName(getResources()));
			break;
		case 1:
			copyText(user.id);
			break;
		case 2:
			if(CommonUtils.isNotEmpty(user.saitosanId)){
				copyText(user.saitosanId);
			}
		}
	}
	
	public void openFaq(){
		openUrlWithUserId("http://news.app.example/faq/main");
	}
	
	/**
	 * Appends the user id as a query parameter, or an empty value when nobody is logged in. The
	 * url must not already contain a query, since another "?" is appended.
	 */
	public void openUrlWithUserId(String url){
		UserProfile user = app.getLoginUser();
		openUrl( url + String.format("?user_id=%s", user != null ? user.id : "") );
	}
	
	public void openUrl(String url){
		if(CommonUtils.isEmpty(url)){
			return;
		}
		// The URL is percent-decoded before parsing. When no app can handle the intent,
		// startActivity throws; the exception is caught and its stack trace printed.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url)));
		try{
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean handleDeepLink(Intent intent){
		if(intent == null){
			return false;
		}
		// A deeplink extra takes priority over the intent's data URI.
		Bundle extras = intent.getExtras();
		String deepLink = null;
		if(extras != null){
			deepLink = extras.getString("deeplink", null);
		}
		if(deepLink == null){
			deepLink = intent.getDataString();
		}
		if(CommonUtils.isEmpty(deepLink)){
			return false;
		}
		// Only links starting with one of these prefixes are handled
		final String[] schemes = { "saitousan://open", "http://app.example/open", "https://app.example/open" };
		boolean found = false;
		for(String scheme : schemes){
			if(deepLink.startsWith(scheme)){
				found = true;
				break;
			}
		}
		if(!found){
			return false;
		}
		return handleUri(Uri.parse(deepLink));
	}
	
	/**
	 * The host BaseActivity does the routing. false means the link was not handled or the host is
	 * not a BaseActivity.
	 */
	public boolean handleUri(Uri uri){
		FragmentActivity activity = getActivity();
		if(activity instanceof BaseActivity){
			return ((BaseActivity)activity).handleDeepLink(uri);
		}
		return false;
	}

	public void openReport(String userId){
		FragmentActivity activity = getActivity();
		if(userId == null || activity == null){
			return;
		}
		Intent intent = ReportActivity.createProfileReportIntent(activity, userId);
		startActivity(intent);
	}
	
	public void onWithdrawalDone(){
		// Skipped when the fragment is detached or the activity is finishing. Otherwise the app is
		// restarted through the host.
		if(!isAdded() || getActivity().isFinishing()){
			return;
		}
		FragmentActivity activity = getActivity();
		if(activity instanceof BaseActivity){
			((BaseActivity)activity).restartApp();
		}
	}

	/**
	 * The positive button opens the inquiry page with the user id. The negative button clears
	 * session data and then restarts the app. The dialog is made non-cancelable.
	 */
	public CloudAlertDialog createWithdrawalDialog(ErrorDialogs.ErrorInfo errorInfo) {
		CloudAlertDialog dialog = showDialog(
				null, null,
				errorInfo.message,
				getString(R.string.withdrawal_contact),
				getString(R.string.withdrawal_clear_data));
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrlWithUserId("http://news.app.example/inquiry/");
			}
		});
		
		dialog.setNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshBaseActivity();
				onWithdrawalDone();
			}
		});
		dialog.setCancelable(false);
		return dialog;
	}
	
	public void finishActivity(){
		Activity activity = getActivity();
		if(activity != null && !activity.isFinishing()){
			activity.finish();
		}
	}
	
	public void finishOnDismiss(CloudAlertDialog dialog){
		// The listener checks isAdded first, so getActivity is non-null before it finishes the
		// host.
		dialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!isAdded() || getActivity().isFinishing()){
					return;
				}
				getActivity().finish();
			}
		});
	}
	
	public void setPendingTask(Runnable r){
		pendingTask = r;
	}
	
	/**
	 * The runnable is skipped when the fragment is detached, since getActivity would then be null.
	 */
	public void runOnUi(Runnable r){
		if(isAdded()){
			getActivity().runOnUiThread(r);
		}
	}
	
	/**
	 * Unlike the list base class, the change is posted to the handler, so it runs on the thread
	 * that created the handler in onCreate. Calling this before onCreate would fail on the null
	 * handler.
	 */
	public void setProgressVisibility(int visibility){
		Activity activity = getActivity();
		if(activity == null){
			return;
		}
		final View progress = activity.findViewById(R.id.Progress_Center);
		if(progress != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(visibility);
				}
			});
		}
	}
	
	public void shareSns(String snsText){
		// Null or empty text does nothing. Otherwise an analytics event is logged and a plain-text
		// share chooser is opened.
		if(CommonUtils.isEmpty(snsText)){
			return;
		}
		AnalyticsHelper.logEvent2(getActivity(), "SNS", "カラオケルームをTwitterシェア");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, snsText);
		startActivity(Intent.createChooser(intent, getString(R.string.share_sns)));
	}
	
	public void openProfile(String userId){
		FragmentActivity activity = getActivity();
		if(userId == null || activity == null){
			return;
		}
		Intent intent;
		// The logged-in user's own id opens the profile edit screen, and any other id opens the
		// partner profile.
		if(userId.equals(app.getLoginUserId())){
			intent = ProfileEditActivity.createIntent(activity);
		}else{
			intent = ProfilePartnerActivity.createUserIntent(activity, userId);
		}
		startActivity(intent);
	}
	
	public boolean showSeasonalBackground(){
		return false;
	}
	
	public void updateBackground(){
		// These checks come first, so the season is read only when the image will be changed.
		if(!showSeasonalBackground() || background == null){
			return;
		}
		SeasonalTheme.Season s = SeasonalTheme.currentSeason();
		switch (s) {
		case Chrismas:
			background.setImageResource(2131230919);
			break;
			
		case Halloween:
			background.setImageResource(2131230920);
			break;
			
		case NewYearEve:
			background.setImageResource(2131230921);
			break;
			
		case NewYear:
			background.setImageResource(2131230922);
			break;

		default:
			background.setImageResource(2131230918);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		background = (ImageView)getView().findViewById(R.id.Image_Common_Background);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SaitoApplication)getActivity().getApplication();
		pendingRequest = null;
		handler = new Handler();
		prefs = getActivity().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		if(adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		resumed = false;
		// Cancelling and clearing the request lets blockUser start a new one after resume.
		if(pendingRequest != null){
			pendingRequest.cancel();
			pendingRequest = null;
		}
		setProgressVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		updateBackground();
		// The task is posted rather than run directly, so it executes after onResume has returned.
		if(pendingTask != null){
			handler.post(pendingTask);
			pendingTask = null;
		}
		AnalyticsHelper.trackFragmentScreen(this);
		
		if(getView()!=null)
		{
			// The ad view is looked up again on every resume, so each resume makes a new ad
			// request.
			adView = (PublisherAdView)getView().findViewById(R.id.PublisherAdView);
			if (adView!=null){
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		        // Start loading the ad in the background.
		        adView.loadAd(adRequest);
			}
		}
	}
    
	/**
	 * Loads the user's items and passes the data array to ExpiryRegistry. The callback, if given,
	 * gets true on success, false on an error or a server failure, and no call on cancel. The
	 * request is not stored in pendingRequest, so onPause does not cancel it.
	 */
	public void loadUserItems(final BoolCallback callback){
		JsonClient request = app.getApiClient().newApiCall(handler, "user_item");
		request.setCallback(new JsonClient.JsonCallback(this){

			@Override
			public void onError(){
				if(callback != null){
					callback.onResult(false);
				}
			}

			@Override
			public void onFailure(JSONObject json){
				onError();
			}

			@Override
			public void onSuccess(JSONObject json){
				// optJSONArray returns null when data is missing, and that null is passed to the
				// registry unchanged.
				JSONArray array = json.optJSONArray("data");
				ExpiryRegistry.getInstance().load(array);
				if(callback != null){
					callback.onResult(true);
				}
			}

			@Override
			public void onCancel(){
			}
		});
		request.execute(true);
	}
}
