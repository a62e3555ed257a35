/*
 * Shows a scrollable vertical column of square chip icons, one per ShopItem, and reports taps to a
 * single listener. Construction inflates the layout into this view, clears the chip container and
 * applies the stored bottom padding. setChipDatas then builds one ImageView per item and starts a
 * Picasso load for its icon. Each icon's click handler captures its own item and goes through
 * dispatchChipClick and notifyListener, so the listener can be set or replaced after the chips are
 * built.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.model2.ShopItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.AndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;

import yudo.work.saitosan.R;

public class ChipVerticalListView extends FrameLayout {
    public View rootView;
    public Picasso imageLoader;
    public ScrollView scrollView;
    public ViewGroup chipsRoot;
    /**
     * The last list given to setChipDatas. The array overload stores a new list built from the
     * array, while the list overload stores the caller's list itself.
     */
    public ArrayList<ShopItem> chipDatas;
    public ChipClickListener listener;
    /**
     * Bottom padding in dp, kept so it can be reapplied later. It is 0 when initViews first runs
     * from the constructor.
     */
    public int bottomPadding = 0;

    public ChipVerticalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChipVerticalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public View inflateLayout() {
        return inflate(getContext(), R.layout.view_chip_list_vertical, this);
    }

    /**
     * Runs from both constructors, so an inflateLayout override in a subclass executes before that
     * subclass's own fields are initialized.
     */
    public final void initViews(Context context) {
        this.imageLoader = Picasso.get();
        this.rootView = inflateLayout();
        this.scrollView = this.rootView.findViewById(R.id.Scroll_View);
        this.chipsRoot = this.rootView.findViewById(R.id.Layout_Chips_Root);
        // Clears any children the layout file placed in the container, so only chips added by
        // setChipDatas appear.
        this.chipsRoot.removeAllViews();
        setScrollViewBottomPadding(this.bottomPadding);
    }

    //チップのサイズ
    public int getItemSize() {
        // Size in dp. Each icon is this many dp square, padding included, and subclasses can
        // override it.
        return 56;
    }

    public static void dispatchChipClick(ChipVerticalListView view, ShopItem chipData) {
        view.notifyListener(chipData);
    }

    public final void notifyListener(ShopItem chipData) {
        if (this.listener != null) {
            listener.onChipClick(chipData);
        }
    }

    public void setBgColor(int color) {
        super.setBackgroundColor(color);
        this.rootView.setBackgroundColor(color);
    }

    /**
     * A null array is ignored and leaves the current chips in place; otherwise the items are
     * copied into a new list.
     */
    public void setChipDatas(ShopItem[] chips) {
        if (chips == null) {
            return;
        }
        ArrayList<ShopItem> list = new ArrayList<ShopItem>(Arrays.asList(chips));
        setChipDatas(list);
    }

    public void setListener(ChipClickListener listener) {
        this.listener = listener;
    }

    public void setScrollViewBottomPadding(int dp) {
        this.bottomPadding = dp;
        if (this.scrollView != null) {
            // The dp value is stored first so it is kept even when no scroll view was found; only
            // then is it converted to pixels and applied.
            int pad = AndroidUtils.scaleByDensityDpi(dp, getContext());
            this.scrollView.setPadding(0, 0, 0, pad);
        }
    }

    public void setChipDatas(final ArrayList<ShopItem> items) {
        this.chipDatas = items;
        // Null or empty input still replaces chipDatas, but the method returns before clearing, so
        // the previously built chip views stay on screen.
        if (this.chipDatas == null || this.chipDatas.size() == 0) {
            return;
        }

        Context context = getContext();
        // Existing icons are removed so that repeated calls replace the chips instead of appending
        // to them.
        this.chipsRoot.removeAllViews();
        for (int i = 0; i < this.chipDatas.size(); i++) {
            // Captured as final so each click handler reports its own item.
            final ShopItem chip = items.get(i);
            ImageView iconView = new ImageView(context);
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChipVerticalListView.dispatchChipClick(ChipVerticalListView.this, chip);
                }
            });

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(AndroidUtils.dpToPx(context, getItemSize()),
                            AndroidUtils.dpToPx(context, getItemSize()));
            // 8 dp of inner padding on every side, which at the default 56 dp size leaves a 40 dp
            // image area.
            int padpx = AndroidUtils.dpToPx(context, 8);
            iconView.setPadding(padpx, padpx, padpx, padpx);

            iconView.setLayoutParams(params);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.chipsRoot.addView(iconView);

            // The image is decoded down to at most 150x150 px and center-cropped, but
            // onlyScaleDown leaves smaller images unenlarged. FIT_CENTER then fits the result into
            // the padded view.
            RequestCreator builder = this.imageLoader.load(chip.getIconUrl());
            builder.resize(150, 150);
            builder.onlyScaleDown();
            builder.centerCrop();
            builder.into(iconView);
        }
    }

    /**
     * Receives the ShopItem whose icon was tapped.
     */
    public interface ChipClickListener {
        void onChipClick(ShopItem chip);
    }
}
