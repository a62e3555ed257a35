/*
 * Collects a birthday as a four-digit year and a four-character month-day string, validates both
 * on every edit, asks the user to confirm the date, then sends it to the server. Text watchers
 * call updateStartState, which combines validateYear and validateMonthDay into one InputValidity
 * and sets the start button and hint text from it. The start button opens BirthdayConfirmDialog:
 * confirming calls saveBirthday, which posts the date through the "user_set_birthday" API call,
 * and redo clears both fields. The saved flag is reported once to the OnCompleteListener2 when the
 * dialog is dismissed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.AndroidUtils;
import app.net.JsonClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class BirthdayInputDialog extends BaseDialog {

	/**
	 * Ranked by precedence in updateStartState: a Short field beats an Invalid one, and the result
	 * is Success only when both fields pass.
	 */
	public static enum InputValidity {
		Short,
		Invalid,
		Success
	}
	
	/**
	 * Receives true only if the server accepted the birthday before the dialog was dismissed.
	 */
	public static interface OnCompleteListener2 {
		void onComplete(boolean saved);
	}
	
	private Button startButton;
	private EditText yearInput;
	private EditText monthDayInput;
	private TextView errorText;
	private View progressBar;
	/**
	 * Reset at the start of each save attempt and set only in the API success callback; onDismiss
	 * reads it.
	 */
	private boolean saved = false;
	private OnCompleteListener2 completeListener;
	
	
	/**
	 * The listener is stored in a field rather than the arguments bundle, so a fragment the system
	 * recreates with the no-argument constructor has none.
	 */
	public static BirthdayInputDialog newInstance(Fragment parent, OnCompleteListener2 cl) {
		
		BirthdayInputDialog dlg = new BirthdayInputDialog();
		dlg.completeListener = cl;
		if (parent != null)
			dlg.setTargetFragment(parent, 0);
		return dlg;
	}
		
	/**
	 * Rebuilds the date from the two fields, e.g. year "1990" and "0415" give "1990-04-15". The
	 * substrings need four month-day characters, and updateStartState disables the start button
	 * unless validation succeeds. If parsing fails, nothing is shown.
	 */
	private void showBirthdayConfirm() {
		String yearStr = yearInput.getText().toString().trim();
		String monthDayStr = monthDayInput.getText().toString().trim();
		String monthStr = monthDayStr.substring(0, 2);
		String dayStr = monthDayStr.substring(2, 4);
		String birthdayStr = yearStr + "-" + monthStr + "-" + dayStr;
		Date bd = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			bd = sdf.parse(birthdayStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (bd == null) {
			return;
		}
		// The confirm dialog gets no target fragment; its listener sends confirm to saveBirthday
		// and redo to clearInputs.
		BirthdayConfirmDialog dlg = BirthdayConfirmDialog.newInstance(null, bd);
		dlg.setListener(new BirthdayConfirmDialog.ConfirmListener() {
			
			@Override
			public void onConfirm() {
				saveBirthday();
			}
			
			@Override
			public void onRedo() {
				clearInputs();
			}
		});
		
		dlg.show(getFragmentManager());
		
	}
	
	/**
	 * Clearing the fields fires both text watchers, so the start button is disabled again before
	 * focus returns to the year field.
	 */
	private void clearInputs() {
		yearInput.setText("");
		monthDayInput.setText("");
		yearInput.requestFocus();
	}
	
	private void saveBirthday() {
		// Validation runs again because this is reached from the confirm callback rather than
		// directly from the start button.
		if (updateStartState() != InputValidity.Success) {
			return;
		}
		saved = false;
		// The button stays disabled and the progress bar visible until onSuccess dismisses the
		// dialog or onError restores them.
		startButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		apiRequest = application.getApiClient().newApiCall(handler, "user_set_birthday");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			
			@Override
			public void onSuccess(JSONObject result) {
				saved = true;
				apiRequest = null;
				try {
					// A failure while updating the login user is only logged, so the dialog still
					// closes after a successful save.
					application.getLoginUser().isRegisterBirthday = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The response can arrive after the fragment is detached, so views are touched
				// only while it is added.
				if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					dismiss();
				}
			}
			
			@Override
			public void onFailure(JSONObject result) {
				// Server-side failures take the same path as network errors: the button is
				// re-enabled and the common network error message is shown.
				onError();
			}
			
			@Override
			public void onCancel() {
				
			}
			
			@Override
			public void onError() {
				apiRequest = null;
				if (!isAdded()) return;
				startButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				showOkMessage(getString(R.string.network_error_common_message));
			}
		});
		
		String yearStr = yearInput.getText().toString().trim();
		String monthDayStr = monthDayInput.getText().toString().trim();
		String monthStr = monthDayStr.substring(0, 2);
		String dayStr = monthDayStr.substring(2, 4);
		String birthdayStr = yearStr + "-" + monthStr + "-" + dayStr;
		// Parsing and formatting again with Locale.US writes the date as yyyy-MM-dd in ASCII
		// digits. If parsing fails, the joined string is sent unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			birthdayStr = sdf.format(sdf.parse(birthdayStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The server receives the date that was shown for confirmation as "yyyy-MM-dd" text, not
		// the parsed Date.
		apiRequest.putString("birthday", birthdayStr);
		apiRequest.execute(false);
		
	}
	
	private InputValidity updateStartState() {
		
		InputValidity yearCheck = validateYear();
		InputValidity monthdayCheck = validateMonthDay();
		
		InputValidity validity = InputValidity.Success;

		// Example: year "19" (Short) with month-day "1399" (Invalid) gives Short, so the hint
		// keeps the text_blue_dark color instead of text_meat_red.
		if (yearCheck == InputValidity.Short || monthdayCheck == InputValidity.Short) {
			validity = InputValidity.Short;
		} else if (yearCheck == InputValidity.Invalid || monthdayCheck == InputValidity.Invalid) {
			validity = InputValidity.Invalid;
		}

		Resources rsrc = getResources();
		
		// Short and Invalid show the same hint and differ only in color; only Success enables the
		// button and swaps in the confirm text.
		switch (validity) {
		case Short:
			startButton.setEnabled(false);
			errorText.setTextColor(rsrc.getColor(R.color.text_blue_dark));
			errorText.setText(R.string.birthday_enter_birthday_hint);
			break;
		case Invalid:
			startButton.setEnabled(false);
			errorText.setTextColor(rsrc.getColor(R.color.text_meat_red));
			errorText.setText(R.string.birthday_enter_birthday_hint);
			break;
		case Success:
			startButton.setEnabled(true);
			errorText.setTextColor(rsrc.getColor(R.color.text_blue_dark));
			errorText.setText(R.string.birthday_enter_birthday_confirm);
			break;
		}
		
		return validity;
	}
	
	/**
	 * Length is checked first, so partial input counts as Short rather than Invalid; then digits,
	 * then month 1 to 12 and day 1 to 31. For example, "1301" fails on the month and "0432" fails
	 * on the day.
	 */
	private InputValidity validateMonthDay() {
		
		String monthDayStr = monthDayInput.getText().toString().trim();
		if (monthDayInput.length() != 4)
			return InputValidity.Short;
		
		if (!TextUtils.isDigitsOnly(monthDayStr)) {
			return InputValidity.Invalid;
		}
		
		// check month digits
		String monthStr = monthDayStr.substring(0, 2);
		int month = Integer.parseInt(monthStr);
		if (month <= 0 || month > 12)
			return InputValidity.Invalid;
		// check day digits
		String dayStr = monthDayStr.substring(2, 4);
		int day = Integer.parseInt(dayStr);
		if (day <= 0 || day > 31)
			return InputValidity.Invalid;
		
		
		return InputValidity.Success;
	}
	
	/**
	 * Accepts 1950 through the current calendar year: "199" is Short, while "1949" or a future
	 * year is Invalid.
	 */
	private InputValidity validateYear() {
		
		String yearStr = yearInput.getText().toString().trim();
		if (yearStr.length() != 4)
			return InputValidity.Short;
		if (!TextUtils.isDigitsOnly(yearStr))
			return InputValidity.Invalid;
		int year = Integer.parseInt(yearStr);
		if (year < 1950)
			return InputValidity.Invalid;
		
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		if (year > currentYear)
			return InputValidity.Invalid;
		
		return InputValidity.Success;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without the close button and with cancelling turned off, this class dismisses the dialog
		// only after a successful save.
		hideCloseButton();
		setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The shared dialog frame is inflated first, and the birthday form is added into its body
		// layout.
		View mainView = inflater.inflate(Globals.getDialogLayout(), container, false);
		
		LinearLayout bodyLayout = mainView.findViewById(R.id.Layout_Body);
		
		View layout = inflater.inflate(R.layout.dialog_birthday_enter, null);
		bodyLayout.addView(layout);
		
		errorText = (TextView)layout.findViewById(R.id.Text_Error);
		
		progressBar = layout.findViewById(R.id.Progress_Bar);
		progressBar.setVisibility(View.GONE);
		
		yearInput = (EditText)layout.findViewById(R.id.EditText_Year);
		
		monthDayInput = (EditText)layout.findViewById(R.id.EditText_MonthDay);
		yearInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Once the year is complete and valid, focus moves on to the month-day field
				// automatically.
				if (validateYear() == InputValidity.Success) {
					monthDayInput.requestFocus();
				}
				updateStartState();
			}
		});
		
		yearInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					monthDayInput.requestFocus();
				}
				// Returning false leaves the keyboard's default handling of the action in place.
				return false;
			}
		});
		
	    monthDayInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				updateStartState();
			}
		});
	    
	    monthDayInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					updateStartState();
				}
				return false;
			}
		});

		AndroidUtils.disableSelectionMenus(yearInput);
		AndroidUtils.disableSelectionMenus(monthDayInput);
		
		startButton = (Button)layout.findViewById(R.id.Button_Start);
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBirthdayConfirm();
			}
		});
		
		return mainView;
	}

	/**
	 * The listener is cleared after its single call, so a repeated dismiss does not report twice.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if (completeListener != null) {
			completeListener.onComplete(this.saved);
			completeListener = null;
		}
		
		super.onDismiss(dialog);
	}
	
}
