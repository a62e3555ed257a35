/*
 * Shows a toggleable panel of selectable items, always with a GiftItem.empty() entry first.
 * setEmotionDatas rebuilds the list and creates one TimelineSelectableEmotionView per item. Each
 * child gets the shared Resources and Picasso instance before its data, and each child's click is
 * forwarded to the EmotionSelectListener.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import app.model.GiftItem;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class TimelineSelectableEmotionsListView extends LinearLayout {
	public interface EmotionSelectListener {
		public void onEmotionSelected(GiftItem item);
	}
	
	public EmotionSelectListener listener;
	
	/**
	 * Holds strong references to the items, which each child keeps only weakly, so they stay
	 * reachable while shown.
	 */
	public ArrayList<GiftItem> emotions;
	public Resources resources;
	public Picasso imageLoader;
	public ViewGroup listLayout;
	
	@TargetApi(11)
	public TimelineSelectableEmotionsListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TimelineSelectableEmotionsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public final void init(Context context) {
		imageLoader = Picasso.get();
		resources = context.getResources();
		removeAllViews();
		View root = LinearLayout.inflate(getContext(), R.layout.view_timeline_selectable_emotions_list, this);
		listLayout = (ViewGroup) root.findViewById(R.id.Layout_Chips_Root);		
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	public void toggleVisibility() {
		if (getVisibility() == View.VISIBLE) {
			hide();
		} else {
			show();
		}
	}
	
	public void setEmotionDatas(ArrayList<GiftItem> datas) {
		emotions = new ArrayList<GiftItem>();
		// The empty entry comes first even when datas is null, so the list always has at least one
		// item.
		emotions.add(GiftItem.empty());
		if (datas != null) {
			emotions.addAll(datas);
		}
		
		listLayout.setVisibility(View.VISIBLE);
		listLayout.removeAllViews();
		
		for (int cnt = 0;cnt < emotions.size();++cnt) {
			TimelineSelectableEmotionView itv = new TimelineSelectableEmotionView(getContext());
			// Resources must be set before setData, since the child draws nothing without them.
			itv.setResources(resources, imageLoader);
			listLayout.addView(itv);
			itv.setData(emotions.get(cnt));
			itv.setListener(new TimelineSelectableEmotionView.EmotionClickListener() {
				
				@Override
				public void onEmotionClick(GiftItem emotion) {
					// The listener is read at click time, so setListener may be called after
					// setEmotionDatas.
					if (listener != null) {
						listener.onEmotionSelected(emotion);
					}
				}
			});
		}
	}
	
	public void setListener(EmotionSelectListener listener) {
		this.listener = listener;
	}
}
