/*
 * Hosts the account deletion screen: createIntent builds the launch intent, and onCreate inflates
 * the layout, titles the shared header fragment and hides its profile button.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class
LeaveSaitoActivity
    extends BaseActivity
{
    public static Intent
    createIntent(Activity owner) {
        // A null owner yields a null intent, so callers must check before starting it.
        if (null == owner)
            return null;
        return new Intent(owner, LeaveSaitoActivity.class);
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_leave_saito);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle (getString (R.string.menu_account_delete));
        header.showProfileButton (View.INVISIBLE);
    }
}
