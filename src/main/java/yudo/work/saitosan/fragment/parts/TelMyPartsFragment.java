/*
 * Shows the phone number held by the app's TelSession and a button that opens TelSettingDialog.
 * The fragment listens to TelSession from onResume until onPause, and fills the number on resume
 * and again on each onTel callback; ticks are ignored.
 */
package yudo.work.saitosan.fragment.parts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.TelSettingDialog;
import app.fragment.live.UserActionFragment;
import app.state.TelSession;

import yudo.work.saitosan.R;

/**
 * マイパーツ - 電話フラグメント
 *
 */
public class TelMyPartsFragment extends UserActionFragment implements TelSession.TelListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tel_myparts, container, false);
    	v.findViewById(R.id.Button_TelSetting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog class's toString is used as the fragment tag.
				TelSettingDialog.newInstance().showDialog(getFragmentManager(), TelSettingDialog.class.toString());
			}
		});
    	return v;
	}
		
	@Override
	public void onPause() {
		// Unregistered before super.onPause so no number updates arrive while paused.
		app.getTelSession().removeCallback(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers first and then fills the text, so the number is current as soon as the view
		// shows.
		app.getTelSession().addCallback(this);
		((TextView)getView().findViewById(R.id.Text_Tel)).setText(app.getTelSession().getTel());
	}
	
	@Override
	public void onTick(int count) {
    }

    @Override
    public void onTel(String tel) {
		// The text update is posted through handler and reads getTel() again rather than using the
		// tel argument.
		handler.post(new Runnable() {
			public void run() {
				((TextView)getView().findViewById(R.id.Text_Tel)).setText(app.getTelSession().getTel());
			}
		});
	}
}
