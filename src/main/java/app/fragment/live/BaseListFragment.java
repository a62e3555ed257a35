/*
 * A ListFragment base that, in onCreate, stores the application, the preferences file and a
 * Handler in public fields for subclasses to use. After the activity is created it finds the
 * shared background image in the fragment's own view. On pause it cancels whatever request is held
 * in pendingRequest and hides the activity's centered progress view. A subclass that starts a
 * request must store it there for that cleanup to reach it. The dialog helpers all end in
 * showDialog, which fills either the CloudAlertDialog passed in or a new one.
 */
package app.fragment.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import yudo.work.saitosan.R;

import app.dialog.CloudAlertDialog;
import app.event.SeasonalTheme;
import app.net.JsonClient;
import app.util.AnalyticsHelper;
import app.util.CrashReporter;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.BaseActivity;

public class BaseListFragment extends ListFragment {

	public SaitoApplication app;
	public SharedPreferences prefs;
	public JsonClient pendingRequest;
	public Handler handler;
	public ImageView background;
	
	public BaseListFragment(){
		getClass().getSimpleName();
	}
	
	/**
	 * Shows a dialog with only a message and an OK button. Passing a null dialog makes showDialog
	 * create a new instance.
	 */
	public CloudAlertDialog createErrorDialog(String message){
		String ok = getString(R.string.ok);
		return showDialog(null, null, message, ok, null);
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
	
	/**
	 * Records a crash report on every call, with no flag deciding whether to report.
	 */
	public void showNetworkError(CloudAlertDialog dialog){
		if(dialog == null){
			dialog = new CloudAlertDialog();
		}
		String title = getString(yudo.work.saitosan.R.string.network_error_common_title);
		String message = getString(yudo.work.saitosan.R.string.network_error_common_message);
		CloudAlertDialog alertDialog = CloudAlertDialog.configure(dialog, title, message, getString(R.string.ok), null);
		alertDialog.showDialog(getFragmentManager(), null);
		CrashReporter.recordException2(new Exception("DialogNetworkError"));
	}
	
	public void syncBaseActivity(){
		// isAdded is checked first so that getActivity is non-null when isFinishing is called. The
		// logout only runs when the host is a BaseActivity.
		if(!isAdded() || getActivity().isFinishing()){
			return;
		}
		FragmentActivity activity = getActivity();
		if(activity instanceof BaseActivity){
			((BaseActivity)activity).logout();
		}
	}
	
	public void setProgressVisibility(int visibility){
		Activity activity = getActivity();
		if(activity == null){
			return;
		}
		// The view is looked up in the activity's layout, not the fragment's, so the call does
		// nothing when the activity has no such view.
		View progress = activity.findViewById(yudo.work.saitosan.R.id.Progress_Center);
		if(progress != null){
			progress.setVisibility(visibility);
		}
	}
	
	/**
	 * Subclasses override this to opt in. While it returns false, updateBackground leaves the
	 * image as it is.
	 */
	public boolean showSeasonalBackground(){
		return false;
	}
	
	public void updateBackground(){
		SeasonalTheme.Season s = SeasonalTheme.currentSeason();
		// The season is read before this check, so it is computed even when the method then
		// returns early.
		if(!showSeasonalBackground() || background == null){
			return;
		}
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

		// Any season value not listed above gets this resource.
		default:
			background.setImageResource(2131230918);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The lookup may return null when the layout has no such image, and updateBackground
		// allows for that.
		background = (ImageView)getView().findViewById(yudo.work.saitosan.R.id.Image_Common_Background);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SaitoApplication)getActivity().getApplication();
		// Starts with no request, so the first onPause has nothing to cancel.
		pendingRequest = null;
		handler = new Handler();
		prefs = getActivity().getSharedPreferences(getString(yudo.work.saitosan.R.string.preferences), Context.MODE_PRIVATE);
	}

	@Override
	public void onDestroy() {
		// The adapter is cleared before the base teardown so the list drops its reference to it.
		setListAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onPause() {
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
		updateBackground();
		AnalyticsHelper.trackFragmentScreen(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
