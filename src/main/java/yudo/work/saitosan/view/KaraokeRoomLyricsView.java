/*
 * Draggable lyrics panel whose drag offsets are clamped through DragableView's limitX and limitY
 * hooks. Horizontal movement is pinned to the current left margin. Vertical movement keeps the
 * panel near the bottom of its parent.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class KaraokeRoomLyricsView extends DragableView {

	public ViewGroup parentView;

	public KaraokeRoomLyricsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	public KaraokeRoomLyricsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	private void initLayout() {

	}

	@Override
	public int limitX(int offsetX) {
		// offsetX is ignored, so horizontal drags never move the panel.
		return ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin;
	}

	@Override
	public int limitY(int offsetY) {
		int baseHeight = 50;
		int trackSize = 100;

		// The parent is looked up and cast to ViewGroup on the first call and then reused.
		if (parent == null)
			parent = getParent();

		if (parentView == null)
			parentView = (ViewGroup) parent;

		// Apply some limit
		if (offsetY > parentView.getHeight() - trackSize) {
			offsetY = parentView.getHeight() - trackSize;
		} else if ((offsetY + getHeight()) < (parentView.getHeight() - baseHeight)) {
			offsetY = parentView.getHeight() - baseHeight - getHeight();
		}

		return offsetY;
	}

}
