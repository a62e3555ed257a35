/*
 * Opens a live room as a viewer. The room id and a share-link flag travel as intent extras.
 * onCreate finishes unless there is an extra bundle with a positive room id. It then sets the
 * guest layout, passes the id and flag to the shared broadcast state, and routes audio to the
 * speaker in normal mode.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import app.live.BroadcastState;

import yudo.work.saitosan.R;

// LiveBaseActivity extends BaseActivity
public class
LiveWatchActivity
    extends LiveBaseActivity
{

    public static Intent
    createIntent(Activity owner, int room_id) {

        // Plain launches are marked as not coming from a share link.
        return createIntentWithShareFlag (owner, room_id, false);
    }


    public static Intent
    createIntentWithShareFlag(Activity owner, int room_id, boolean shared) {
        if (null == owner)
            return null;

        Intent  intent = new Intent(owner, LiveWatchActivity.class);
        intent.putExtra ("KEY_LIVE_ROOM_ID", room_id);
        intent.putExtra ("KEY_FROM_SHARE_LINK", shared);
        return intent;
    }

    @Override
    public void
    finish() {
        super.finish();
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);

        Bundle  extras = getIntent().getExtras();
        if (null == extras) {
            finish();
            return;
        }

        int         room_id = extras.getInt("KEY_LIVE_ROOM_ID", 0);

        // A missing id reads as 0 and is rejected, as is any negative id, before any layout is
        // set.
        if (0 >= room_id) {
            finish();
            return;
        }
        setContentView(R.layout.activity_live_guest);

        boolean from_share = extras.getBoolean ("KEY_FROM_SHARE_LINK", false);
        BroadcastState.getInstance().setStreamState(room_id, from_share);

        AudioManager    audio_mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        audio_mgr.setMode (AudioManager.MODE_NORMAL);
        audio_mgr.setSpeakerphoneOn (true);
    }


    @Override
    public void
    onResume() {
        super.onResume();
    }

    @Override
    public void
    onDestroy() {
        super.onDestroy();
    }
}
