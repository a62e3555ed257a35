/*
 * Draws one selectable item: an icon loaded by Picasso and a point label. setResources must come
 * before setData, because setView returns without drawing while the Resources or Picasso reference
 * is missing, and a later setResources call does not redraw. A click on the icon passes the
 * current GiftItem to the EmotionClickListener.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.GiftItem;

import java.lang.ref.WeakReference;

import yudo.work.saitosan.R;

/**
 * A single emotion icon with its point cost. The data, resources and Picasso are held through weak
 * references. If any of them is collected, setView does nothing and clicks are ignored.
 */
public class TimelineSelectableEmotionView extends LinearLayout {
	public WeakReference<GiftItem> emotionRef;
	public WeakReference<Resources> resourcesRef;
	public WeakReference<Picasso> loaderRef;
	public EmotionClickListener listener;
	
	public interface EmotionClickListener {
		public void onEmotionClick(GiftItem emotion);
	}
	
	public ImageView iconImage;
	public TextView pointText;

	@TargetApi(11)
	public TimelineSelectableEmotionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}

	public TimelineSelectableEmotionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}
	
	public TimelineSelectableEmotionView(Context context) {
		super(context);
		
		initView(context);
	}
	
	public final void initView(Context context) {
		removeAllViews();
		View root = LinearLayout.inflate(getContext(), R.layout.view_timeline_selectable_emotion, this);
		iconImage = (ImageView) root.findViewById(R.id.Image_Icon);
		pointText = (TextView) root.findViewById(R.id.Text_Point);
		if (emotionRef != null) {
			setView(emotionRef.get());
		}
		iconImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GiftItem emotion = null; 
				if (emotionRef != null) {
					emotion = emotionRef.get();
				}
				if (listener != null && emotion != null) {
					listener.onEmotionClick(emotion);
				} 
			}
		});
	}
	
	public void setResources(Resources res, Picasso loader) {
		resourcesRef = new WeakReference<Resources>(res);
		loaderRef = new WeakReference<Picasso>(loader);
	}
	
	public void setData(GiftItem emotion) {
		emotionRef = new WeakReference<GiftItem>(emotion);
		setView(emotion);
	}
	
	public void setListener(EmotionClickListener listener) {
		this.listener = listener;
	}
	
	public void setView(GiftItem emotion) {
		if (emotion == null) {
			return;
		}
		
		if (resourcesRef == null || loaderRef == null 
				|| resourcesRef.get() == null || loaderRef.get() == null) {
			return;
		}
		// Guards against a call made before the layout has been inflated.
		if (pointText == null || iconImage == null) {
			return;
		}
		
		// An item id of 0 shows the not-set text and a fixed image instead of loading an icon.
		if (emotion.itemId == 0) {
			pointText.setText(resourcesRef.get().getString(R.string.timeline_emotion_not_set));
			iconImage.setImageResource(R.drawable.no_present);
			
			return;
		}
		
		// INVISIBLE rather than GONE keeps the label's space, so icons line up whether or not they
		// have a price.
		if (emotion.point <= 0) {
			pointText.setVisibility(View.INVISIBLE);
		} else {
			pointText.setVisibility(View.VISIBLE);
			pointText.setText(String.format(resourcesRef.get().getString(R.string.timeline_emotion_cost_point), emotion.point));
		}
		RequestCreator request = loaderRef.get().load(emotion.icon);
		// The image is scaled to 200 by 200 only when the source is larger; onlyScaleDown leaves
		// smaller sources at their own size.
		request.resize(200, 200);
		request.onlyScaleDown();
		request.into(iconImage);
	}
}
