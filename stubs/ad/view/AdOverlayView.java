// Stand-in for the HTML (playable) ad view of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): shows a plain "AD" placeholder instead of the
// ad's page; a tap on it is the close button.
package ad.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdOverlayView extends FrameLayout {

    public interface AdListener2 {
        void onAdStarted();

        void onAdFinished();

        void onCloseClicked();

        void onAdFailed();

        void onTick(int timeLeftInSeconds, int totalInSeconds);
    }

    private AdListener2 listener;

    public AdOverlayView(Context context, AdConfig adConfig) {
        super(context);
        setLayoutParams(new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER));
        TextView label = new TextView(context);
        label.setText("AD");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    /** The placeholder has no page timer, so these do nothing. */
    public void stopPlayable() {
    }

    public void pauseTimer() {
    }

    public void pauseTimerResume() {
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
