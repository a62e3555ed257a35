/*
 * Builds a titled setting row with a hint and up to three buttons, where the chosen button is
 * shown disabled. setButtons labels and shows one button per label id and routes clicks, by index,
 * to the ButtonListener while enabled is true. selectButton records the choice, and setEnableGroup
 * greys the row and every button except the selected one.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import yudo.work.saitosan.R;

public class SettingItemView extends FrameLayout {
	public TextView titleText;
	public TextView hintText;
	/**
	 * Fixed at three entries, filled from the layout in initViews.
	 */
	public Button[] buttons;
	public ButtonListener listener;
	public int selectedButton;
	public boolean enabled = true;
	public View layoutRoot;
	
	public interface ButtonListener {
		public void onButtonClick(int which);
	}
	
	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public final void initViews() {
		removeAllViews();
		View v = LayoutInflater.from(getContext()).inflate(R.layout.view_setting_item, this);
		layoutRoot = v.findViewById(R.id.Layout_Root);
		titleText = (TextView) v.findViewById(R.id.Text_Title);
		hintText = (TextView) v.findViewById(R.id.Text_Hint);
		
		buttons = new Button[3];
		buttons[0] = (Button) v.findViewById(R.id.Button_Setting_1);
		buttons[1] = (Button) v.findViewById(R.id.Button_Setting_2);
		buttons[2] = (Button) v.findViewById(R.id.Button_Setting_3);
	}
	
	public SettingItemView setTitle(String title) {
		titleText.setText(title);
		return this;
	}
	
	public SettingItemView setHint(int resId) {
		hintText.setText(resId);
		return this;
	}
	
	public SettingItemView setButtons(int[] labelIds, ButtonListener listener) {
		this.listener = listener;
		for (int cnt = 0;cnt < buttons.length;++cnt) {
			// Label ids past the third are ignored; fewer than three hide the unused buttons.
			if (cnt < labelIds.length) {
				buttons[cnt].setText(labelIds[cnt]);
				buttons[cnt].setVisibility(View.VISIBLE);
				// A final copy of the loop index, so each click handler reports its own button.
				final int index = cnt;
				buttons[cnt].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clicks while the group is disabled are dropped here; setEnableGroup
						// changes only backgrounds, so the buttons can still be clicked.
						if (enabled) {
							if (SettingItemView.this.listener != null) {
								SettingItemView.this.listener.onButtonClick(index);
							}
						}						
					}
				});
			} else {
				buttons[cnt].setVisibility(View.GONE);
			}
		}
		
		return this;
	}
	
	/**
	 * Disables only the chosen button so it can't be clicked again; an index outside 0 to 2 leaves
	 * all three enabled.
	 */
	public SettingItemView selectButton(int which) {
		selectedButton = which;
		for (int cnt = 0;cnt < buttons.length;++cnt) {
			buttons[cnt].setEnabled(cnt != which);
		}
		
		return this;
	}
	
	public int getSelectedButton() {
		return selectedButton;
	}
	
	public void setEnableGroup(boolean enabled) {
		this.enabled = enabled;
		
		if (enabled) {
			layoutRoot.setBackgroundResource(R.drawable.login_back);
		} else {
			layoutRoot.setBackgroundResource(R.drawable.login_back_grat);
		}
		for (int cnt = 0;cnt < buttons.length;++cnt) {
			Button button = buttons[cnt];
			// The selected button keeps the normal background even when the group is disabled.
			if (enabled || cnt == selectedButton) {
				button.setBackgroundResource(R.drawable.button_grshort);
			} else {
				button.setBackgroundResource(R.drawable.button_grshort_disable);
			}
		}
	}
}
