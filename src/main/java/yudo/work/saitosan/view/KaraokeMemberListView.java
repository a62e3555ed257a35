/*
 * Overlay panel that lists the members of the current karaoke room and appears and disappears with
 * a short fade-and-slide animation. initView inflates the layout, binds a KaraokeMemberListAdapter
 * to the list, and makes the title icon hide the panel. The shown flag records the intended state.
 * show and hideAnimated return early when the panel is already in the requested state, and the
 * animation end callbacks check shown, so a reversed request made mid-animation wins.
 * refreshContent updates the title and member count from RoomSession only while the panel is
 * showing. Tapping a member passes that member's id to the listener.
 */
package yudo.work.saitosan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.karaoke.live.RoomSession;
import app.model.user.User;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.KaraokeMemberListAdapter;

public class KaraokeMemberListView extends FrameLayout implements AdapterView.OnItemClickListener {
	
	public interface MemberSelectListener {
		void onMemberSelected(String memberId);
	}
	
	
	public TextView titleView;
	public TextView memberCountView;
	public KaraokeMemberListAdapter adapter;
	public MemberSelectListener listener;
	public boolean shown;
	

	@TargetApi(11)
	public KaraokeMemberListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public KaraokeMemberListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public final void initView(Context context) {
		View view = FrameLayout.inflate(context, R.layout.view_karaoke_member_list, this);
		
		View backgroundView = view.findViewById(R.id.Image_Title_Icon);
		backgroundView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KaraokeMemberListView.this.hideAnimated();
			}
		});
		
		titleView = (TextView) view.findViewById(R.id.Text_Title);
		memberCountView = (TextView) view.findViewById(R.id.Text_MemberCount);
		ListView memberListView = view.findViewById(R.id.ListView_Users);
		adapter = new KaraokeMemberListAdapter(context);
		memberListView.setAdapter(adapter);
		memberListView.setOnItemClickListener(this);
	}
	
	public boolean isShowing() {
		// During a hide animation the view is still VISIBLE but shown is false, so the panel
		// already counts as not showing.
		return (this.getVisibility() == View.VISIBLE) && (shown == true);
	}
	
	public void refreshContent() {
		if (!isShowing())
			return;
		
		adapter.notifyDataSetChanged();
		RoomSession room = RoomSession.getInstance();
		titleView.setText(room.roomName);
		// The count comes from adapter.getCount right after notifyDataSetChanged, so it matches
		// the refreshed list.
		memberCountView.setText(String.format(getContext().getString(R.string.karaoke_active_member_count), adapter.getCount()));
	}
	
	public void setListener(MemberSelectListener listener) {
		this.listener = listener;
	}
	
	private static final int ANIMATION_DURATION = 190;
	
	private int getTranslateDistance() {
		int height = getHeight();
		
		// Slides by a fifth of the height, for example 200px for a 1000px view. Before the first
		// layout the height is 0, so a fixed 300px is used instead.
		return (height == 0) ? 300 : (height / 5); 
	}

	public void show() {
		if (shown)
			return;
		
		shown = true;
		setVisibility(View.VISIBLE);

		// shown is set before the cancel, so the end callback of an interrupted hide finds shown
		// true and does not set the view to GONE. Alpha and translation are then reset to the
		// starting position.
		animate().cancel();
		setAlpha(0f);
		setTranslationY(getTranslateDistance());
		animate().setDuration(ANIMATION_DURATION)
				.setInterpolator(new DecelerateInterpolator())
				.alpha(1f)
				.translationY(0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (shown) {
							setVisibility(View.VISIBLE);
							setTranslationY(0f);
						}
					}
				});

		// Runs after shown is set, so the isShowing check inside refreshContent passes.
		refreshContent();
	}
	
	public void hideAnimated() {
		if (!shown)
			return;							

		// Cleared before cancelling, so the end callback of an interrupted show sees shown false
		// and skips forcing the view visible.
		shown = false;
		
		animate().cancel();
		animate().setDuration(ANIMATION_DURATION)
				.setInterpolator(new AccelerateInterpolator())
				.alpha(0f)
				.translationY(getTranslateDistance())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (!shown) {
							setVisibility(View.GONE);
						}
					}
				});
	}

	public void hideImmediately() {
		// Has no early return, so it also works as a reset when the panel was never shown.
		shown = false;		
		animate().cancel();		
		setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = (User) adapter.getItem(position);
		
		// A null item from the adapter is ignored and nothing is reported.
		if (user == null)
			return;
		
		if (listener != null)
			listener.onMemberSelected(user.id);
	}

}
