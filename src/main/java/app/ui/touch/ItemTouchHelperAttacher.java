package app.ui.touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the section header of the topmost row drawn over the top of a sectioned list. The next
 * section's header pushes it up as it scrolls in.
 */
public class ItemTouchHelperAttacher extends RecyclerView.ItemDecoration {

	public final b.h.a.a adapter;
	public RecyclerView.ViewHolder headerHolder;

	public ItemTouchHelperAttacher(b.h.a.a adapter) {
		this.adapter = adapter;
	}

	public void attachToRecyclerView(RecyclerView recyclerView) {
		recyclerView.addItemDecoration(this);
	}

	@Override
	public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		View topChild = parent.getChildAt(0);
		if (topChild == null) {
			return;
		}
		int position = parent.getChildAdapterPosition(topChild);
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		// A row whose header position is negative has no header, as when headers are hidden.
		int headerPosition = adapter.a(position);
		if (headerPosition < 0) {
			return;
		}

		if (headerHolder == null) {
			headerHolder = adapter.c(parent);
		}
		adapter.b(headerHolder, headerPosition);
		View header = headerHolder.itemView;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
		header.measure(widthSpec, heightSpec);
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

		// The first row of the next section pushes the header up as it reaches the top.
		float offset = 0;
		for (int i = 1; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int childPosition = parent.getChildAdapterPosition(child);
			if (childPosition != RecyclerView.NO_POSITION && adapter.a(childPosition) != headerPosition) {
				if (child.getTop() < header.getHeight()) {
					offset = child.getTop() - header.getHeight();
				}
				break;
			}
		}

		canvas.save();
		canvas.translate(0, offset);
		header.draw(canvas);
		canvas.restore();
	}
}
