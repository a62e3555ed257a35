/*
 * Shows the result of an exchange for one ExchangeItem. createIntent stores an item under
 * "excItem", and onCreate reads it back to title the header and pass it to the body fragment's
 * showResult. Both fragments are declared in the inflated layout, so they are looked up by id only
 * after setContentView.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import app.model.ExchangeItem;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ExchangeResultFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class ExchangeResultActivity extends BaseActivity {

    public static Intent createIntent(Activity context, ExchangeItem excItem) {
        if (context == null) return null;
        Intent intent = new Intent(context, ExchangeResultActivity.class);

        // Stores a new ExchangeItem built from excItem, under the same "excItem" key that onCreate
        // reads with getSerializable.
        intent.putExtra("excItem", new ExchangeItem(excItem));

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_exchange_result);

        FragmentManager manager = getSupportFragmentManager();
        HeaderFragment fragment = (HeaderFragment)manager.findFragmentById(R.id.Fragment_Header);
        // The header is set up before the extras check, so its profile button is hidden even when
        // no item arrives.
        fragment.showProfileButton(View.INVISIBLE);

        Bundle data = getIntent().getExtras();
        // Without extras the layout stays up with no title or result.
        if (data == null) return;
        ExchangeItem item = (ExchangeItem)data.getSerializable("excItem");
        fragment.setTitle(item.name);

        ExchangeResultFragment bodyFragment = (ExchangeResultFragment)manager.findFragmentById(R.id.Fragment_Body);
        bodyFragment.showResult(item);
    }
}
