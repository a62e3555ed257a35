/*
 * Shows the block list screen: createIntent builds the launch Intent, and onCreate keeps the soft
 * keyboard hidden, inflates the block list layout, then sets the header fragment's title and hides
 * its profile button.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class BlockListActivity extends BaseActivity {

	public static Intent createIntent(Activity act) {

		// A null caller yields a null Intent, so callers must check before starting it.
		if(act == null)
			return null;

		return new Intent(act, BlockListActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_my_block_list);
		
		HeaderFragment header = (HeaderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.Fragment_Header);
		header.setTitle(getString(R.string.block_list));
		header.showProfileButton(View.GONE);
	}
}
