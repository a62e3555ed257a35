/*
 * Shows the chips collected at the end of a live along with the comment count, with an ad screen
 * first for users who are not premium. newInstance flattens the chip list into the arguments under
 * indexed keys plus a count, and onActivityCreated rebuilds the list, fills the adapter and text,
 * then picks the result layout or the ad layout and starts loadAd. onCreateView must run first,
 * since it caches the view fields that onActivityCreated and loadAd use. On dismissal, nextLive
 * decides which DismissListener method is called.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ad.listener.FiveAdLogListener;
import app.model2.BitmapItem;
import app.model2.ItemBase;

import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.legacy.ChipResultAdapter;

public class ChipResultDialog extends BaseDialog {

    /**
     * onDismiss calls exactly one of these: onNextLive after the next-live button, onClosed for
     * any other dismissal.
     */
    public static interface DismissListener {
        void onNextLive();
        void onClosed();
    }

    /**
     * Builds the argument key for one chip. For example, index 2 gives "KEY_CHIP_DATA2".
     * newInstance writes indices 0 to count-1, and onActivityCreated reads the same range.
     */
    public static String KEY_CHIP_DATA(int index) { return "KEY_CHIP_DATA" + index; }

    // private constants
    private final static String KEY_CHIP_COUNT    = "KEY_CHIP_COUNT";
    private final static String KEY_COMMENT_COUNT = "KEY_COMMENT_COUNT";
    private final static String KEY_IS_HOST       = "KEY_IS_HOST";

    /**
     * Chooses the title image, and decides whether the ad screen's OK button goes on to the
     * results or closes the dialog.
     */
    public boolean           isHost;

    public View              adsLayout;
    public View              resultLayout;
    public ImageView         titleImage;
    public TextView          noChipsText;
    public TextView          commentCountText;
    public FrameLayout       adContainer;
    public ListView          chipList;
    /**
     * Set only by the next-live button and read in onDismiss.
     */
    public boolean           nextLive = false;

    public DismissListener   dismissListener2;

    public ChipResultAdapter adapter;
    public int               commentCount = 0;

    public ChipResultDialog() {
        super();
    }

    public static ChipResultDialog newInstance(boolean isHost, int commentCount, ArrayList<BitmapItem> chips) {
        ChipResultDialog dialog = new ChipResultDialog();
        Bundle bundle = new Bundle();
        // With null chips, no count, comment count or host flag is stored, so onActivityCreated
        // falls back to 0 comments, not host and an empty list.
        if(chips != null) {
            int chipCount = chips.size();
            for(int i = 0; i < chipCount; ++i) {
                // Each BitmapItem is stored as a new ItemBase, and onActivityCreated wraps each
                // one back into a BitmapItem.
                ItemBase chip = new ItemBase(chips.get(i));
                bundle.putSerializable(ChipResultDialog.KEY_CHIP_DATA(i), chip);
            }
            bundle.putInt(ChipResultDialog.KEY_CHIP_COUNT, chipCount);
            bundle.putInt(ChipResultDialog.KEY_COMMENT_COUNT, commentCount);
            bundle.putBoolean(ChipResultDialog.KEY_IS_HOST, isHost);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener2 = listener;
    }

    public final void loadAd() {
        FragmentActivity activity = getActivity();
        // retry until the activity is attached and the container has been laid out
        if (activity == null || adContainer == null || adContainer.getWidth() == 0) {
            // Polls every 100 ms with no limit on attempts, and keeps reposting itself until all
            // three conditions hold.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 100L);
            return;
        }

        // The ad is sized to the container's current width, which is why loadAd waits for a width
        // other than zero.
        final FiveAdCustomLayout adLayout = new FiveAdCustomLayout(
                activity,
                "619029",
                adContainer.getWidth());
        adLayout.setListener(new FiveAdLogListener() {
            @Override
            public void c(FiveAdInterface fiveAdInterface) {
                super.c(fiveAdInterface);
                // The ad view is attached only while the fragment is added and resumed, so a late
                // callback touches no views.
                if (!isAdded() || !isResumed()) return;
                // If the container holds more than one child, it is cleared first, and then the ad
                // is inserted at index 0.
                if (adContainer.getChildCount() > 1) adContainer.removeAllViews();
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adLayout, 0);
            }

            @Override
            public void l(FiveAdInterface fiveAdInterface) {

            }
        });
        adLayout.c();
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden layout taking part in measurement while the
     * other one shows.
     */
    public final void showAdsLayout() {
        adsLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.INVISIBLE);
    }

    public final void showResultLayout() {
        adsLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set adapter
        adapter = new ChipResultAdapter(getActivity());
        this.chipList.setAdapter(adapter);

        Bundle bundle = this.getArguments();
        if(bundle == null) {
            return;
        }

        this.commentCount = bundle.getInt(ChipResultDialog.KEY_COMMENT_COUNT, 0);
        // Puts the comment count into the localized format string.
        this.commentCountText.setText(String.format(getString(R.string.ac_result_comment_count_format), commentCount));
        this.isHost = bundle.getBoolean(ChipResultDialog.KEY_IS_HOST, false);
        this.titleImage.setImageResource(this.isHost ? R.drawable.img_chip_profit : R.drawable.img_chip_loss);

        ArrayList<BitmapItem> chips = new ArrayList<BitmapItem>();
        // A missing count reads as 0, which leaves the list empty.
        int chipCount = bundle.getInt(ChipResultDialog.KEY_CHIP_COUNT);
        for(int i = 0; i < chipCount; ++i) {
            ItemBase chip = (ItemBase) bundle.getSerializable(ChipResultDialog.KEY_CHIP_DATA(i));
            // Null entries are skipped, so the list can be shorter than chipCount.
            if(chip != null) {
                chips.add(new BitmapItem(chip));
            }
        }
        adapter.setChips(chips);
        adapter.removeEmptyChips();
        // Decided from the adapter's count after removeEmptyChips, so the message reflects the
        // final list.
        this.noChipsText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        // show layout
        if(application.isPremium()) {
            this.showResultLayout();
        } else {
            this.showAdsLayout();
            loadAd();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        // With a null root, layout parameters declared on the XML root element are not applied.
        View view = inflater.inflate(R.layout.dialog_live_chip_result, null);
        this.adsLayout = view.findViewById(R.id.Layout_Ads);
        this.resultLayout = view.findViewById(R.id.Layout_Result);
        this.titleImage = (ImageView)view.findViewById(R.id.Image_Title);
        this.noChipsText = (TextView)view.findViewById(R.id.Text_NoChips);
        this.commentCountText = (TextView)view.findViewById(R.id.Text_CommentCount);
        this.adContainer = (FrameLayout)view.findViewById(R.id.Root_Ads);
        this.chipList = (ListView)view.findViewById(R.id.ListView_Chips);
        this.chipList.setScrollingCacheEnabled(false);

        // Ads layout buttons
        View btnOkAds = view.findViewById(R.id.Button_Ok_Ads);
        btnOkAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the ad screen, the host goes on to the result list, while anyone else closes
                // the dialog without seeing it.
                if(isHost) {
                    showResultLayout();
                } else {
                    closeDialog();
                }
            }
        });

        // Result layout buttons
        View btnNextLive = view.findViewById(R.id.Button_NextLive);
        btnNextLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before closing, so onDismiss reports onNextLive instead of
                // onClosed.
                nextLive = true;
                closeDialog();
            }
        });
        View btnOk = view.findViewById(R.id.Button_Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without a listener, the dismissal is not reported anywhere.
        if(dismissListener2 != null) {
            if(nextLive) {
                dismissListener2.onNextLive();
            } else {
                dismissListener2.onClosed();
            }
        }
    }
}
