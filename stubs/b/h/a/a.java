// Stand-in for the sticky-header RecyclerView adapter base (b.h.a.a), a library no registry serves:
// a RecyclerView adapter that also tells a sticky-header decoration where each row's header is and
// how to make and fill the header's view holder.
package b.h.a;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class a extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Adapter position of the header of the row at the given position. */
    public abstract int a(int position);

    /** Fills a header view holder for the header at the given position. */
    public abstract void b(RecyclerView.ViewHolder holder, int headerPosition);

    /** Makes the header view holder. */
    public abstract RecyclerView.ViewHolder c(ViewGroup parent);
}
