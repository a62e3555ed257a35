/*
 * Shows a yes/no panel over a shield, then leaves an image button for reopening or withdrawing the
 * answer. Yes and No call acceptConfirm or rejectConfirm. Both hide the panel and shield, show the
 * button with an image for that answer, set confirmed and report it to the ConfirmListener.
 * Tapping the button while confirmed rejects; otherwise it reopens the panel.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import yudo.work.saitosan.R;

public class TalkShowVideoConfirmView extends FrameLayout {
	public interface ConfirmListener {
		public void onConfirmResult(boolean yes);
	}
	
	public View confirmPanel;
	public View shield;
	public ImageView showVideoImage;
	public boolean confirmed;
	public ConfirmListener listener;
	
	public TalkShowVideoConfirmView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}

	public TalkShowVideoConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}
	
	public final void initViews(Context context) {
		View root = View.inflate(context, R.layout.view_talk_show_video_confirm, this);
		shield = root.findViewById(R.id.Image_Shield);
		confirmPanel = root.findViewById(R.id.Layout_Confirm);
		showVideoImage = (ImageView) root.findViewById(R.id.Image_Show_Video);
		// The button starts hidden and appears only after a yes or no answer.
		showVideoImage.setVisibility(GONE);
		confirmed = false;
		showVideoImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleConfirmPanel();
			}
		});
		root.findViewById(R.id.Button_Yes).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				acceptConfirm();
			}
		});
		root.findViewById(R.id.Button_No).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rejectConfirm();
			}
		});
	}
	
	public final void rejectConfirm() {
		confirmed = false;
		confirmPanel.setVisibility(GONE);
		shield.setVisibility(GONE);
		showVideoImage.setVisibility(VISIBLE);
		showVideoImage.setImageResource(R.drawable.bn_show_video);
		if (listener != null) {
			listener.onConfirmResult(false);
		}
	}
	
	/**
	 * Showing always opens the panel again but leaves confirmed as it was.
	 */
	public void setConfirmVisible(boolean show) {
		if (show) {
			setVisibility(VISIBLE);
			showConfirmPanel();
		} else {
			setVisibility(GONE);
		}
	}
	
	public final void showConfirmPanel() {
		confirmPanel.setVisibility(VISIBLE);
		shield.setVisibility(VISIBLE);
		showVideoImage.setVisibility(GONE);
		
	}
	
	public final void acceptConfirm() {
		confirmed = true;
		confirmPanel.setVisibility(GONE);
		shield.setVisibility(GONE);
		showVideoImage.setVisibility(VISIBLE);
		showVideoImage.setImageResource(R.drawable.bn_show_video_small);
		if (listener != null) {
			listener.onConfirmResult(true);
		}
	}
	
	public final void toggleConfirmPanel() {
		// Once confirmed, a tap withdraws the answer without asking; before that, it asks again.
		if (!confirmed) {
			showConfirmPanel();
		} else {
			rejectConfirm();
		}
	}
	
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}
}
