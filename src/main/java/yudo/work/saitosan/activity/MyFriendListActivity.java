/*
 * Shows the user's friend list under the shared header. The header's profile button gets a help
 * drawable, and its click opens the FAQ page through openUrl.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class
MyFriendListActivity
    extends BaseActivity
{

    public static Intent
    createIntent(Activity owner) {
        // A null owner yields null rather than an intent.
        if (null == owner)
            return null;
        return new Intent(owner, MyFriendListActivity.class);
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_my_friend_list);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.friend_title));
        header.showProfileButton(View.INVISIBLE);
        header.setProfileButtonResource(R.drawable.button_faq);
        header.setProfileClickListener(new View.OnClickListener() {
            @Override
            public void
            onClick(View v) {
                openUrl("https://help.example/faq");
            }
        });
    }
}
