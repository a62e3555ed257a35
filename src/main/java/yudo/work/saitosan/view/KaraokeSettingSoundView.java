/*
 * Sound settings panel with two sliders, one for voice and one for music volume, whose progress is
 * forwarded to a SoundListener as it changes. show makes the panel visible and loads the current
 * levels from VoiceSoundMixer.voiceVolume and musicVolume into the sliders through setVolumes,
 * which skips any value outside 10 to 100. Tapping the title icon hides the panel.
 */
package yudo.work.saitosan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.xw.repo.BubbleSeekBar;

import app.karaoke.live.VoiceSoundMixer;

import yudo.work.saitosan.R;

/**
 * カラオケライブサウンド設定メニュー
 */
public class KaraokeSettingSoundView extends FrameLayout
{
    public BubbleSeekBar voiceSeekBar;
    public BubbleSeekBar musicSeekBar;
    /**
     * May stay null, and then slider changes are dropped.
     */
    public SoundListener listener;

    // コンストラクタ
    public KaraokeSettingSoundView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initViews(context);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public KaraokeSettingSoundView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        initViews(context);
    }

    // 隠す
    public void hide() { setVisibility(GONE); }

    // メソッド系
    public final void initViews(Context context)
    {
        View view = inflate(context, R.layout.view_karaoke_setting_sound, this);

        view.findViewById(R.id.Image_Title_Icon).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hiding only changes visibility. The slider values stay as they were until the
                // next show.
                hide();
            }
        }); // タイトルアイコンで閉じる

        this.voiceSeekBar = (BubbleSeekBar) view.findViewById(R.id.SeekBar_Voice);
        // Only the a callback forwards anything and b and c are left empty, so the listener sees
        // only the integer progress.
        this.voiceSeekBar.setOnProgressChangedListener(new BubbleSeekBar.k()
        {
            @Override
            public void a(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser)
            {
                if (listener == null) return;

                listener.onVoiceVolumeChanged(progress);
            }
            @Override
            public void b(BubbleSeekBar bar, int progress, float progressFloat) { }
            @Override
            public void c(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser) { }
        }); // 声量調整スライダー

        this.musicSeekBar = (BubbleSeekBar) view.findViewById(R.id.SeekBar_Music);
        // Same wiring as the voice slider, but it reports to onMusicVolumeChanged.
        this.musicSeekBar.setOnProgressChangedListener(new BubbleSeekBar.k()
        {
            @Override
            public void a(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser)
            {
                if (listener == null) return;

                listener.onMusicVolumeChanged(progress);
            }
            @Override
            public void b(BubbleSeekBar bar, int progress, float progressFloat) { }
            @Override
            public void c(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser) { }
        }); // 音楽音量調整スライダー
    }

    public boolean isPanelVisible()
    {
        return getVisibility() == VISIBLE;
    }
    // 10〜100の範囲内の値のみ反映する
    public void setVolumes(int v, int m)
    {
        if (v >= 10 && v <= 100)
        {
            voiceSeekBar.setProgress(v);
        }

        if (m >= 10 && m <= 100)
        {
            musicSeekBar.setProgress(m);
        }
    }
    public void show()
    {
        setVisibility(VISIBLE);
        // The levels are read from the mixer's static fields on every show, so a reopened panel
        // reflects the current values when they lie in range.
        setVolumes(VoiceSoundMixer.voiceVolume, VoiceSoundMixer.musicVolume);
    }
    public void setListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public interface SoundListener
    {
        public void onMusicVolumeChanged(int volume);
        public void onVoiceVolumeChanged(int volume);
    }
}
