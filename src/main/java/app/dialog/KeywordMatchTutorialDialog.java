/*
 * Shows a one-time keyword-match tutorial as a borderless dialog and records, when its confirm
 * button is pressed, that the tutorial has been seen. The flag goes into the shared preferences
 * held by the base class, and the dialog then closes itself.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;

public class KeywordMatchTutorialDialog extends BaseDialog
{
	/**
	 * The target fragment is optional; with null the dialog is simply created without one, and
	 * request code 0 is used otherwise.
	 */
	public static KeywordMatchTutorialDialog newInstance(Fragment targetFragment)
	{
		KeywordMatchTutorialDialog dialog = new KeywordMatchTutorialDialog();
		if(targetFragment != null)
		{
			dialog.setTargetFragment(targetFragment, 0);
		}
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// レイアウト
		View dialogView = inflater.inflate(R.layout.dialog_keyword_match_tutorial, null);

		// イベント
		dialogView.findViewById(R.id.Button_Confirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				markTutorialShown();
			}
		});

		// チュートリアルダイアログを生成
		Dialog dialog = new Dialog(getActivity());
		Window window = dialog.getWindow();
		// Window features must be requested before setContentView below, so these two steps cannot
		// be swapped.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the inflated layout's own shape and margins show
		// instead of the default dialog frame.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		return dialog;
	}

	public final void markTutorialShown()
	{
		// apply() writes in the background, so the flag may not be on disk yet when the dialog
		// closes, though reads from the same preferences see it at once.
		preferences.edit().putBoolean("KEY_KEYWORD_MATCH_TUTORIAL", true).apply();
		closeDialog();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
}
