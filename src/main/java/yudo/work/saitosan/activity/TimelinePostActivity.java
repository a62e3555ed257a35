/*
 * Shows one timeline post. createIntent stores the post id under KEY_POST_ID, and onCreate hands
 * it to the body fragment.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.TimelinePostFragment;

/**
 * 個別の投稿
 */
public class TimelinePostActivity extends TimelineBaseActivity {

	/**
	 * インテントの作成
	 */
	public static Intent createIntent(Activity parent, int post_id){
		// Returns null for a null parent; post_id is stored as an int extra.
		if(parent == null) return null;
		Intent intent = new Intent(parent, TimelinePostActivity.class);
		intent.putExtra("KEY_POST_ID", post_id);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_post);
		setHeaderTitle();

		Bundle bundle = getIntent().getExtras();
		// With no extras, the fragment never gets an id. If there are extras but no KEY_POST_ID,
		// getInt falls back to 0, so the fragment receives setPostId(0).
		if(bundle == null) return;
		int postId = bundle.getInt("KEY_POST_ID", 0);

		TimelinePostFragment fragment =
			(TimelinePostFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
		fragment.setPostId(postId);
	}
}
