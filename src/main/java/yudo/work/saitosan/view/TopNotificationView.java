package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.AndroidUtils;

import java.util.ArrayList;

/**
 * Short texts shown at the top of a screen, one at a time. Each stays for DISPLAY_MILLIS, then the
 * next one follows; after the last the view hides itself. Texts passed while others are still
 * showing are queued behind them.
 */
public class TopNotificationView extends LinearLayout {

    public static final long DISPLAY_MILLIS = 3000;

    public final ArrayList<String> pendingTexts = new ArrayList<>();
    public TextView textView;
    public boolean animateIn;

    public Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public TopNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC000000);
        int padding = AndroidUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void show(ArrayList<String> texts) {
        show(texts, true);
    }

    /**
     * With animateIn false, each text appears at once instead of fading in.
     */
    public void show(ArrayList<String> texts, boolean animateIn) {
        this.animateIn = animateIn;
        boolean idle = pendingTexts.isEmpty() && getVisibility() != VISIBLE;
        pendingTexts.addAll(texts);
        if (idle) {
            showNext();
        }
    }

    public final void showNext() {
        if (pendingTexts.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        textView.setText(pendingTexts.remove(0));
        setVisibility(VISIBLE);
        if (animateIn) {
            setAlpha(0);
            animate().alpha(1).setDuration(300).start();
        }
        postDelayed(nextRunnable, DISPLAY_MILLIS);
    }

    /**
     * Drops any queued texts as well as the one showing.
     */
    public void hide() {
        removeCallbacks(nextRunnable);
        pendingTexts.clear();
        animate().cancel();
        setAlpha(1);
        setVisibility(GONE);
    }
}
