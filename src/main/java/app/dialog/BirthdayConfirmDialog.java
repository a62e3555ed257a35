/*
 * Shows a birthday for the user to confirm or redo, inside the shared dialog frame returned by
 * Globals.getDialogLayout(). A caller builds it with newInstance, attaches a ConfirmListener and
 * shows it. The two buttons only record a choice in confirmed and close the dialog. onDismiss then
 * turns that flag into at most one listener call.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class BirthdayConfirmDialog extends BaseDialog {
	public interface ConfirmListener {
		void onConfirm();
		void onRedo();
	}
	
	public Date birthday;
	public ConfirmListener listener;
	/**
	 * Defaults to false, so any dismissal that does not come from the confirm button reports
	 * onRedo.
	 */
	public boolean confirmed = false;
	
	public static BirthdayConfirmDialog newInstance(Fragment targetFragment, Date birthday) {
		BirthdayConfirmDialog dialog = new BirthdayConfirmDialog();
		dialog.birthday = birthday;
		if( targetFragment != null ) dialog.setTargetFragment(targetFragment, 0);
		return dialog;
	}
	
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hideCloseButton();
		// With the close button hidden and cancelling disabled, only the two buttons in the
		// content can end the dialog.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view	 = inflater.inflate(Globals.getDialogLayout(), container, false);
		LinearLayout layout = view.findViewById(R.id.Layout_Body);
		
		View content = inflater.inflate(R.layout.dialog_birthday_confirm, null);
		layout.addView(content);
		
		// The date pattern comes from a string resource, so its layout follows the app's localized
		// resources; birthday must already be set by newInstance, since formatting a null date
		// fails.
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_confirm_birthday));
		((TextView)content.findViewById(R.id.Text_Birthday)).setText(sdf.format(birthday));
		
		content.findViewById(R.id.Button_Redo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = false;
				closeDialog();
			}
		});
		
		content.findViewById(R.id.Button_Confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				closeDialog();
			}
		});
		
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		if( listener != null ){
			if (confirmed) listener.onConfirm();
			else listener.onRedo();
			
			// Clearing the listener keeps a repeated onDismiss from calling back a second time.
			listener = null;
		}
		
		super.onDismiss(dialog);
	}
}
