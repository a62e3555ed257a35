/*
 * Plays an intro sound while the karaoke top screen is visible: it is loaded once in onCreate,
 * played on each resume and stopped on each pause. On destroy the activity releases the player and
 * clears the room session and song master data singletons.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;

import app.karaoke.live.RoomSession;
import app.karaoke.model.SongMasterData;
import app.sound.SoundPlayer;

import yudo.work.saitosan.R;

public class KaraokeTopActivity extends BaseActivity {

    public SoundPlayer _soundPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_karaoke_top);
        _soundPlayer = new SoundPlayer(this);
        _soundPlayer.loadSounds(R.raw.karaoke_beginning);
    }

    @Override
    public void onDestroy() {
        _soundPlayer.release();
        RoomSession.clearInstance();
        SongMasterData.releaseInstance();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        _soundPlayer.stopAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        _soundPlayer.playSound(R.raw.karaoke_beginning, 0);
    }

}
