/*
 * Karaoke room-creation screen. It extends KaraokeBaseActivity, so the audio reset runs first in
 * onCreate. createIntent returns null for a null context. onCreate hides the keyboard, inflates
 * the layout and titles the karaoke header.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.KaraokeHeaderFragment;

public class KaraokeCreateRoomActivity extends KaraokeBaseActivity {

    public static Intent createIntent(Activity context) {
        if (context == null) return  null;
        Intent intent = new Intent(context, KaraokeCreateRoomActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_karaoke_create_room);

        FragmentManager manager = getSupportFragmentManager();
        // The header is the karaoke variant, KaraokeHeaderFragment; no button type or enabled
        // state is set on it here.
        KaraokeHeaderFragment fragment = (KaraokeHeaderFragment)manager.findFragmentById(R.id.Fragment_Header);
        fragment.setTitle(getString(R.string.karaoke_create_room_header_title));
    }

}
