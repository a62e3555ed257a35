/*
 * Builds a wrapping set of tag buttons from a list of strings and tracks which tags are selected,
 * up to tagSelectLimit. populateTags rebuilds the buttons and resets the selection. A button click
 * goes through toggleTag, which adds or removes the tag and then reports the new count to the
 * listener. Each button's selected state is worked out from selectedTags by matching the button
 * text, so updateButtonStates has to run after every change to that list.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GenreFlowLayout extends FlowLayout {

	public interface TagCountListener {
		void onTagCountChanged(int tagCount);
	}
	
	public ArrayList<Button> buttons;
	public ArrayList<String> selectedTags;
	/**
	 * addTag ignores new tags once the list holds this many. Lowering the limit does not trim tags
	 * that are already selected.
	 */
	public int tagSelectLimit = 6;

	public TagCountListener listener;


	public GenreFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GenreFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * buttons and selectedTags stay null until this has run once, so toggleTag, addTag and
	 * updateButtonStates depend on it being called first.
	 */
	public final void populateTags(ArrayList<String> tags) {
		removeAllViews();

		this.buttons = new ArrayList<Button>();
		this.selectedTags = new ArrayList<String>();

		if ((tags != null) && (tags.size() > 0)) {

			float density = getResources().getDisplayMetrics().density;
			// Margins are 3dp converted to pixels; at density 2.0 this rounds to 6px.
			int horizontalSpace = Math.round(3 * density);
			int verticalSpace = Math.round(3 * density);
			
			for (String tag : tags) {
				LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, horizontalSpace, verticalSpace);
				Button button = new LiveTagButton(getContext());
				button.setText(tag);
				button.setLayoutParams(params);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A tag is identified by its button text, so duplicate tags in the input
						// are selected and deselected together.
						toggleTag(((Button)v).getText().toString());						
					}
				});

				addView(button);

				this.buttons.add(button);
			}
		}
	}
	
	public final void toggleTag(String tag) {
		if (this.selectedTags.contains(tag)) {
			removeTag(tag);
		} else {
			addTag(tag);
		}
		
		// The listener fires even when addTag refused the tag at the limit, in which case it
		// receives the unchanged count.
		if (listener != null)
			listener.onTagCountChanged(this.selectedTags.size());
	}
	
	public final void addTag(String tag) {
		if (selectedTags.size() >= tagSelectLimit)
			return;
		
		selectedTags.add(tag);
		updateButtonStates();
	}
	
	public final void removeTag(String tag) {
		selectedTags.remove(tag);
		updateButtonStates();
	}

	public final void updateButtonStates() {
		for (Button button : buttons) {
			String text = button.getText().toString();
			if (selectedTags.contains(text)) {
				button.setSelected(true);
			} else {
				button.setSelected(false);
			}
		}
	}

	public ArrayList<String> getSelectedTags() {
		return selectedTags;
	}

	public void setTagSelectLimit(int num) {
		this.tagSelectLimit = num;
	}
	
	public void setTags(ArrayList<String> tags) {
		if (tags == null)
			tags = new ArrayList<String>();

		populateTags(tags);
	}

	/**
	 * Stores the caller's list itself as the selection and does not check it against
	 * tagSelectLimit; getSelectedTags hands out the same live list.
	 */
	public void setSelectedTags(ArrayList<String> selectedTags) {
		if (selectedTags == null) 
			selectedTags = new ArrayList<String>();

		this.selectedTags = selectedTags;
		updateButtonStates();
	}
	
	public void setListener(TagCountListener listener) {
		this.listener = listener;
	}

}
