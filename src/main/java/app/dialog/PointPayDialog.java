/*
 * Asks the user to spend a number of points, shows their current balance fetched through
 * ApiRequests.requestUser, and can show a mm:ss countdown. The OK button stays disabled until the
 * balance arrives; pressing it sets paid and closes, while the close button closes without setting
 * it. onDismiss stops the countdown and reports onPaid or onCancel from that flag. The countdown
 * runs on a java.util.Timer thread that posts tickTask to handler each second, so view updates run
 * on handler's thread. onPause stops the timer and onResume restarts it while seconds remain.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import app.util.ApiRequests;
import app.log.CommonUtils;
import yudo.work.saitosan.R;

public class PointPayDialog extends BaseDialogFragment {
	public interface PayListener {
		void onPaid();
		void onCancel();
	}

	public int requiredPoints;
	public String title;
	public String message;
	public String buttonText;
	public PayListener listener;
	public boolean paid;
	public boolean tryLaterVisible = true;
	public Timer countdownTimer;

	public TextView tryLaterText;
	public TextView havingPointText;
	public TextView remainTimeText;
	public TextView remainLabel;
	/**
	 * Seconds left in the countdown; tickTask decrements it once per tick and clamps negative
	 * values back to zero before showing them.
	 */
	public int     remainSeconds;
	public View    progressBar;
	public Button  okButton;

	private static final String TimerStringFormat = "%02d:%02d";

	public static PointPayDialog newInstance(int requiredPoints, String title, String message){
		return newInstanceWithButton( requiredPoints, title, message, null );
	}

	public static PointPayDialog newInstanceWithButton(int requiredPoints, String title, String message, String buttonText){
		PointPayDialog dialog = new PointPayDialog();
		dialog.initialize(requiredPoints, title, message, buttonText);
		return dialog;
	}

	public void setListener( PayListener listener ){
		this.listener = listener;
	}

	/**
	 * startTimer schedules nothing while handler is null, but remainSeconds is kept, so onResume
	 * can still start the countdown later while it is above zero.
	 */
	public void startCountdown( int seconds ){
		remainSeconds = seconds;
		startTimer();
	}

	public void setTryLater( boolean tryLater ){
		tryLaterVisible = tryLater;
		if (null != tryLaterText) {
			tryLaterText.setVisibility(tryLaterVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void initialize( int requiredPoints, String title, String message, String buttonText ){
		this.requiredPoints = requiredPoints;
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
	}

	public final void startTimer(){
		// The null check on countdownTimer keeps a second call from starting a second timer; the
		// first tick runs after a delay of 0, then every 1000 ms.
		if( null == countdownTimer && null != handler ) {
			countdownTimer = new Timer();
			countdownTimer.scheduleAtFixedRate( new TimerTask() {
				@Override
				public void run() {
					handler.post( tickTask );
				}
			}, 0, 1000);
		}
	}

	public final void stopTimer(){
		if( null != countdownTimer ){
			countdownTimer.cancel();
			// A cancelled Timer cannot schedule again, so the field is nulled to let startTimer
			// build a fresh one; a tick already posted to handler may still run once.
			countdownTimer = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The spinner shows while the balance loads and only onUserLoaded hides it, so after a
		// failure or cancel it stays visible and OK stays disabled.
		progressBar.setVisibility(View.VISIBLE);
		request = ApiRequests.requestUser(app, handler, new ApiRequests.UserCallback() {
			@Override
			public void onCancel() {
				request = null;
			}
			@Override
			public void onFailed() {
				request = null;
			}
			@Override
			public void onUserLoaded(int point, int freePoint) {
				request = null;
				// The callback can arrive after the dialog was removed; isAdded guards getString
				// and the view updates.
				if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					// The displayed balance is the sum of both point kinds, e.g. point 120 and
					// freePoint 30 display as 150 through the point_number format.
					havingPointText.setText(String.format(getString(R.string.point_number), point + freePoint));
					okButton.setEnabled(true);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_karaoke_paying_for_create, container, false);

		((TextView) view.findViewById(R.id.Text_Title)).setText(title);
		((TextView) view.findViewById(R.id.Text_Message)).setText(message);
		((TextView) view.findViewById(R.id.Text_NeedPoint)).setText(String.format(getString(R.string.point_number), requiredPoints));
		tryLaterText = view.findViewById(R.id.Text_TryLater);
		// Applies any setTryLater call that was made before this view existed.
		tryLaterText.setVisibility( tryLaterVisible ? View.VISIBLE : View.GONE );
		havingPointText = view.findViewById(R.id.Text_HavingPoint);
		// Shows 0 until the fetched balance replaces it.
		havingPointText.setText(String.format(getString(R.string.point_number), 0));

		remainLabel = view.findViewById(R.id.TextRemainLabel);
		remainTimeText = view.findViewById(R.id.Text_RemainTime);
		remainLabel.setVisibility(View.GONE);
		remainTimeText.setVisibility(View.GONE);

		progressBar = view.findViewById(R.id.progress_bar);

		// newInstance leaves buttonText null; when CommonUtils.isEmpty holds for it, the use_point
		// label is shown instead.
		if( CommonUtils.isEmpty(buttonText) ) buttonText = getString(R.string.use_point);

		okButton = view.findViewById(R.id.Button_Ok);
		okButton.setText(buttonText);
		okButton.setEnabled(false);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( isAdded() ) {
					paid = true;
					closeDialog();
				}
			}
		});

		view.findViewById(R.id.Button_Close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		stopTimer();

		// paid defaults to false, so the close button and any other dismissal report onCancel.
		if (listener != null) {
			if (paid) listener.onPaid();
			else listener.onCancel();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		if( remainSeconds > 0 )
			startTimer();
	}

	public Runnable tickTask = new Runnable(){
		@Override
		public void run() {
			if( !isAdded() ) return;
			if( remainSeconds < 0 ) remainSeconds = 0;
			// Two-digit minutes and seconds, e.g. 125 seconds gives 02:05. At 0 it shows 00:00,
			// drops to -1, then is clamped again, so 00:00 repeats until the timer stops.
			String remainTime = String.format(TimerStringFormat, remainSeconds/60, remainSeconds%60);
			remainTimeText.setText( remainTime );
			remainTimeText.setVisibility( View.VISIBLE );
			remainLabel.setVisibility( View.VISIBLE );
			remainSeconds--;
		}
	};

}
