/*
 * Shows the user's point balance and a row of chip views, one per ShopItem, where each chip is
 * tapped to cycle a count. setChipDatas builds the child views and a selectedCounts array that
 * share their indexes with chipDatas. Each child reports taps back through onSelect with its
 * index. Every count change or reset calls notifyCostChanged, which passes a total to the
 * CostListener. The selection can be read as ChipItem objects, as a point cost or as a
 * brace-wrapped string keyed by chip id, and each of these reads only chips whose count is above
 * zero.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.AndroidUtils;

import app.model.ChipItem;
import app.model2.ShopItem;

import java.util.ArrayList;
import java.util.Locale;

import yudo.work.saitosan.R;

public class SelectChipItemView extends LinearLayout implements ChipItemSelectCountView.SelectCountListener {
	public Resources resources;
	public TextView pointText;
	public ViewGroup chipsLayout;
	
	/**
	 * Parallel to chipDatas and selectedCounts: position i holds the view for chip i.
	 */
	public ArrayList<ChipItemSelectCountView> chipViews;
	public ArrayList<ShopItem> chipDatas;
	/**
	 * Number chosen of each chip, from 0 to 5; setChipDatas and resetCounts both replace it with
	 * an array of zeros.
	 */
	public int[] selectedCounts;

	public CostListener listener;

	public interface CostListener {
		public void onCostChanged(int cost);
	}
	
	@TargetApi(11)
	public SelectChipItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SelectChipItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public final void initView(Context context) {
		resources = context.getResources();
		View view = LinearLayout.inflate(getContext(), R.layout.view_select_chip, this);
		pointText = (TextView) view.findViewById(R.id.Text_Point);
		chipsLayout = (ViewGroup) view.findViewById(R.id.Layout_Chips_Root);
		// Starts the chip container empty; setChipDatas fills it.
		chipsLayout.removeAllViews();		
	}
	
	public void setPointText(int point) {
		pointText.setText(String.format(resources.getString(R.string.user_having_point), point));
	}
	
	public void setChipDatas(ArrayList<ShopItem> datas) {
		chipDatas = datas;
		// A null or empty list returns before touching the views, so earlier chip views and counts
		// stay in place.
		if (chipDatas == null || chipDatas.size() == 0) {
			return;
		}
		
		selectedCounts = new int[chipDatas.size()];
		chipsLayout.removeAllViews();
		chipViews = new ArrayList<ChipItemSelectCountView>();

		for (int cnt = 0;cnt < chipDatas.size();++cnt) {
			ChipItemSelectCountView itv = new ChipItemSelectCountView(getContext());
			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// A margin of 2 density-independent units, scaled to pixels for this screen.
			int margin = (int) AndroidUtils.scaleByDensityDpi(2, getContext());
			lp.setMargins(margin, margin, margin, margin);
			chipsLayout.addView(itv, lp);
			chipViews.add(itv);
			// The view gets its index so that onSelect can address selectedCounts and
			// chipViews.
			itv.bind(this, cnt, chipDatas.get(cnt));
		}
	}
	
	public final void notifyCostChanged() {
		if (listener == null) {
			return;
		}
		
		// The total sent is the sum of the selected counts, e.g. counts 2 and 3 give 5.
		int cost = 0;
		ArrayList<ChipItem> chips = getSelectedChips();
		if (chips != null) {
			for (ChipItem chip : chips) {
				cost += chip.count;
			}
		}
		
		listener.onCostChanged(cost);
	}
	
	public void setListener(CostListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Pushes selectedCounts back into the child views, e.g. after resetCounts has replaced the
	 * array.
	 */
	public final void syncChipCounts() {
		if (chipDatas == null || chipDatas.size() == 0) {
			return;
		}
		
		for (int cnt = 0;cnt < chipViews.size();++cnt) {
			ChipItemSelectCountView itv = chipViews.get(cnt);
			itv.setSelectedCount(selectedCounts[cnt]);
		}
	}
	
	/**
	 * Called by the child view bound with this index, so the index always falls within
	 * selectedCounts and chipViews.
	 */
	@Override
	public void onSelect(int index, ShopItem chip) {
		// Counts cycle from 0 up to 5, then wrap back to 0
		int count = selectedCounts[index];
		if (count < 5) {
			++count;
		} else {
			count = 0;
		}
			
		// Both the array and the tapped view are updated before notifying, so the listener sees
		// the new total.
		selectedCounts[index] = count;		
		chipViews.get(index).setSelectedCount(count);
		
		notifyCostChanged();
	}
	
	/**
	 * Positions whose count is above zero, in ascending order; the list is empty when no counts
	 * exist yet.
	 */
	private ArrayList<Integer> getSelectedChipIndexs() {
		ArrayList<Integer> indexs = new ArrayList<Integer>();
		if (selectedCounts != null && selectedCounts.length > 0) {
			for (int cnt = 0;cnt < selectedCounts.length;++cnt) {
				if (selectedCounts[cnt] > 0) {
					indexs.add(cnt);
				}
			}
		}
		
		return indexs;
	}
	
	public int getSelectedChipsCost() {
		if (chipDatas == null || chipDatas.size() == 0) {
			return 0;
		}
		
		ArrayList<Integer> selectedIndexs = getSelectedChipIndexs();
		if (selectedIndexs.size() == 0) {
			return 0;
		}
		
		int cost = 0;
		for (int cnt = 0;cnt < selectedIndexs.size();++cnt) {
			int index = selectedIndexs.get(cnt);
			// Each selected chip adds its point price times its count, e.g. point 30 with count 2
			// adds 60.
			cost += (chipDatas.get(index).point * selectedCounts[index]);
		}
		
		return cost;
	}
	
	/**
	 * Builds one ChipItem per selected chip with its id and count; when nothing is selected it
	 * returns an empty list, never null.
	 */
	public ArrayList<ChipItem> getSelectedChips() {
		ArrayList<ChipItem> ret = new ArrayList<ChipItem>();
		ArrayList<Integer> selectedIndexs = getSelectedChipIndexs();
		if (selectedIndexs.size() == 0) {
			return ret;
		}
		
		for (int cnt = 0;cnt < selectedIndexs.size();++cnt) {
			int index = selectedIndexs.get(cnt);
			ChipItem chip = new ChipItem();
			chip.chipId = chipDatas.get(index).chipId;
			chip.count = selectedCounts[index];
			ret.add(chip);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when there are no chips or none are selected; otherwise the entries are joined
	 * with ", " inside braces, e.g. {"a":2, "b":1} for chip ids a and b.
	 */
	public String getSelectedChipJsonArray() {
		if (chipDatas == null || chipDatas.size() == 0) {
			return null;
		}
		
		ArrayList<Integer> selectedIndexs = getSelectedChipIndexs();
		if (selectedIndexs.size() == 0) {
			return null;
		}
		
		String ret = "{" + toJsonEntry(selectedIndexs.get(0));
		for (int cnt = 1;cnt < selectedIndexs.size();++cnt) {
			ret += (", " + toJsonEntry(selectedIndexs.get(cnt)));
		}
		
		ret += "}";
		
		return ret;
	}
	
	public final String toJsonEntry(int index) {
		// Locale.US keeps the count in ASCII digits whatever the device locale.
		return String.format(Locale.US, "\"%s\":%d", chipDatas.get(index).chipId, selectedCounts[index]);
	}
	
	public void resetCounts() {
		if (chipDatas == null || chipDatas.size() == 0) {
			return;
		}
		
		// A fresh array holds only zeros; syncChipCounts then updates each view, and the listener
		// receives 0.
		selectedCounts = new int[chipDatas.size()];
		syncChipCounts();
		
		notifyCostChanged();
	}
	
	/**
	 * Makes the view visible and refreshes the balance text.
	 */
	public void showWithPoint(int point) {
		setVisibility(View.VISIBLE);
		setPointText(point);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
}
