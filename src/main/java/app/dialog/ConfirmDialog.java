/*
 * Shows a non-cancelable yes/no confirmation inside the shared dialog frame, and either button
 * label can be replaced. newInstance stores the listener and the texts in fields and sets a target
 * fragment when a parent is given. onCreateView builds the buttons and resets confirmed. Each
 * button records its choice in confirmed and closes the dialog, and onDismiss then calls onConfirm
 * or onReject before the base dismissal runs.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class ConfirmDialog extends BaseDialog {
	/**
	 * Dialogが消えた意味の通知を受け取るインタフェイス
	 */
	public static interface ConfirmListener {
		/**
		 * [はい]が選択された
		 */
		public void onConfirm();
		/**
		 * [いいえ]が選択された
		 */
		public void onReject();
	}
	public ConfirmListener confirmListener;
	public boolean confirmed;
	public String cancelText;
	public String confirmText;
	public static ConfirmDialog newInstance(Fragment parent,
			String cancelText, String confirmText,
			ConfirmListener listener) {

		ConfirmDialog dialog = new ConfirmDialog();
		if (parent != null) {
			dialog.setTargetFragment(parent, 0);
		}
		dialog.confirmListener = listener;
		dialog.cancelText = cancelText;
		dialog.confirmText = confirmText;
		return dialog;
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup parent,
			Bundle savedState) {

		View dialog = inflater.inflate(Globals.getDialogLayout(), parent, false);
		LinearLayout body = dialog.findViewById(R.id.Layout_Body);

		// Closeボタンが含まれている場合は消去
		if (body.findViewById(R.id.Button_Close) != null) {
			body.findViewById(R.id.Button_Close).setVisibility(View.GONE);
		}

		View confirm = inflater.inflate(R.layout.dialog_last_confirm, null);
		body.addView(confirm);

		// Reset on every view creation, so a rebuilt dialog counts as a rejection until confirm is
		// pressed.
		confirmed = false;
		setCancelable(false);

		Button cancelButton = confirm.findViewById(R.id.Button_Cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmed = false;
				closeDialog();
			}
		});
		// A null text keeps the label from the layout; the same applies to the confirm text.
		if (cancelText != null) {
			cancelButton.setText(cancelText);
		}
		Button confirmButton = confirm.findViewById(R.id.Button_Confirm);
		confirm.findViewById(R.id.Button_Confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmed = true;
				closeDialog();
			}
		});
		if (confirmText != null) {
			confirmButton.setText(confirmText);
		}
		return dialog;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal without a confirm tap is reported as onReject, whatever closed the dialog.
		if (confirmListener != null) {
			if (confirmed == true) {
				confirmListener.onConfirm();
			} else {
				confirmListener.onReject();
			}
		}
		super.onDismiss(dialog);
	}
}
