// Stand-in for the card view (end, clickable and privacy cards) of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): shows a plain "AD"
// placeholder instead of loading the card's page; a tap on it closes the card. show() reports the
// card loaded with no URL.
package ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CardView extends FrameLayout {

    public interface CardListener {
        void onClose();

        void onReplay();

        void onLoaded(String url);

        void onError(String url, boolean trackerError);
    }

    private final AdCard.CardType type;
    private CardListener listener;
    private boolean loaded;

    public CardView(Context context, AdConfig adConfig, AdCard.CardType type) {
        super(context);
        this.type = type;
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    /** Which controls the card offers; the placeholder has none. */
    public void setControls(boolean storeControls, boolean logo) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            loaded = true;
            TextView label = new TextView(getContext());
            label.setText("AD");
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (listener != null) {
            listener.onLoaded(null);
        }
    }

    /** Starts the card's content; the placeholder has nothing to run. */
    public void start() {
    }

    public void stop() {
    }

    public void updateLayout() {
        requestLayout();
    }

    public void refreshLayout() {
        requestLayout();
    }

    public void release() {
        listener = null;
        removeAllViews();
    }
}
