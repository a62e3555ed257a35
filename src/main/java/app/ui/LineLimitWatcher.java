/*
 * Watches an EditText and undoes any edit that makes it wrap to more than 13 lines. It does this
 * by restoring the last accepted text and the caret position saved before the edit.
 * beforeTextChanged records the caret, and afterTextChanged either rolls back or accepts the new
 * text.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class LineLimitWatcher implements TextWatcher {
	public EditText editText;
	public int selectionStart;
	public String lastText;

	public LineLimitWatcher(EditText view)
	{
		editText = view;
		selectionStart = 0;
		lastText = "";
	}

	@Override
	public void afterTextChanged(Editable s) {

		// 一度リスナーをremoveしておく(無限ループ防止)
		editText.removeTextChangedListener(this);

		// EditTextの行数が13行を超えたら、編集前の状態へ戻す
		if (editText.getLineCount() > 13) {
			// setText fires the watcher again, which is why it was detached just above.
			editText.setText(lastText);
			// Puts the caret back where it was before the rejected edit, which is a valid position
			// in the restored text.
			editText.setSelection(selectionStart);
		} else {
			// Only accepted text becomes the rollback point. A rejected edit leaves lastText
			// unchanged.
			lastText = editText.getText().toString();
		}

		// 再びリスナーをセットしなおす
		editText.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		// Recorded before every edit so that afterTextChanged can restore it.
		selectionStart = editText.getSelectionStart();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
