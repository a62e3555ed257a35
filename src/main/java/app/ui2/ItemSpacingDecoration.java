/*
 * A RecyclerView decoration that puts spacing before each item and an edge gap at the two ends of
 * the list. It reads the item count and the view's adapter position. A vertical
 * LinearLayoutManager gets the gaps as top and bottom offsets; any other layout manager gets them
 * as left and right.
 */
package app.ui2;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.Px;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {



	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int dataSize = 0;
		RecyclerView.Adapter<?> adapter = parent.getAdapter();
		if (adapter != null) {
			dataSize = adapter.getItemCount();
		}

		int position = parent.getChildAdapterPosition(view);
		// Example with spacing 8, edge 16 and three items: position 0 gets top 16, position 1 gets
		// top 8, and position 2 gets top 8 and bottom 16. A single item gets 16 on both sides.
		final int top = position == 0 ? edge : spacing;
		final int bottom = position == dataSize - 1 ? edge : 0;

		final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		final LinearLayoutManager linearLayoutManager = layoutManager instanceof LinearLayoutManager
				? ((LinearLayoutManager) layoutManager)
				: null;

		if (linearLayoutManager != null && linearLayoutManager.getOrientation() ==
				RecyclerView.VERTICAL) {
			outRect.top = top;
			outRect.bottom = bottom;
		} else {
			outRect.left = top;
			outRect.right = bottom;
		}
	}
	public final int spacing;
	public final int edge;

	public ItemSpacingDecoration(@Px int spacing, @Px int edge) {
		super();
		this.spacing = spacing;
		this.edge = edge;
	}
}
