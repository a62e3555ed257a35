/*
 * Shows a single text item (header, title, date and message) using a header fragment and a body
 * fragment. createIntent stores each non-null argument as an extra under a fixed key, and onCreate
 * reads the same keys back. An argument that was left out is read back as null by getString.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.TextDetailFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class TextDetailActivity extends BaseActivity{
	/**
	 * Returns null when activity is null, so callers must check the result before starting it;
	 * null text arguments are simply not added to the intent.
	 */
	public static Intent createIntent(Activity activity, String header, String title, String date, String msg){
		if(activity == null) return null;
		Intent intent = new Intent(activity, TextDetailActivity.class);
		if(header != null) intent.putExtra("header", header);
		if(title != null) intent.putExtra("textTitle", title);
		if(date != null) intent.putExtra("textDate", date);
		if(msg != null) intent.putExtra("textMessage", msg);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requiresSession = false;
		setContentView(R.layout.activity_text_detail);

		HeaderFragment header = (HeaderFragment) 
			getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
		header.showProfileButton(View.INVISIBLE);

		Bundle bdl = getIntent().getExtras();
		// With no extras at all, the header keeps its default title and the body fragment is never
		// filled in.
		if(bdl == null)return;
		header.setTitle(bdl.getString("header"));

		TextDetailFragment body = (TextDetailFragment) 
			getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
		body.showDetails(
			bdl.getString("textTitle"),
			bdl.getString("textDate"),
			bdl.getString("textMessage")
		);
	}

}
