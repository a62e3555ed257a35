// Stand-in for the sound toggle of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): a text button reading "SOUND ON" or "SOUND OFF" in the top
// left corner, pushed down by setMargin.
package ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SoundButton extends TextView {
    private boolean soundOn = true;

    public SoundButton(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        setSoundOn(true);
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        setText(soundOn ? "SOUND ON" : "SOUND OFF");
    }

    /** Top margin in pixels. */
    public void setMargin(int margin) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.topMargin = margin;
        setLayoutParams(lp);
    }

    public void release() {
        setOnClickListener(null);
    }
}
