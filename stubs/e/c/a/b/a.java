// Stand-in for the page adapter of the looping tab pager (e.c.a.b.a, used with
// jp.yudo.common.looppager.AutoLoopPager), a library of the app vendor that no registry serves.
// Subclasses give the page count and make and fill one view holder per page.
package e.c.a.b;

import android.view.View;
import android.view.ViewGroup;

public abstract class a<VH extends a.a_2> {

    /** Holds the view of one page. */
    public static class a_2 {
        public final View itemView;

        public a_2(View itemView) {
            this.itemView = itemView;
        }
    }

    private Runnable observer;

    /** Number of pages. */
    public abstract int b();

    /** Fills the holder with the page at the given position. */
    public abstract void f(VH holder, int position);

    /** Makes a holder for a page shown in the given container. */
    public abstract VH g(ViewGroup container);

    /** Called before a holder is filled with another page. */
    public abstract void h(VH holder);

    public int getCount() {
        return b();
    }

    /** Tells the pager showing this adapter that the pages changed. */
    public void refresh() {
        if (observer != null) {
            observer.run();
        }
    }

    /** Set by the pager that shows this adapter. */
    public void setObserver(Runnable observer) {
        this.observer = observer;
    }
}
