// Stand-in for the Five ad SDK (not served by any registry): an ad layout whose load (c) shows a plain "AD" placeholder and reports the load on the main looper; nothing is contacted.
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String slotId;
    private FiveAdListener listener;

    public FiveAdCustomLayout(Context context, String slotId, int width) {
        super(context);
        this.slotId = slotId;
        setMinimumWidth(width);
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void c() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView label = new TextView(getContext());
                label.setText("AD");
                addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                listener.c(FiveAdCustomLayout.this);
                listener.onAdLoaded(FiveAdCustomLayout.this);
            }
        });
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.IMAGE;
    }
}
