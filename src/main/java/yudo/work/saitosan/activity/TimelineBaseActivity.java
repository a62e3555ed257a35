/*
 * Shared base for the timeline screens. It hides the soft keyboard on creation and gives
 * subclasses a helper that puts the timeline title into the header fragment.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.TimelineHeaderFragment;

/**
 * タイムライン共通クラス
 */
public class TimelineBaseActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * ヘッダーにタイムラインのタイトルを設定する
	 */
	public void setHeaderTitle(){
		TimelineHeaderFragment header = (TimelineHeaderFragment)
			getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
		header.setTitle(getString(R.string.timeline_title));
	}
}
