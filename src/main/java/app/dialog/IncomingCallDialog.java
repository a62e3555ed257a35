/*
 * Shows a non-cancelable incoming-call prompt that rings and vibrates until the prompt is
 * answered, rejected or destroyed. onCreate starts loading the ringtone into the application's
 * shared SoundPool, plays it from the load-complete callback, and starts a repeating vibration.
 * stopAlerts ends both and is called from dismiss and from onDestroy. The caller shown is the
 * name, or else the number, or else a no-name string, all taken from the arguments. The Yes and No
 * buttons set answered before closing, and dismiss reports that choice to the listener.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.CommonUtils;
import app.log2.Logger;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class IncomingCallDialog extends BaseDialog {
	public static interface CallActionListener {
		public void onAccept();
		public void onReject();
	}
	public CallActionListener	listener;
	public boolean				answered;
	/**
	 * Sample id returned by SoundPool.load. A value of 0 means nothing is loaded or the sample was
	 * already released.
	 */
	public int					soundId;
	/**
	 * Stream id returned when the sample starts playing, kept so the sound can be stopped.
	 */
	public int					streamId;
	public Vibrator			vibrator;
	public static IncomingCallDialog newInstance(String userName, String tel) {
		IncomingCallDialog dialog = new IncomingCallDialog();
		Bundle bundle = new Bundle();
		if (tel != null) {
			bundle.putString("tel", tel);
		}
		if (userName != null) {
			bundle.putString("userName", userName);
		}
		dialog.setArguments(bundle);
		return dialog;
	}
	public void setListener(CallActionListener listener) {
		this.listener = listener;
	}
	/**
	 * Guarded by soundId and the vibrator reference, and clears both, so a second call from
	 * onDestroy after dismiss does nothing.
	 */
	public final void stopAlerts() {
		if (soundId != 0) {
			application.getSoundPool().stop(streamId);
			application.getSoundPool().unload(soundId);
			soundId = 0;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
	@Override
	public void dismiss() {
		stopAlerts();
		// The outcome is reported after the alerts stop and before the base dismissal runs.
		if (answered == true) {
			listener.onAccept();
		} else {
			listener.onReject();
		}
		super.dismiss();
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		application.getSoundPool().setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Comparing sampleId ignores loads of other samples in the shared pool. A soundId
				// of 0 means the alerts were stopped before loading finished, so nothing is
				// played.
				if (soundId != 0 && sampleId == soundId) {
					streamId = application.playSound(soundId);
					// The listener is removed after the first match so later loads in the shared
					// pool no longer reach this dialog.
					soundPool.setOnLoadCompleteListener(null);
				}
			}
		});
		soundId = application.getSoundPool().load(getActivity(), R.raw.call_incoming, 1);

		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// The vibrator waits 1000 ms, vibrates 1000 ms, and repeats from index 0 until cancel
			// is called.
			vibrator.vibrate(new long[]{1000, 1000}, 0);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View dialog = inflater.inflate(Globals.getDialogLayout(), parent, false);
		LinearLayout body = dialog.findViewById(R.id.Layout_Body);
		View dlg_call_receive = inflater.inflate(R.layout.dialog_call_receive, body);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			String tel = bundle.getString("tel");
			String userName = bundle.getString("userName");

			Logger.debug(tag, "name: " + userName + " tel: " + tel);
			TextView nameView = dlg_call_receive.findViewById(R.id.Text_Tel);
			// The name wins when present; the number is the fallback, then the no-name string.
			if (CommonUtils.isNotEmpty(userName)) {
				nameView.setText(userName);
			} else if (CommonUtils.isNotEmpty(tel)) {
				nameView.setText(tel);
			} else {
				nameView.setText(getString(R.string.name_noname));
			}
		}

		dlg_call_receive.findViewById(R.id.Button_Yes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IncomingCallDialog.this.answered = true;
				closeDialog();
			}
		});
		dlg_call_receive.findViewById(R.id.Button_No).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IncomingCallDialog.this.answered = false;
				closeDialog();
			}
		});
		return dialog;
	}
	@Override
	public void onDestroy() {
		stopAlerts();
		super.onDestroy();
	}
}
