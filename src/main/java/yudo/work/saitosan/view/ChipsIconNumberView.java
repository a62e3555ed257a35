/*
 * Displays chip icons, each with a count, built from two lists matched by chipId: the ChipItem
 * counts passed to showCountItems and the BitmapItem catalog set through setChipDatas. The catalog
 * must be set before showCountItems, because each row is bound immediately and a count with no
 * catalog entry is hidden. showCountItems inflates one row layout per count into the container, so
 * child index i matches count i. bindCountView then fills that row and loads its icon with
 * Picasso.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.ChipItem;

import app.model2.BitmapItem;
import app.model2.ItemBase;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class ChipsIconNumberView extends LinearLayout {
    public View rootView;
    public ViewGroup chipsRoot;
    public Picasso imageLoader;
    public ArrayList<BitmapItem> chipItems;
    public ArrayList<ChipItem> countItems;
    /**
     * Layout resource id for each count row; a value of 0 or below means the default row layout is
     * used.
     */
    public int chipIconLayout = -1;

    public ChipsIconNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ChipsIconNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public int getLayoutResource() {
        return R.layout.view_chips_icon_number_left;
    }

    /**
     * Called from the constructors, so an overriding getLayoutResource runs before subclass fields
     * are set. Inflating with this as the parent attaches the layout under this view.
     */
    public void initViews(Context context) {
        removeAllViews();
        this.rootView = LayoutInflater.from(getContext()).inflate(getLayoutResource(), this);

        this.chipsRoot = (ViewGroup) rootView.findViewById(R.id.Layout_Chips_Root);
        this.imageLoader = Picasso.get();
    }

    /**
     * Linear search that returns the first catalog entry with a matching chipId, or null when no
     * catalog is set or nothing matches.
     */
    public final BitmapItem findChipData(int chipId) {
        if (chipItems == null) {
            return null;
        }
        for (int i = 0; i < chipItems.size(); i++) {
            BitmapItem chip = chipItems.get(i);
            if (chip.chipId == chipId) {
                return chip;
            }
        }
        return null;
    }

    public final void bindCountView(int index) {
        // Indexes past the count list are ignored. countItems must already have been set by
        // showCountItems.
        if (index >= countItems.size()) {
            return;
        }

        View v = this.chipsRoot.getChildAt(index);
        final ChipItem chipItem = countItems.get(index);

        ItemBase base = findChipData(chipItem.chipId);
        if (base == null) {
            // Rows without a catalog entry are hidden rather than removed, so the indexes of the
            // following rows stay valid.
            v.setVisibility(GONE);
            return;
        }

        TextView text = v.findViewById(R.id.Text_Count);
        text.setText(Integer.toString(chipItem.count));

        final View progress = v.findViewById(R.id.Progress_Small);
        ImageView iconView = v.findViewById(R.id.Image_Chip);
        // The progress indicator is shown on every bind and hidden only in onSuccess, so after a
        // failed load it stays visible.
        progress.setVisibility(VISIBLE);

        RequestCreator builder = this.imageLoader.load(base.getIcon());
        builder.into(iconView, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(GONE);
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    public void showCountItems(ArrayList<ChipItem> items) {
        this.chipsRoot.setVisibility(VISIBLE);
        // Clearing first keeps each container child aligned with the count at the same index.
        this.chipsRoot.removeAllViews();
        this.countItems = items;

        for (int i = 0; i < this.countItems.size(); i++) {
            // Attaching to chipsRoot appends the new row as the last child, which bindCountView(i)
            // then reads by index.
            LayoutInflater.from(getContext()).inflate(getChipIconResourceLayout(), this.chipsRoot);
            bindCountView(i);
        }
    }

    public int getChipIconResourceLayout() {
        // Only a positive id counts as set; the default of -1 selects view_chip_icon_count.
        if (this.chipIconLayout > 0) {
            return this.chipIconLayout;
        }
        return R.layout.view_chip_icon_count;
    }

    public void setChipDatas(ArrayList<BitmapItem> chips) {
        // Stores the list reference only. Rows already shown are not rebound, so this must be
        // called before showCountItems.
        this.chipItems = chips;
    }

    public void setChipIconResourceLayout(int resId) {
        // Takes effect on the next showCountItems call.
        this.chipIconLayout = resId;
    }
}
