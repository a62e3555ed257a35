/*
 * Comment list that keeps the same rows on screen when items are added or removed while it is
 * scrolled away from the top. It does this by shifting the selection by the change in item count
 * inside onScroll.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ライブ視聴用のコメント一覧表示<br/>
 * 先頭以外を表示中に項目数が変わった場合は、表示中の項目を保つように位置をずらす
 */
public class LiveCommentListView extends ListView implements AbsListView.OnScrollListener
{
    public int lastTotalCount; // 前回の全体の項目数（同じ場合はなにもしない）

    public LiveCommentListView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        resetCount();
    }

    public LiveCommentListView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        resetCount();
    }

    public final void resetCount()
    {
        lastTotalCount = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        // なにもしない
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (lastTotalCount == totalItemCount)
        {
            return;
        }

        if (firstVisibleItem != 0)
        {
            // Example: with 20 items before, 25 now and row 7 first visible, the selection moves
            // to 12. Because lastTotalCount starts at 0, the first call with a nonzero first row
            // jumps by the whole count.
            setSelection(firstVisibleItem + (totalItemCount - lastTotalCount));
        }

        lastTotalCount = totalItemCount;
    }
}
