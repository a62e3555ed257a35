/*
 * Carousel-style picker that shows one option's text between back and next buttons. The buttons
 * step the selection cyclically through options, skip skipIndex, update the text and notify the
 * listener. The selection starts at -1, with no text set, until setSelection or a first step.
 * setSelection ignores out-of-range values and keeps the previous selection and text.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class KaraokeSelectorView extends FrameLayout {

	public interface SelectionListener {
		void onSelectionChanged(int index);
	}
	
	public TextView nameText;
	public View backButton;
	public View nextButton;
	
	public ArrayList<String> options;
	/**
	 * -1 means nothing is selected, so a first moveNext lands on 0. skipIndex -1 matches no
	 * option.
	 */
	public int selection = -1;
	public int skipIndex = -1;

	public SelectionListener listener;

	
	public KaraokeSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);

	}

	public KaraokeSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

	}
	
	public final void initView(Context context) {

		this.options = new ArrayList<String>();

		removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_karaoke_selector, this);
		nameText = (TextView) view.findViewById(R.id.Text_Name);
		
		backButton = view.findViewById(R.id.Button_Back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				movePrevious();
			}
		});

		nextButton = view.findViewById(R.id.Button_Next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				moveNext();
			}
		});
	}
	
    public void addOption(String text) {
    	options.add(text);
    }
    
    public int getSelection() {
    	return selection;
    }
    
    /**
     * Example with 3 options and skipIndex 1: from 0 the step gives 1, which is skipped to 2. From
     * 2 the step gives 3, which wraps to 0. With skipIndex 0, a wrap from 2 goes to 0 and then on
     * to 1.
     */
    public final void moveNext() {
		this.selection++;
		if (this.selection == skipIndex)
			this.selection++;
		
		if (this.selection >= this.options.size()) {
			this.selection = 0;
			if (this.selection == skipIndex) {
				this.selection++;
			}
		}
		
		setSelection(selection);
		// The listener is called with the computed value even when setSelection rejected it, for
		// example 0 with an empty options list.
		notifySelection(selection);
    }

    /**
     * Example with 3 options and skipIndex 2: from 0 the step gives -1, which wraps to 2 and is
     * then skipped down to 1.
     */
    public final void movePrevious() {
		this.selection--;
		if (this.selection == skipIndex)
			this.selection--;
		
		if (this.selection < 0) {
			this.selection = this.options.size() - 1;
			if (this.selection == skipIndex) {
				this.selection--;
			}
		}
		
		setSelection(selection);
		notifySelection(selection);
    }

    public final void notifySelection(int selection) {
		if (listener != null) {
			listener.onSelectionChanged(selection);
		}    	
    }
    
    /**
     * INVISIBLE rather than GONE keeps the buttons' space, so the name text does not shift.
     */
    public void setEnable(boolean enable) {
    	int visibility = enable ? View.VISIBLE : View.INVISIBLE;
    	
    	nextButton.setVisibility(visibility);
    	backButton.setVisibility(visibility);
    }
    
    public void setListener(SelectionListener listener) {
    	this.listener = listener;
    }
    
    public void setOptions(String[] options) {
    	this.options.clear();
    	for (int i = 0; i < options.length; i++) {
    		addOption(options[i]);
    	}
    }
    

    public void setOptions(ArrayList<String> options) {
    	this.options.clear();
    	for (int i = 0; i < options.size(); i++) {
    		addOption(options.get(i));
    	}
    }
    
    public void setSelection(int selection) {
    	if (this.options == null) {
	 		return;
    	}
    	
    	if ((selection < 0) || (selection >= this.options.size())) {
    		return;
    	}
    	
    	this.selection = selection;
    	
    	nameText.setText(options.get(selection));
    }
    
    /**
     * If the current selection becomes the skipped index, it moves forward one place with
     * wraparound; 3 options with selection 2 and skip 2 gives 0. The listener is not notified of
     * this change.
     */
    public void setSkipIndex(int index) {
    	this.skipIndex = index;
    	if (this.selection == this.skipIndex) {
    		this.selection++;
    		this.selection = this.selection % this.options.size();
    	}
		setSelection(this.selection);
    }
}
