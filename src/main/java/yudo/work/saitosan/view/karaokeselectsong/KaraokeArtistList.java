package yudo.work.saitosan.view.karaokeselectsong;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KaraokeArtistList extends FrameLayout {

    /**
     * コンストラクタ
     * @param context Context
     * @param attrs AttributeSet
     */
    public KaraokeArtistList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * コンストラクタ
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public KaraokeArtistList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Both constructors call this after super, so setup placed here runs whether the view is
     * inflated with or without a default style attribute.
     */
    public final void initView(Context context) {
    }
}
