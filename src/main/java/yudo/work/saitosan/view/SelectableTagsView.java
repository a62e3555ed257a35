/*
 * Lays out a flow of toggle buttons, one per tag string, with the selection tracked in
 * selectedTags and capped by maxSelectable. setTags replaces the tag list, and refreshButtons then
 * reuses, adds or removes buttons so that each tag has one button in order, with its state read
 * from selectedTags. A click goes through onClick to toggleTag, which flips that button, updates
 * selectedTags and tells the TagListener.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.appcompat.widget.AppCompatButton;

import app.log.AndroidUtils;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class SelectableTagsView extends FlowLayout implements OnClickListener {
	public ArrayList<String> tags;
	public ArrayList<String> selectedTags;
	public ArrayList<TagButton> tagButtons;
	/**
	 * -1 means no limit; 0 makes toggleTag do nothing.
	 */
	public int maxSelectable = -1;

	public interface TagListener {
		public void onTagToggled(String tag, boolean selected);
	}

	public TagListener listener;

	public SelectableTagsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initSelected(context);
	}

	public SelectableTagsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initSelected(context);
	}

	public final void initSelected(Context context) {
		selectedTags = new ArrayList<String>();
	}

	public boolean isTagSelected(String tag) {
		return selectedTags.contains(tag);
	}

	public final void toggleTag(String tag) {
		// Before any setTags call there are no buttons, so nothing can be toggled.
		if (tagButtons == null || maxSelectable == 0) {
			return;
		}
		
		for (TagButton button : tagButtons) {
			String text = button.getText().toString();
			// Tags are matched by button text, so only the first button with equal text is
			// toggled.
			if (text.equals(tag)) {
				boolean selected = !button.isSelected();
				button.setSelected(selected);
				if (selected) {
					// When the limit is reached, the last selected tag is replaced
					if (maxSelectable >= 0 && selectedTags.size() >= maxSelectable) {
						selectedTags.set(selectedTags.size() - 1, tag);
						// Rebuilding from selectedTags clears the highlight of the replaced tag,
						// e.g. with a limit of 2 and A,B selected, choosing C leaves A,C.
						refreshButtons();
					} else {
						selectedTags.add(tag);					
					}
				} else {
					selectedTags.remove(tag);
				}
				
				if (listener != null) {
					listener.onTagToggled(text, selected);
				}
				
				return;
			}
		}
	}

	/**
	 * Buttons are reused by position, so a button's text may change between calls; selection comes
	 * from selectedTags, not from the button's earlier state.
	 */
	public void refreshButtons() {
		if (tagButtons == null) {
			tagButtons = new ArrayList<SelectableTagsView.TagButton>();
		}

		if (tags == null) {
			tags = new ArrayList<String>();
		}

		final Context context = getContext();
		int cnt = 0;
		for (String tag : tags) {
			TagButton button = null;
			if (cnt < tagButtons.size()) {
				button = tagButtons.get(cnt);
			} else {
				button = new TagButton(context);
				tagButtons.add(button);

				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int margin = (int) AndroidUtils.scaleByDensityDpi(2, context);
				lp.setMargins(margin, margin, margin, margin);

				addView(button, lp);
			}

			button.setText(tag);
			button.setSelected(isTagSelected(tag));
			button.setOnClickListener(this);

			++cnt;
		}

		// Drops surplus buttons from the end, e.g. 5 buttons and 3 tags removes indexes 4 and then
		// 3.
		for (cnt = tagButtons.size() - 1;cnt >= tags.size();--cnt) {
			TagButton button = tagButtons.remove(cnt);
			removeView(button);
		}
	}

	public void setMaxSelectableTag(int max) {
		maxSelectable = max;
	}
	
	/**
	 * Returns the live list that toggleTag changes, not a copy.
	 */
	public ArrayList<String> getSelectedTags() {
		return selectedTags;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof TagButton) {
			toggleTag(((TagButton) v).getText().toString());
		}
	}

	public void setTags(ArrayList<String> tgs) {
		tags = tgs;
		refreshButtons();
	}

	public void setListener(TagListener listener) {
		this.listener = listener;
	}

	public class TagButton extends AppCompatButton {
		public TagButton(Context context) {
			super(context);

			applyStyle();
		}

		public final void applyStyle() {
			final float scale = getResources().getDisplayMetrics().density;

			setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			setTextColor(getResources().getColor(R.color.text_blue_dark));
			setBackgroundResource(R.drawable.button_live_genre);

			// Padding in dp scaled by density, e.g. 9 dp at density 2.0 is 18 px; the bottom gets
			// 8 dp against 6 dp on top.
			int paddingH = Math.round(9 * scale);
			int paddingV = Math.round(6 * scale);
			int paddingVB = Math.round(8 * scale);
			setPadding(paddingH, paddingV, paddingH, paddingVB);
		}
	}
}
