/*
 * Same count-row view as its parent, but inflates the centered layout instead. The override takes
 * effect because the parent constructor calls getLayoutResource during initViews.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;

import yudo.work.saitosan.R;

public class ChipsIconNumberViewCenter extends ChipsIconNumberView {
    public ChipsIconNumberViewCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipsIconNumberViewCenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.view_chips_icon_number_center;
    }
}
