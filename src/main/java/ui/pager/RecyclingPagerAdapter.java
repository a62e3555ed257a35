package ui.pager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Keeps the page views for a {@link PagerAdapter} and reuses removed ones for new pages. Implementers
 * must provide a concrete version of {@link RecyclingPagerAdapter.ViewHolder} to describe their
 * views.
 */
public abstract class RecyclingPagerAdapter<VH extends RecyclingPagerAdapter.ViewHolder> {

    /**
     * Holders whose views were removed from the container wait here and are handed out before
     * createView is called again.
     */
    public final Queue<VH> recycled = new LinkedList<VH>();
    /**
     * Holders currently shown, keyed by page position; a put for a position already present
     * replaces the earlier holder.
     */
    public final SparseArray<VH> active = new SparseArray<VH>();

    /**
     * refresh does nothing until setPagerAdapter has supplied this.
     */
    public PagerAdapter adapter;

    public abstract int getCount();

    public abstract void bindView(VH viewHolder, int position);

    public abstract VH createView(ViewGroup container);

    public abstract void recycleView(VH viewHolder);

    public void destroyItem(ViewGroup container, int position, Object object) {
        @SuppressWarnings("unchecked")
        VH viewHolder = (VH) object;

        active.remove(position);

        container.removeView(viewHolder.view);
        // The holder is queued before recycleView runs, so the hook sees it already out of the
        // container and out of active.
        recycled.offer(viewHolder);
        recycleView(viewHolder);
    }

    /**
     * Returns the holder itself as the page key, which is why isViewFromObject compares against
     * its view. bindView runs after the view is attached, for reused and new holders alike.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        VH viewHolder = recycled.poll();
        if (viewHolder == null) {
            viewHolder = createView(container);
        }

        active.put(position, viewHolder);

        container.addView(viewHolder.view, null);
        bindView(viewHolder, position);
        return viewHolder;
    }

    public boolean isViewFromObject(View view, Object object) {
        @SuppressWarnings("unchecked")
        VH viewHolder = (VH) object;
        return viewHolder.view == view;
    }

    /**
     * Tells the attached adapter that the data changed.
     */
    public void refresh() {
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPagerAdapter(PagerAdapter pagerAdapter) {
        this.adapter = pagerAdapter;
    }

    /**
     * A "holder" class for views and whatever additional data is required by {@link RecyclingPagerAdapter}.
     */
    public static class ViewHolder {
        public View view;

        public ViewHolder(@NonNull View itemView) {
            view = itemView;
        }
    }


}
