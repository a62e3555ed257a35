/*
 * Karaoke room list with an animated background and a looping sound. onCreate starts the
 * background frame animation, sets up the header, loads the loop into a SoundPlayer and trims the
 * song cache. onResume starts the loop and onPause stops it, so it plays only while the screen is
 * in the foreground. onDestroy releases the player.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import app.karaoke.model.SongMasterData;
import app.sound.SoundPlayer;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.KaraokeHeaderFragment;

public class KaraokeListActivity extends KaraokeBaseActivity {
    /**
     * Created in onCreate; onPause, onResume and onDestroy use it without a null check.
     */
    public SoundPlayer soundPlayer;

    public static Intent createIntent(Activity context) {
        if (context == null) return  null;
        Intent intent = new Intent(context, KaraokeListActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_karaoke_list);

        ImageView bg = findViewById(R.id.Anim_Bg);
        // The cast requires the ImageView's drawable in the layout to be an AnimationDrawable.
        AnimationDrawable anim = (AnimationDrawable)bg.getDrawable();
        anim.start();

        FragmentManager manager = getSupportFragmentManager();
        KaraokeHeaderFragment fragment = (KaraokeHeaderFragment)manager.findFragmentById(R.id.Fragment_Header);
        fragment.setTitle(getString(R.string.karaoke_room_list_title));
        fragment.setButtonType(KaraokeHeaderFragment.ButtonType.Profile);
        fragment.setButtonsEnabled(true);

        soundPlayer = new SoundPlayer(this);
        // Loaded here so that the play call in onResume, which always follows onCreate, finds the
        // sound ready.
        soundPlayer.loadSounds(R.raw.karaoke_saboshi_loop);

        SongMasterData.deleteDeprecatedFiles();
        // Deprecated files are deleted first, and then the cache is trimmed to the 50000000L
        // limit.
        SongMasterData.clearCacheToLimit(50000000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        soundPlayer.stopAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 loops the track endlessly
        soundPlayer.play(R.raw.karaoke_saboshi_loop, 0.5f, -1);
    }

    @Override
    public void onDestroy() {
        // The player is released before super.onDestroy().
        soundPlayer.release();
        super.onDestroy();
    }
}
