/*
 * Hosts the timeline and notice tabs under the timeline header. Tapping a tab swaps the body
 * fragment, and two badges show unread counts. onCreate selects the Timeline tab without touching
 * the badges, then clears both badges and requests the counts from timeline_news. lastViewedPostId
 * is set from outside through its setter and saved to preferences when the activity finishes.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.net.JsonClient;
import app.fragment.live.TimelineNoticeFragment;
import app.fragment.live.TimelineTopFragment;

import org.json.JSONObject;

import yudo.work.saitosan.R;

/**
 * タイムライン
 */
public class TimelineTopActivity extends TimelineBaseActivity {

	public enum TabType{
		Timeline, Notice
	}
	public ImageButton timelineTab, noticeTab;
	public TextView timelineBadge, noticeBadge;
	public int lastViewedPostId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_top);
		setHeaderTitle();

		timelineTab = (ImageButton) findViewById(R.id.Image_Tab_Timeline);
		noticeTab = (ImageButton) findViewById(R.id.Image_Tab_Notice);

		timelineBadge = (TextView) findViewById(R.id.Text_Timeline_Notify);
		noticeBadge = (TextView) findViewById(R.id.Text_Notice_Notify);

		timelineTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(TabType.Timeline, true);
			}
		});
		noticeTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(TabType.Notice, true);
			}
		});
		selectTab(TabType.Timeline, false);
		loadBadgeCounts(true);
	}

	/**
	 * タイムライン・お知らせを選択する
	 */
	public final void selectTab(TabType type, boolean updateFragment){
		boolean isTimeline = type == TabType.Timeline;
		timelineTab.setSelected(isTimeline);
		noticeTab.setSelected(type == TabType.Notice);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if(isTimeline){
			ft.replace(R.id.Fragment_Body, new TimelineTopFragment());
			if(updateFragment){
				noticeBadge.setVisibility(View.GONE);
			}
		}else{
			ft.replace(R.id.Fragment_Body, new TimelineNoticeFragment());
			if(updateFragment){
				timelineBadge.setVisibility(View.GONE);
			}
		}
		ft.commit();
	}

	/**
	 * バッジの未読数を取得
	 */
	public void loadBadgeCounts(boolean clear){
		// The badges are hidden before the in-flight check, so they are cleared even if this
		// request is skipped.
		if(clear){
			noticeBadge.setVisibility(View.GONE);
			timelineBadge.setVisibility(View.GONE);
		}
		if(activeRequest != null)return;
		activeRequest = app.getApiClient().newApiCall(handler, "timeline_news");
		activeRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError() {
				activeRequest = null;
			}
			@Override
			public void onSuccess(JSONObject json) {
				activeRequest = null;
				// Counts are capped at 999 for display. A server value of 1500 shows 999; a
				// missing key becomes 0 through optInt, and updateBadge then hides that badge.
				if (!isFinishing()) {
					updateBadge(
						noticeBadge,
						Math.min(999, json.optInt("notice_new"))
					);
					updateBadge(
						timelineBadge,
						Math.min(999, json.optInt("timeline_new"))
					);
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				onError();
			}

			@Override
			public void onCancel() {
				activeRequest = null;
			}
		});
		// The shout flag comes from preferences and is true if it was never set.
		activeRequest.putBoolean("shout",
			prefs.getBoolean("KEY_TIMELINE_SHOW_SHOUT", true));
		activeRequest.execute(false);
	}

	public void setLastViewedPostId(int lastViewedPostId) {
		this.lastViewedPostId = lastViewedPostId;
	}

	/**
	 * バッジの数値を設定する
	 */
	public final void updateBadge(TextView badge, int count){
		// Zero or negative counts hide the badge instead of showing a number.
		if(count <= 0){
			badge.setVisibility(View.GONE);
		}else{
			badge.setVisibility(View.VISIBLE);
			badge.setText(String.valueOf(count));
		}
	}

	@Override
	public void finish(){
		// The value is saved before super.finish; if the setter was never called, 0 is stored.
		prefs.edit().putInt("KEY_TIMELINE_LAST_VIEWED_POSTID", lastViewedPostId).apply();
		super.finish();
	}

}
