/*
 * Mixes live microphone voice with decoded backing music into interleaved stereo 16-bit frames.
 * startMusic decodes a file through AacDecoder, and onDecoded stores the samples and reports
 * onMusicReady. start launches a 44100 Hz recorder with 1024-short chunks and sets up reverb, and
 * onMusicStarted records when and where playback began. Once music is both decoded and started,
 * each recorded chunk becomes a stereo voice frame and is paired with the matching slice of music.
 * That slice is aligned to playback time on the first frame, then scaled, summed and clamped
 * before onMixedAudio. stop cancels decoding and recording and frees the reverb.
 */
package app.karaoke.live;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Arrays;

import yudo.work.karaoke.SoundEffect;

import app.log2.Logger;

public class VoiceSoundMixer implements VoiceRecorder.RecorderListener, AacDecoder.DecodeListener {
    public enum MixerError {
        CanNotUseMic,
        DecodeFailure,
        Unknow
    }
    /**
     * The gains are static, so a volume set through the static setters applies to every mixer.
     */
    public static float voiceGain = 5f;
    public static float musicGain = 0.2f;

    // default value
    public static int voiceVolume = 60;
    public static int musicVolume = 50;

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        // The gain is linear in volume: 50 gives 0.2, 100 gives 0.4, and 0 mutes the music.
        musicGain = (float)(0.2f * (float) musicVolume / 50);
    }

    public static void setVoiceVolume(int volume) {
        voiceVolume = volume;
        // 50 gives 5.0 and 100 gives 10.0, so the voice is scaled far more than the music.
        voiceGain = (float)(5f * (float) voiceVolume / 50);
    }

    public boolean musicLoaded;

    public AacDecoder decoder;
    public VoiceRecorder recorder;
    public long reverbHandle;
    public int reverbEnabled;
    public short[] reverbLeft = new short[1024];
    public short[] reverbRight = new short[1024];

    public MixerListener listener;
    /**
     * Sized for one stereo frame made from a 1024-short mono chunk; onAudioData grows it if a
     * chunk is larger.
     */
    public short mixBuffer[] = new short[1024*2];
    public short musicData[] = null;
    public int musicOffset = 0;

    public interface MixerListener {
        void onMusicPrepare();  // before decode music
        void onMusicReady(short[] musicData);   // after decoded music
        void onError(MixerError error);
        void onMixedAudio(short[] data);
        void onFirstFrame();    // callback audio first frame 1 lan
        void onUnderrun();
    }

    /**
     * The Handler binds to the constructing thread's Looper, so the mixer must be built on a
     * thread that has one.
     */
    public Handler handler = new Handler();
    public boolean firstFrame = true;
    public boolean needsSync = true;
    public long startTimeNanos = 0;
    public int startPosition = 0;

    public VoiceSoundMixer(MixerListener listener) {
        this.listener = listener;
        decoder = new AacDecoder(handler, this);
        recorder = new VoiceRecorder(44100, 1024);
        recorder.setListener(this);
    }

    public void startMusic(String filePath) {
        listener.onMusicPrepare();

        musicLoaded = false;
        decoder.decode(filePath);
    }

    public void onMusicStarted(int position) {
        // This timestamp and position anchor the one-time alignment in onAudioData; until it is
        // set, every voice chunk is dropped.
        startTimeNanos = SystemClock.elapsedRealtimeNanos();
        startPosition = position;

        Logger.log("timeee","onMusicStarted: position: " + position + " time: " + startTimeNanos);
    }

    public void start() {
        Logger.log("timeee","start: " + SystemClock.elapsedRealtimeNanos());

        recorder.start();

        // RoomSession echoLevel is used as the reverb preset, and 0 means dry voice. The native
        // reverb handle is created once and freed in stop.
        reverbEnabled = RoomSession.getInstance().echoLevel;
        if(reverbHandle == 0) reverbHandle = SoundEffect.init();
    }

    public void stop(boolean yieldCPU) {
        Logger.log("VoiceSoundMixer","stop()");

        decoder.cancel();
        recorder.stop();

        musicData = null;

        if(reverbHandle != 0) {
            SoundEffect.release(reverbHandle);
            reverbHandle = 0;
        }
        // yieldCPU asks the VM for a collection after the large music array has been dropped.
        if(yieldCPU) System.gc();
    }

    @Override
    public void onStartFailed() {
        listener.onError(MixerError.CanNotUseMic);
    }

    @Override
    public void onRecordFinished() {
        Logger.log("VoiceSoundMixer","onVoiceRecoderFinish");
    }

    @Override
    public void onAudioData(short buffer[]) {
        // firstFrame is never reset in this class, so onFirstFrame fires once per mixer, even
        // before music is ready.
        if(firstFrame) {
            firstFrame = false;
            listener.onFirstFrame();
        }

        if(startTimeNanos == 0 || musicData == null) {
            Logger.log("timeee","onVoiceRecoderUpdate => skip because music not started");
            return;
        }

        // Stereo frame length: each mono sample becomes two shorts.
        int size = buffer.length * 2;
        if(mixBuffer.length < size) mixBuffer = new short[size];

        short[] voiceData = new short[size];

        applyReverb(buffer, voiceData, reverbEnabled);

        // If too little music is left for a full frame, the frame is dropped and onUnderrun is
        // reported. The first check uses the current musicOffset, before alignment moves it.
        if(musicData.length < musicOffset + size) {
            listener.onUnderrun();
            return;
        }

        if(needsSync) {
            long diff = SystemClock.elapsedRealtimeNanos() - startTimeNanos;

            // music position in shorts: 44100 Hz, 2 channels
            int offset = (int) (diff / 1E9f * 44100f * 2) + startPosition;
            size -= offset;

            // nhanh hon am thanh cho > offset are silence data
            int arrayOffset = 0;
            // Playback falls inside this frame. E.g. offset 500 with a 2048-short frame leaves
            // 1548 shorts of silence followed by the first 500 music shorts, and musicOffset
            // becomes 500.
            if(size > 0) {
                Arrays.fill(mixBuffer, 0, size, (short)0);

                // copy music data to mix buffer after the silence
                arrayOffset = size;

                // size = remaining length to copy
                size = (buffer.length * 2) - size;
            }
            else {
                // cham hon am thanh: thu nap
                musicOffset = offset - (buffer.length * 2);
                size = buffer.length * 2;
            }

            // Either way the copy ends at the playback position: offset 10000 sets musicOffset to
            // 7952, copies 2048 shorts and leaves musicOffset at 10000.
            System.arraycopy(musicData, musicOffset, mixBuffer, arrayOffset, size);
            musicOffset += size;
            // Alignment happens only on the first mixed frame; needsSync is not reset in this
            // class, so later frames simply continue from musicOffset.
            needsSync = false;
        }
        else {
            System.arraycopy(musicData, musicOffset, mixBuffer, 0, size);
            musicOffset += size;
        }

        // The result is written into voiceData, a fresh array for each call, so the listener may
        // keep it.
        short[] mix_data = mixVoice(mixBuffer, voiceData, mixBuffer.length);

        listener.onMixedAudio(mix_data);
    }

    @Override
    public void onDecodeError() {
        Logger.log("VoiceSoundMixer","onDecoderError");
        musicData = null;
        listener.onError(MixerError.DecodeFailure);
    }

    @Override
    public void onDecoded(short[] data) {
        musicData = data;

        if(musicData == null) {
            listener.onError(MixerError.DecodeFailure);
        }
        else {
            Logger.log("VoiceSoundMixer","onDecoderFinished: size in short: " + musicData.length);

            // musicLoaded limits onMusicReady to once per startMusic call, while musicData always
            // takes the latest array.
            if(!musicLoaded) {
                musicLoaded = true;
                listener.onMusicReady(musicData);
            }
        }
    }

    /**
     * Preset 0 or no native handle gives a dry copy. Otherwise the native reverb fills the left
     * and right scratch arrays, which hold 1024 shorts, so mono chunks must not exceed 1024
     * samples on that path.
     */
    public final void applyReverb(short[] monoInput, short[] stereoOutput, int preset) {
        if(preset == 0 || reverbHandle == 0) {
            duplicateMono(monoInput, stereoOutput);
        }
        else {
            SoundEffect.reverb(reverbHandle, monoInput, monoInput.length, reverbLeft, reverbRight);
            for(int i=0; i<monoInput.length; i++) {
                stereoOutput[2*i] = reverbLeft[i];
                stereoOutput[2*i + 1] = reverbRight[i];
            }
        }
    }

    // mixes in place into voice_data
    public final short[] mixVoice(short[] music_data, short[] voice_data, int size) {
        for(int i=0;i<size;i++){
            // E.g. music 10000 at gain 0.2 plus voice 7000 at gain 5 gives 37000, which is clamped
            // to 32767.
            float mixValue = musicGain*music_data[i]+ voiceGain *voice_data[i];
            if(mixValue>32767){
                mixValue = 32767;
            }
            if(mixValue<-32768){
                mixValue = -32768;
            }
            voice_data[i] = (short) mixValue;
        }
        return voice_data;
    }

    public final void duplicateMono(short[] mono, short[] stereo) {
        for(int i=0; i<mono.length; i++) {
            stereo[2*i] = mono[i];
            stereo[2*i + 1] = mono[i];
        }
    }

}
