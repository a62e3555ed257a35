/*
 * Shows the crash report terms inside the common dialog frame with Cancel and OK buttons, and
 * reports the choice through TermsCallback. The buttons only set accepted and close the dialog;
 * the callback runs from onDismiss, so the caller gets the result however the dialog is closed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class CrashTermsDialog extends BaseDialog {
	public interface TermsCallback {
		public void onResult(boolean accepted);
	};

	public boolean accepted;
	public TermsCallback termsCallback;

	public static CrashTermsDialog newInstance() {
		CrashTermsDialog d = new CrashTermsDialog();
		// Not cancelable, so back and outside taps do not close it; only the two buttons do.
		d.setCancelable(false);
		return d;
	}

	/**
	 * キャンセル
	 */
	public final void rejectTerms() {
		this.accepted = false;
		closeDialog();
	}

	/**
	 * 同意
	 */
	public final void acceptTerms() {
		this.accepted = true;
		closeDialog();
	}

	/**
	 * 結果コールバック設定
	 * @param termsCallback コールバック
	 */
	public void setTermsCallback(TermsCallback termsCallback) {
		this.termsCallback = termsCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(Globals.getDialogLayout(), container, false);
		LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);
		// Closeボタンを消す
		if (bodyLayout.findViewById(R.id.Button_Close) != null) {
			bodyLayout.findViewById(R.id.Button_Close).setVisibility(View.GONE);
		}

		// 規約画面追加
		View view = inflater.inflate(R.layout.dialog_crash_report_terms, null);
		bodyLayout.addView(view);

		// キャンセル
		view.findViewById(R.id.Button_Cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rejectTerms();
			}
		});
		// オーケー
		view.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				acceptTerms();
			}
		});

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// accepted is true only after OK; any other dismissal reports false because the field
		// defaults to false.
		if (this.termsCallback != null) {
			this.termsCallback.onResult(this.accepted);
		}
		super.onDismiss(dialog);
	}
}
