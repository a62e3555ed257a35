/*
 * Shows the chip result at the end of a session. The factory packs the sung count, the finished
 * flag and each chip into the arguments, and onActivityCreated unpacks them into the list adapter.
 * Premium users go straight to the result layout with a banner. Other users first see an ads
 * layout while a custom ad loads once its container has a width; that layout's OK button either
 * moves on to the result layout (when finished) or closes the dialog. The registered
 * ResultListener receives ranking clicks and the dismissal.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;
import com.google.android.gms.ads.AdSize;

import app.ad.listener.FiveAdLogListener;
import app.model2.BitmapItem;
import app.model2.ItemBase;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.legacy.ChipResultAdapter;
import yudo.work.saitosan.view.BannerAdsView;

public class ChipResultDialog3 extends BaseDialog {

    public ImageView titleImage;
    public TextView noChipsText;
    public TextView sangCountText;
    public FrameLayout adContainer;
    public FrameLayout bannerContainer;
    public View layoutAds;
    public View layoutResult;
    public ListView chipList;

    /**
     * Filled from the arguments in onActivityCreated; until then the Button_Ok_Ads handler sees
     * finished as false and so would close rather than show the result.
     */
    public int sangCount = 0;
    public ChipResultAdapter adapter;
    public boolean finished;

    public interface ResultListener {
        void onRankingClicked();

        void onDismissed();
    }

    public ResultListener listener;

    /**
     * Each BitmapItem is copied into a serializable ItemBase under its own indexed key, and the
     * count is stored so the reader knows how many keys to look up. For example, three items give
     * KEY_CHIP_DATA0 to KEY_CHIP_DATA2 and a KEY_CHIP_COUNT of 3.
     */
    public static ChipResultDialog3 newInstance(boolean finished, int sangCount, ArrayList<BitmapItem> bitmapItems) {
        ChipResultDialog3 f = new ChipResultDialog3();
        Bundle args = new Bundle();

        // When bitmapItems is null, no chip key is stored and the dialog shows no chips.
        args.putInt(KEY_SANG_COUNT, sangCount);
        args.putBoolean(KEY_IS_FINISH, finished);
        if (bitmapItems != null) {
            ItemBase tmp;
            int counter = bitmapItems.size();
            for (int i = 0; i < counter; i += 1) {
                tmp = new ItemBase(bitmapItems.get(i));
                args.putSerializable(chipDataKey(i), tmp);
            }
            args.putInt(KEY_CHIP_COUNT, counter);
        }

        f.setArguments(args);
        return f;
    }

    private static final String KEY_SANG_COUNT = "KEY_SANG_COUNT";
    private static final String KEY_IS_FINISH = "KEY_IS_FINISH";
    private static final String KEY_CHIP_COUNT = "KEY_CHIP_COUNT";
    private static final String KEY_CHIP_DATA = "KEY_CHIP_DATA";

    /**
     * The writer in newInstance and the reader in onActivityCreated must build keys the same way;
     * i = 2 yields "KEY_CHIP_DATA2".
     */
    public static String chipDataKey(int i) {
        return KEY_CHIP_DATA + i;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout parameters are not resolved against the
        // dialog container.
        View v = inflater.inflate(R.layout.dialog_karaoke_chip_result, null);
        layoutAds = v.findViewById(R.id.Layout_Ads);
        layoutResult = v.findViewById(R.id.Layout_Result);
        titleImage = (ImageView) v.findViewById(R.id.Image_Title);
        noChipsText = (TextView) v.findViewById(R.id.Text_NoChips);
        sangCountText = (TextView) v.findViewById(R.id.Text_SangCount);
        adContainer = (FrameLayout) v.findViewById(R.id.Root_Ads);
        bannerContainer = (FrameLayout) v.findViewById(R.id.Layout_BannerAd);

        chipList = (ListView) v.findViewById(R.id.ListView_Chips);
        chipList.setScrollingCacheEnabled(false);

        v.findViewById(R.id.Button_Ok_Ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the ads page, OK leads to the result page only when the session is finished;
                // otherwise it ends the dialog there.
                if (finished) {
                    showResultBanner();
                } else {
                    closeDialog();
                }
            }
        });
        v.findViewById(R.id.Button_Ranking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRankingClicked();
                }
            }
        });
        v.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached before the arguments check, so the list has an adapter even when
        // the dialog returns early without arguments.
        adapter = new ChipResultAdapter(getActivity());
        chipList.setAdapter(adapter);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        sangCount = args.getInt(KEY_SANG_COUNT, 0);
        sangCountText.setText(String.format(getString(R.string.karaoke_result_song_count_format), sangCount));

        finished = args.getBoolean(KEY_IS_FINISH, false);
        int titleResId = finished ?
                R.drawable.img_karaoke_result_chip_shuffle_done
                : R.drawable.img_karaoke_result_chip_shuffle_yet;
        titleImage.setImageResource(titleResId);

        ArrayList<BitmapItem> chipDataItems = new ArrayList<BitmapItem>();
        ItemBase itemBase;
        // A missing count key reads as 0, so a dialog built with null items runs this loop zero
        // times and ends with an empty list.
        int chipCount = args.getInt(KEY_CHIP_COUNT);
        for (int i = 0; i < chipCount; i += 1) {
            itemBase = (ItemBase) args.getSerializable(chipDataKey(i));
            // Entries whose key holds no ItemBase are skipped instead of added as null.
            if (itemBase != null) {
                chipDataItems.add(new BitmapItem(itemBase));
            }
        }

        adapter.setChips(chipDataItems);
        // The empty-chips message is decided after removeEmptyChips, so it reflects the filtered
        // count and not the number of stored entries.
        adapter.removeEmptyChips();
        noChipsText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        if (application.isPremium()) {
            showResultBanner();
        } else {
            showAdsLayout();
            loadAd();
        }
    }

    /**
     * Polls every 100 ms until the container has a non-zero width, because that width sizes the ad
     * layout. Each retry checks isAdded again, so polling stops once the dialog is detached.
     */
    public final void loadAd() {
        if (!isAdded()) {
            return;
        }

        final FragmentActivity activity = getActivity();

        // Retry until the ad container has been laid out and the activity is available
        if ((adContainer == null) || (adContainer.getWidth() == 0) || (activity == null)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 100);
            return;
        }

        final FiveAdCustomLayout adLayout = new FiveAdCustomLayout(activity, "YOUR_FIVE_SLOT_ID", adContainer.getWidth());
        adLayout.setListener(new FiveAdLogListener() {
            @Override
            public void onAdLoaded(FiveAdInterface fad) {
                super.onAdLoaded(fad);
                // A load that finishes after the dialog was detached or paused is dropped, not
                // attached.
                if (!ChipResultDialog3.this.isAdded()) {
                    return;
                }
                if (!ChipResultDialog3.this.isResumed()) {
                    return;
                }

                // With two or more children the container is cleared. The new ad goes in at index
                // 0, so any single existing child stays in place and is drawn above the ad.
                if (adContainer.getChildCount() > 1) {
                    adContainer.removeAllViews();
                }
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adLayout, 0);
            }

            @Override
            public void onAdFailed(FiveAdInterface ad) {
            }
        });

        adLayout.c();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener != null) {
            listener.onDismissed();
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public final void showAdsLayout() {
        layoutAds.setVisibility(View.VISIBLE);
        layoutResult.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing the container first means repeated calls (premium start, then OK) leave one banner,
     * not a stack of them.
     */
    public final void showResultBanner() {
        layoutAds.setVisibility(View.INVISIBLE);
        layoutResult.setVisibility(View.VISIBLE);
        BannerAdsView adsView = new BannerAdsView(getContext());
        bannerContainer.removeAllViews();
        bannerContainer.addView(adsView);

        // addView without parameters gives the child FrameLayout.LayoutParams, which makes this
        // cast hold; the banner is then made wrap-content and centred in the container.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adsView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        adsView.setLayoutParams(params);

        adsView.setAdConfig(AdSize.BANNER, "BANNER_KARAOKE_CHIP_RESULT");
    }
}
