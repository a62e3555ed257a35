/*
 * Shows a non-cancelable end-of-call summary with the call duration, a list of chips and up to
 * three buttons. newInstance packs the duration and each chip, converted to ItemBase, into the
 * argument Bundle under indexed keys. onCreateView binds the views, and onActivityCreated reads
 * the Bundle back into BitmapItems for ChipResultAdapter. Button texts and profile visibility may
 * be set before the views exist, because the setters keep the values in fields and onCreateView
 * applies them again. A Left or Right choice is recorded in result and passed to the listener only
 * after the dialog is dismissed.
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
import android.widget.ListView;
import android.widget.TextView;

import app.model2.BitmapItem;
import app.model2.ItemBase;

import java.util.ArrayList;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.legacy.ChipResultAdapter;

public class CallChipResultDialog extends BaseDialog {
	public enum ChipResultChoice {
		SendMessage,
		Left,
		Right
	}

	/**
	 * ダイアログのボタン操作を受け取るリスナ
	 */
	public interface ChipResultListener {
		public void onLeftClick();
		public void onProfileClick();
		public void onRightClick();
	}
	/**
	 * Prefix for the argument keys. Chip entries get their index appended, so the count entry is
	 * the only way to know how many to read back.
	 */
	private static final String KEY = "KEY_";
	private static final String KEY_CHIP_COUNT = KEY + "CHIP_COUNT";
	private static final String KEY_CALL_TIME = KEY + "CALL_TIME";
	private static final String KEY_CHIP_DATA = KEY + "CHIP_DATA";
	public TextView noChipsText;
	public TextView callTimeText;
	public ListView chipList;
	public Button profileButton;
	public Button leftButton;
	public Button rightButton;
	public String rightText;
	public String leftText;
	public ChipResultListener listener;
	/**
	 * Set by the Left or Right button just before closing. It stays null otherwise, and onDismiss
	 * then calls nothing.
	 */
	public ChipResultChoice result;
	public boolean profileVisible;
	/**
	 * Writer and reader both build keys here so they match; for example, index 2 gives
	 * "KEY_CHIP_DATA2".
	 */
	public static String chipKey(int i) {
		return KEY_CHIP_DATA + i;
	}
	public static CallChipResultDialog newInstance(ArrayList<BitmapItem> chips, int callTime) {
		CallChipResultDialog dialog = new CallChipResultDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_CALL_TIME, callTime);
		// With null chips no count is written, so getInt later returns 0 and the list stays empty.
		if (chips != null) {
			int count = chips.size();
			for (int i = 0; i < count; i++) {
				// Each BitmapItem is wrapped in an ItemBase so it can be stored as a Serializable;
				// onActivityCreated converts it back.
				ItemBase chip = new ItemBase(chips.get(i));
				bundle.putSerializable(chipKey(i), chip);
			}
			bundle.putInt(KEY_CHIP_COUNT, count);
		}
		dialog.setArguments(bundle);
		return dialog;
	}
	/**
	 * Passes null for the left text, which hides the left button and drops any left text set
	 * earlier.
	 */
	public void setRightText(String text) {
		setButtonTexts(null, text);
	}
	public void setButtonTexts(String left, String right) {
		leftText = left;
		rightText = right;
		// The views are null before onCreateView; the fields keep the values until onCreateView
		// applies them.
		if (leftButton != null) {
			if (leftText == null) {
				leftButton.setVisibility(View.GONE);
			} else {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(leftText);
			}
		}
		// The right button is shown whenever texts are applied, even when the right text is null.
		if (rightButton != null) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(rightText);
		}
	}
	public void setProfileVisible(boolean visible) {
		profileVisible = visible;
		int visibility = profileVisible ? View.VISIBLE : View.GONE;
		if (profileButton != null) {
			profileButton.setVisibility(visibility);
		}
	}
	public void setListener(ChipResultListener listener) {
		this.listener = listener;
	}
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Back presses and outside touches do not close the dialog, so only the Left or Right
		// button ends it.
		setCancelable(false);

		ChipResultAdapter adapter = new ChipResultAdapter(getActivity());
		chipList.setAdapter(adapter);

		Bundle bundle = getArguments();
		// Without arguments the list stays empty and the call time keeps the text from the layout.
		if (bundle == null) {
			return;
		}

		// 通話時間を復旧
		int time = bundle.getInt(KEY_CALL_TIME);
		callTimeText.setText(Globals.formatDuration(time));

		// チップを復旧
		ArrayList<BitmapItem> chips = new ArrayList<>();
		int chipCount = bundle.getInt(KEY_CHIP_COUNT);
		for (int i = 0; i < chipCount; i++) {
			ItemBase chip = (ItemBase)bundle.getSerializable(chipKey(i));
			// Missing indexes are skipped so that no null reaches the adapter.
			if (chip != null) {
				chips.add(new BitmapItem(chip));
			}
		}
		adapter.setChips(chips);
		adapter.removeEmptyChips();
		// The label is decided after removeEmptyChips, so it reflects the filtered count.
		noChipsText.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup parent,
			Bundle savedState) {

		View dialog = inflater.inflate(R.layout.frame_common_dialog, parent, false);
		LinearLayout body = dialog.findViewById(R.id.Layout_Body);
		// The frame's own close button is hidden because the dialog closes through its choice
		// buttons.
		View v = dialog.findViewById(R.id.Button_Close);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		// Inflating with body as the root attaches the content and returns body, so the lookups
		// below search inside it.
		View contents = inflater.inflate(R.layout.dialog_call_chip_result, body);

		noChipsText = (TextView)contents.findViewById(R.id.Text_NoChips);
		callTimeText = (TextView)contents.findViewById(R.id.Text_Call_Time);
		chipList = (ListView)contents.findViewById(R.id.ListView_Chips);
		chipList.setScrollingCacheEnabled(false);

		profileButton = (Button)contents.findViewById(R.id.Button_Profile);
		profileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The profile tap is reported at once, without closing the dialog or setting
				// result.
				listener.onProfileClick();
			}
		});

		leftButton = (Button)contents.findViewById(R.id.Button_Left);
		// Hidden by default; setButtonTexts below shows it only when leftText is non-null.
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				result = ChipResultChoice.Left;
				closeDialog();
			}
		});

		rightButton = (Button)contents.findViewById(R.id.Button_Right);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				result = ChipResultChoice.Right;
				closeDialog();
			}
		});

		// Applies the values that the setters may have stored before the views existed.
		setProfileVisible(profileVisible);
		setButtonTexts(leftText, rightText);

		return dialog;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The choice is reported only after dismissal. If no button set result, no callback runs.
		if (listener == null) {
			return;
		}

		if (result == ChipResultChoice.Right) {
			listener.onRightClick();
		} else if (result == ChipResultChoice.Left) {
			listener.onLeftClick();
		}
	}
}
