/*
 * Watch list screen that needs a UserProfile passed in through the intent. createIntent adds the
 * profile as an extra when it is non-null, and onCreate reads it back before building the layout
 * and header.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.model.UserProfile;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * ウォッチリスト画面
 */
public class WatchListActivity extends BaseActivity{
	public UserProfile userData;

	/**
	 * インテントの作成
	 */
	public static Intent createIntent(Activity parent, UserProfile u){
		// Returns null for a null parent. A null profile gives an intent that this screen will not
		// lay out.
		if(parent == null) return null;
		Intent intent = new Intent(parent, WatchListActivity.class);
		if(u != null) intent.putExtra("userData", u);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//インテントデータからのユーザーデータ取得
		Bundle bdl = getIntent().getExtras();
		userData = (bdl != null)? (UserProfile)bdl.getSerializable("userData") : null;
		// Without user data, onCreate returns before setContentView, so no layout is set and the
		// header is never configured.
		if(userData == null)return;

		//本文フレームのセット
		setContentView(R.layout.activity_my_watch_list);

		//ヘッダーフレームの取得
		HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
		header.setTitle(getString(R.string.watch_title));
		header.showProfileButton(View.INVISIBLE);
	}
}
