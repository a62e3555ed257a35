/*
 * Shows the user's point balance above a scrolling set of chip tiles, one per shop item. Any
 * change to the data, the balance or visibility rebuilds the whole set of tiles. A list given
 * while the view is hidden is only stored, and is built later by show() or setUserPoint(). Each
 * tile shows its price in red when the balance is below that price and in white otherwise. A tap
 * on a tile is forwarded to the click listener only if one is set.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.AndroidUtils;
import app.model2.ShopItem;

import java.util.ArrayList;
import java.util.Arrays;

import yudo.work.saitosan.R;

/**
 * チップリストView
 */
public class ChipListView extends FrameLayout {
	private Picasso imageLoader;

	private Resources			resources;
	private ScrollView			scrollView;
	private ViewGroup			chipsRoot;
	private TextView			pointText;
	private View				rootView;
	private ArrayList<ShopItem>	chipList;
	private ChipClickListener	listener;

	/**
	 * Compared with each chip's price while the tiles are built, so a new value needs a rebuild to
	 * update the colours.
	 */
	private int userPoint;

	/**
	 * The bottom padding value last requested, kept so it is not lost if the scroll view is not
	 * yet found.
	 */
	private int scrollBottomPadding = 0;

	public ChipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ChipListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void addChipView(final ShopItem chip) {
		final View chipView = FrameLayout.inflate(getContext(), R.layout.view_chip_icon_price, null);
		// The tile is inflated without a parent, so it only receives layout params when it is
		// added here. The params are therefore read after addView and then set to wrap content.
		chipsRoot.addView(chipView);
		chipView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyChipClick(chip);
			}});

		final ViewGroup.LayoutParams lp = chipView.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
		chipView.setLayoutParams(lp);

		int margin = AndroidUtils.dpToPx(getContext(), 8);
		chipView.setPadding(margin, margin, margin, margin);

		final TextView priceText = chipView.findViewById(R.id.Text_Price);
		priceText.setText(String.format(resources.getString(R.string.chip_price_pt), chip.point));

		// Equal values count as affordable. For example, 100 points and a price of 100 give white
		// text, and 99 points give red.
		if (userPoint < chip.point) {
			priceText.setTextColor(resources.getColor(R.color.text_meat_red));
		} else {
			priceText.setTextColor(resources.getColor(R.color.text_white));
		}

		final View progress = chipView.findViewById(R.id.Progress_Small);
		final ImageView chipImage = chipView.findViewById(R.id.Image_Chip);
		progress.setVisibility(View.VISIBLE);

		// The icon is loaded at 150 x 150 and only ever shrunk. The spinner is hidden on success
		// only.
		final RequestCreator request = imageLoader.load(chip.getIcon());
		request.resize(150, 150);
		request.onlyScaleDown();
		request.into(chipImage, new Callback() {
			@Override
			public void onSuccess() {
				progress.setVisibility(View.GONE);
			}
			@Override
			public void onError(Exception e) {
			}});
	}

	public int getItemSize() {
		// A fixed value that does not depend on the inflated layout.
		return 76;
	}

	private void refreshChips() {
		// Removing all tiles first stops repeated calls from adding duplicates. A null or empty
		// list leaves the container empty.
		chipsRoot.removeAllViews();
		if (chipList == null || chipList.size() == 0) return;
		int i, len;
		for (i = 0, len = chipList.size(); i < len; ++i) {
			addChipView(chipList.get(i));
		}
	}

	public void hide() {
		setVisibility(GONE);
	}

	private void initViews(Context context) {
		imageLoader = Picasso.get();
		resources = context.getResources();

		rootView = inflate(getContext(), R.layout.view_chip_list, this);
		pointText = rootView.findViewById(R.id.Text_Point);
		scrollView = rootView.findViewById(R.id.Scroll_View);
		chipsRoot = rootView.findViewById(R.id.Layout_Chips_Root);

		chipsRoot.removeAllViews();

		// Applies the field's starting value of 0 once the scroll view exists.
		setScrollViewBottomPadding(scrollBottomPadding);
	}

	/**
	 * The value is stored first, then passed through AndroidUtils.scaleByDensityDpi and used as
	 * the scroll view's bottom padding. Left, top and right padding are set to zero.
	 */
	public void setScrollViewBottomPadding(int paddingDp) {
		scrollBottomPadding = paddingDp;

		if (scrollView != null) {
			final int bottomPadding = AndroidUtils.scaleByDensityDpi(paddingDp, getContext());
			scrollView.setPadding(0, 0, 0, bottomPadding);
		}
	}

	private void notifyChipClick(ShopItem chip) {
		if (listener != null) {
			listener.onChipClick(chip);
		}
	}

	public void setBgColor(int color) {
		super.setBackgroundColor(color);
		rootView.setBackgroundColor(color);
	}

	public void setChipDatas(ArrayList<ShopItem> list) {
		chipList = list;
		// The tiles are rebuilt only when the view is visible. Otherwise the list waits for show()
		// or setUserPoint() to build it.
		if (getVisibility() == View.VISIBLE) {
			refreshChips();
		}
	}

	public void setChipDatas(ShopItem[] chips) {
		// A null array is ignored and the previous list is kept. Other arrays are copied into a
		// new list.
		if (chips == null) return;

		ArrayList<ShopItem> list = new ArrayList<>(Arrays.asList(chips));
		setChipDatas(list);
	}

	public void setListener(ChipClickListener listener) {
		this.listener = listener;
	}

	public void setUserPoint(int point) {
		userPoint = point;
		pointText.setText(String.format(resources.getString(R.string.user_having_point), point));
		// Rebuilds at once, even when hidden, so every price colour matches the new balance.
		refreshChips();
	}

	public void show(int point) {
		// The view becomes visible before the tiles are built, so setUserPoint() then builds them
		// with the new balance.
		setVisibility(VISIBLE);
		setUserPoint(point);
		refreshChips();
	}

	public interface ChipClickListener {
		void onChipClick(ShopItem chip);
	}
}
