package jp.yudo.common.looppager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import e.c.a.b.a;

/**
 * A ViewPager whose pages wrap around: after the last page comes the first again, in both
 * directions. The pages come from an e.c.a.b.a page adapter. Positions given to and reported by
 * this pager (getCurrentItem, moveToPage, setCurrentPosition and the page change listener) are
 * page indices from 0 to count - 1.
 */
public class AutoLoopPager extends ViewPager {

    /** How many times the pages are repeated to make the loop. */
    private static final int LOOP_COUNT = 300;

    /** Time between page moves while auto play is on, in milliseconds. */
    private static final long AUTO_PLAY_INTERVAL = 3000L;

    private a pageAdapter;
    /** Page count when the pages were last made. */
    private int shownCount;
    private OnPageChangeListener pageListener;
    private boolean indicatorAnimed;
    private boolean autoPlay;
    private boolean silent;

    /** Holders of removed pages, filled again with another page before they are shown. */
    private final ArrayList<a.a_2> recycled = new ArrayList<>();

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (getPageCount() > 1) {
                if (AutoLoopPager.super.getCurrentItem() + 1 >= getPageCount() * LOOP_COUNT) {
                    setCurrentPosition(getCurrentItem());
                }
                AutoLoopPager.super.setCurrentItem(AutoLoopPager.super.getCurrentItem() + 1, true);
            }
            postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    public AutoLoopPager(Context context) {
        super(context);
        init();
    }

    public AutoLoopPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Turns the looped positions into page indices for the listener set by the app.
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageListener != null && !silent && getPageCount() > 0) {
                    pageListener.onPageScrolled(position % getPageCount(), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageListener != null && !silent && getPageCount() > 0) {
                    pageListener.onPageSelected(position % getPageCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null && !silent) {
                    pageListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    private int getPageCount() {
        return pageAdapter != null ? pageAdapter.getCount() : 0;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(a adapter) {
        pageAdapter = adapter;
        recycled.clear();
        shownCount = adapter.getCount();
        super.setAdapter(new LoopAdapter());
        adapter.setObserver(new Runnable() {
            @Override
            public void run() {
                // The page count may have changed: the pages are made again and the pager stays
                // on the same page index, in the middle of the loop.
                int page = shownCount > 0 ? AutoLoopPager.super.getCurrentItem() % shownCount : 0;
                shownCount = getPageCount();
                PagerAdapter loop = AutoLoopPager.super.getAdapter();
                if (loop != null) {
                    silent = true;
                    loop.notifyDataSetChanged();
                    silent = false;
                }
                setCurrentPosition(page);
            }
        });
        setCurrentPosition(0);
    }

    public void setOnPageChangedListener(OnPageChangeListener listener) {
        pageListener = listener;
    }

    /**
     * Whether moveToPage scrolls to the page or jumps to it.
     */
    public void setIndicatorAnimed(boolean animed) {
        indicatorAnimed = animed;
    }

    /**
     * While on, the pager moves on to the next page every few seconds.
     */
    public void setAutoPlay(boolean play) {
        autoPlay = play;
        removeCallbacks(autoPlayTask);
        if (play) {
            postDelayed(autoPlayTask, AUTO_PLAY_INTERVAL);
        }
    }

    /**
     * The index of the page shown, from 0 to count - 1 (0 without pages).
     */
    @Override
    public int getCurrentItem() {
        int count = getPageCount();
        if (count <= 0) {
            return 0;
        }
        return super.getCurrentItem() % count;
    }

    /**
     * Moves to the page with the given index the short way round, so moving from the last page to
     * the first goes one page forward.
     */
    public void moveToPage(int page) {
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        int diff = page % count - getCurrentItem();
        if (diff > count / 2) {
            diff -= count;
        } else if (diff < -(count / 2)) {
            diff += count;
        }
        super.setCurrentItem(super.getCurrentItem() + diff, indicatorAnimed);
    }

    /**
     * Puts the pager on the page with the given index, without scrolling and without telling the
     * page change listener.
     */
    public void setCurrentPosition(int page) {
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        int middle = count > 1 ? (LOOP_COUNT / 2) * count : 0;
        silent = true;
        super.setCurrentItem(middle + page % count, false);
        silent = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlayTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoPlay) {
            removeCallbacks(autoPlayTask);
            postDelayed(autoPlayTask, AUTO_PLAY_INTERVAL);
        }
    }

    /**
     * Shows the pages of pageAdapter repeated LOOP_COUNT times (a single page is not repeated).
     */
    private class LoopAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            int count = getPageCount();
            return count > 1 ? count * LOOP_COUNT : count;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            a.a_2 holder;
            if (recycled.isEmpty()) {
                holder = pageAdapter.g(container);
            } else {
                holder = recycled.remove(recycled.size() - 1);
                pageAdapter.h(holder);
            }
            pageAdapter.f(holder, position % getPageCount());
            container.addView(holder.itemView);
            return holder;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            a.a_2 holder = (a.a_2) object;
            container.removeView(holder.itemView);
            recycled.add(holder);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return ((a.a_2) object).itemView == view;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are made again after every change.
            return POSITION_NONE;
        }
    }
}
