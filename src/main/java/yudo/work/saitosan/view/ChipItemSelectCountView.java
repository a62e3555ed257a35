/*
 * Shows one tappable shop item tile with its icon, its price in points and a badge for the
 * selected count. bind() must run before any tap, because it stores the listener, index and item
 * that a tap passes back. bind() also clears the badge, formats the price and starts loading the
 * icon. A tap anywhere on the tile posts onSelect through a Handler instead of calling it
 * directly. The owner calls setSelectedCount() to show the current count.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.model2.ShopItem;

import yudo.work.saitosan.R;

public class ChipItemSelectCountView extends FrameLayout implements View.OnClickListener {

	private Picasso imageLoader;

	private ImageView chipImage;
	private TextView  priceText;
	private TextView  countText;
	private View      progressSmall;
	private View	  numberRoot;
	private Handler	  handler;

	private SelectCountListener listener;
	/**
	 * The position given to bind() and passed back unchanged in onSelect.
	 */
	private int		index;
	private ShopItem chipData;

	private Resources resources;

	public ChipItemSelectCountView(Context context) {
		super(context);
		initViews(context);
	}

	public ChipItemSelectCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ChipItemSelectCountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflating with this view as parent attaches the layout, so v is this view and a tap
		// anywhere on the tile reaches onClick.
		final View v = FrameLayout.inflate(getContext(), R.layout.view_chip_item_count, this);
		chipImage     = v.findViewById(R.id.Image_Chip);
		progressSmall = v.findViewById(R.id.Progress_Small);
		countText	  = v.findViewById(R.id.Text_Count);
		numberRoot	  = v.findViewById(R.id.View_NumberRoot);
		priceText	  = v.findViewById(R.id.Text_Price);

		handler = new Handler();

		v.setOnClickListener(this);

		imageLoader = Picasso.get();
		resources = context.getResources();
	}

	public void bind(SelectCountListener listener, int index, ShopItem chipData) {
		this.index = index;
		this.chipData = chipData;
		this.listener = listener;

		// Clears any badge from a previous binding before new data is shown.
		setSelectedCount(0);

		priceText.setText(String.format(resources.getString(R.string.chip_price_pt), chipData.point));

		// The spinner is hidden only when the icon loads. After a failed load it stays visible.
		progressSmall.setVisibility(View.VISIBLE);

		imageLoader.load(this.chipData.listIcon).into(chipImage, new Callback() {
			@Override
			public void onSuccess() {
				progressSmall.setVisibility(View.GONE);
			}

			@Override
			public void onError(Exception e) {}
		});
	}

	@Override
	public void onClick(View v) {
		// Posting runs the listener after the current click has been handled. It reads index and
		// chipData when it runs, so a bind() in between would send the newer values.
		handler.post(new Runnable() {
			public void run() {
				listener.onSelect(index, chipData);
			}
		});
	}

	/**
	 * A count of zero or less hides the whole badge; a positive count shows it with that number.
	 */
	public void setSelectedCount(int count) {
		if (count > 0) {
			countText.setText(Integer.toString(count));
			numberRoot.setVisibility(View.VISIBLE);
		} else {
			numberRoot.setVisibility(View.GONE);
		}
	}

	public interface SelectCountListener {
		void onSelect(int index, ShopItem chipData);
	}
}
