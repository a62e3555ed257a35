/*
 * Builds a karaoke live stream. It plays a backing track, AAC-encodes the mixer's PCM, sends an
 * avatar or camera frame to an FFmpeg video encoder after every third PCM block, and interleaves
 * the encoded frames into length-prefixed chunks for its MakerListener. Callers run
 * startMixer(file) to create the AudioTrack and VoiceSoundMixer, then start3 to start mixing and
 * the AAC encode thread; the mixer drives the rest through its callbacks. Encoded frames arrive
 * through onEncoded, onVideoFrame and onAudioFrame and are queued, and mixAndMux turns them into
 * output while holding lock. stop2 releases the track, the mixer and both encoders.
 */
package app.karaoke.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanlarel.ffmpeg.FFmpegEncoder;

import app.log.ByteUtils;
import app.log.ImageCompressor;
import app.log2.Logger;
import app.util.CrashReporter;
import app.util.IconCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import yudo.work.saitosan.R;

public class KaraokeMediaMaker implements VoiceSoundMixer.MixerListener, FFmpegEncoder.FrameListener, AacEncoder.EncoderListener {

    public FFmpegEncoder ffmpegEncoder; // 视频编码器

    public Context context;
    public VoiceSoundMixer mixer; // 音频混音器
    public AacEncoder aacEncoder; // AAC编码器

    /**
     * Holds encoded audio frames from both the AAC encoder and FFmpeg's audio output until
     * mixAndMux writes them in threes.
     */
    public final LinkedList<byte[]> audioQueue = new LinkedList<>();
    /**
     * Holds the encoded video frames from onVideoFrame; mixAndMux takes one per step.
     */
    public final LinkedList<byte[]> ffmpegAudioQueue = new LinkedList<>();

    /**
     * Collects length-prefixed frames until mixAndMux hands them out as one chunk.
     */
    public ByteArrayOutputStream muxBuffer = new ByteArrayOutputStream();

    public AudioTrack audioTrack;
    /**
     * Audio frames written since the last chunk was handed out.
     */
    public int frameCount;
    public String avatarUrl;
    /**
     * Counts onMixedAudio calls from 0 up to 3 and back to 0.
     */
    public int videoFrameCounter;
    public boolean running = false;
    public short[] mixedPcm;
    public MakerListener listener;
    public final Object lock = new Object();
    /**
     * Which kind mixAndMux writes next; start3 sets VIDEO, so output starts with a video frame.
     */
    public FrameKind frameKind;
    public byte[] avatarFrame;
    public Bitmap frameBitmap;


    public byte[] pendingVideoRaw;
    public int rawWidth;
    public int rawHeight;
    public int rawStride;
    public boolean rawVideoMode = false;

    public KaraokeMediaMaker(Context context, String avatarUrl) {
        this.context = context;
        this.avatarUrl = avatarUrl;
        createAvatarFrame(256, 144);
        // 44100 Hz and 2 channels match the rate and stereo setup of the AudioTrack in startMixer.
        aacEncoder = new AacEncoder(44100, 2);
        aacEncoder.setListener(this);
        ffmpegEncoder = new FFmpegEncoder(this);
        ffmpegEncoder.init(256, 144, 10, 23, 80000, 96000);
    }

    /**
     * Clearing audioTrack makes both playback threads end at their next check. The encoders are
     * nulled and only the constructor creates them, so this object cannot be started again.
     */
    public void stop2() {
        Logger.log("KaraokeMediaMaker","stop()");
        running = false;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        if (mixer != null) {
            mixer.stop(true);
            mixer = null;
        }
        if (aacEncoder != null) {
            aacEncoder.stopEncodeThread();
            aacEncoder.releaseCodec();
            aacEncoder = null;
        }
        if (ffmpegEncoder != null) {
            ffmpegEncoder.release();
            ffmpegEncoder = null;
        }
    }


    // 混音器结束回调
    @Override
    public void onUnderrun() {
        Logger.log("KaraokeMediaMaker","onMixerFinish: " + listener);
        if (listener != null) listener.onMixerFinished();
    }

    @Override
    public void onError(VoiceSoundMixer.MixerError error) {
        Logger.log("KaraokeMediaMaker","onMixerError: " + error);
        // Maps by position only: a MixerError becomes the MakerError with the same ordinal, and an
        // ordinal past the end becomes Unknow, so reordering either enum changes the result.
        reportError(MakerError.fromOrdinal(error.ordinal()));
    }

    public enum FrameKind {
        VIDEO,
        AUDIO
    }

    // 内部错误码
    public enum MakerError {
        CanNotUseMic,
        DecodeFailure,
        Unknow,
        EncodeFailure,
        InitAudioTrackFailure;

        public static MakerError fromOrdinal(int ordinal) {
            for (MakerError value : MakerError.values()) {
                if (value.ordinal() == ordinal) return value;
            }
            return Unknow;
        }
    }

    // 启动 AudioTrack 双线程
    public final void startAudioPlayback() {
        // 线程A：分块写入 AudioTrack
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 12 is AudioFormat.CHANNEL_OUT_STEREO and 2 is ENCODING_PCM_16BIT; the result is
                // in bytes.
                int bufferSize = AudioTrack.getMinBufferSize(44100, 12, 2);
                int offset = 0;
                // Requires mixedPcm from onMusicReady; the loop also ends when stop2 clears
                // audioTrack.
                while (offset < mixedPcm.length && audioTrack != null) {
                    try {
                        // The byte size is used as a count of shorts, so each write passes up to
                        // twice bufferSize samples, four times the minimum buffer in bytes; the
                        // last write takes the remainder.
                        int toWrite = Math.min(bufferSize * 2, mixedPcm.length - offset);
                        audioTrack.write(mixedPcm, offset, toWrite);
                        offset += toWrite;
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        // A failure in write leaves offset unchanged, so the same block is tried
                        // again on the next pass.
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
        // 线程B：等待并触发 onMusicStarted
        new Thread(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                // Polls every 10 ms until the play head leaves 0, then gives the mixer that first
                // position. It ends without doing so if stop2 has cleared audioTrack.
                while (position == 0) {
                    AudioTrack track = audioTrack;
                    if (track == null) {
                        return;
                    }
                    position = track.getPlaybackHeadPosition();
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                if (mixer != null) {
                    mixer.onMusicStarted(position);
                }
            }
        }).start();
    }

    @Override
    public void onFirstFrame() {
        Logger.log("KaraokeMediaMaker","onMixerPlaybackStart " + audioTrack);
        // Playback threads start only when startMixer made an AudioTrack; the listener is told in
        // either case.
        if (audioTrack != null) {
            audioTrack.play();
            Logger.log("KaraokeMediaMaker","onMixerMusicReady write data 1");
            startAudioPlayback();
        }
        if (listener != null) {
            listener.onPlaybackStarted();
        }
    }

    @Override
    public void onEncoded(long pts, byte[] buffer) {
        synchronized (this.lock) {
            this.audioQueue.add(buffer);
        }
        // Each encoded frame gives mixAndMux one chance to write; frames that cannot be written
        // yet stay queued for a later call.
        mixAndMux();
    }

    @Override
    public void onError() {
        Logger.log("KaraokeMediaMaker","onAACEncodeError " + listener);
        reportError(MakerError.EncodeFailure);
    }

    @Override
    public void onVideoFrame(byte[] buffer) {
        synchronized (this.lock) {
            this.ffmpegAudioQueue.add(buffer);
        }
        mixAndMux();
    }

    @Override
    public void onAudioFrame(byte[] buffer) {
        Logger.log("KaraokeMediaMaker","onFFmpegEncoderUpdateAudio: " + String.format("%8d", new Object[]{Integer.valueOf(buffer.length)}) + " " + ByteUtils.toHexString(buffer, 100));
        synchronized (this.lock) {
            this.audioQueue.add(buffer);
        }
        mixAndMux();
    }

    // 每 3 段混音音频触发一次视频编码（1 视频 : 3 语音）
    @Override
    public void onMixedAudio(short[] pcm) {
        this.videoFrameCounter++;
        aacEncoder.enqueue(pcm);
        // Calls 1 and 2 only queue PCM for AAC; call 3 also sends one video frame and resets the
        // counter.
        if (videoFrameCounter % 3 == 0) {
            // The camera frame is used only in raw mode and once setRawVideo has stored one;
            // otherwise the avatar frame is sent. The same stored frame is sent again until it is
            // replaced.
            if (rawVideoMode && pendingVideoRaw != null) {
                ffmpegEncoder.addVideoRaw(pendingVideoRaw, rawWidth, rawHeight, rawStride);
            } else {
                ffmpegEncoder.addVideo(avatarFrame);
            }
            videoFrameCounter = 0;
        }
    }


    @Override
    public void onMusicPrepare() {
        if (listener != null) {
            listener.onMixerStopped();
        }
    }

    @Override
    public void onMusicReady(short[] pcm) {
        Logger.log("KaraokeMediaMaker", "onMixerMusicReady: " + pcm.length + " " + audioTrack);
        // Kept for startAudioPlayback, which writes this whole array to the AudioTrack.
        mixedPcm = pcm;
        if (listener != null) {
            listener.onPcmReady(pcm);
        }
    }

    // 1 个视频帧与 3 个音频帧交错写入，长度前缀最高位标记视频帧；累计 120 个音频帧后输出一段
    public final void mixAndMux() {
        synchronized (this.lock) {
            // Each call does at most one step: one video frame in VIDEO state or three audio
            // frames in AUDIO state. When the needed frames are missing, nothing changes and they
            // wait for a later call.
            if (this.frameKind == FrameKind.VIDEO && this.ffmpegAudioQueue.size() > 0) {
                byte[] buffer = this.ffmpegAudioQueue.remove(0);
                // A chunk is cut only at a video frame that ByteUtils reports as SPS and only
                // after 120 audio frames, so each chunk after the first begins with such a frame.
                if (frameCount >= 120 && ByteUtils.isSpsNalUnit(buffer)) {
                    if (this.listener != null) {
                        this.listener.onMuxedData(this.muxBuffer.toByteArray());
                    }
                    this.muxBuffer.reset();
                    this.frameCount = 0;
                }
                int i = buffer.length;
                // The high bit marks video, so a 300-byte frame gets the prefix 0x812C. Lengths
                // above 0x7FFF do not fit this prefix.
                writeBigEndian(i | 0x8000);
                try {
                    this.muxBuffer.write(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.frameKind = FrameKind.AUDIO;
            } else {
                int i;
                if (this.frameKind == FrameKind.AUDIO && this.audioQueue.size() >= 3) {
                    for (i = 0; i < 3; i++) {
                        byte[] buffer = this.audioQueue.get(0);
                        int j = buffer.length;
                        // Audio prefixes have the high bit clear: a 200-byte frame gets 0x00C8.
                        writeBigEndian(j);
                        try {
                            this.muxBuffer.write(buffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Counted only here, so the 120 threshold is in audio frames, which 40
                        // audio steps fill.
                        frameCount++;
                        this.audioQueue.remove(0);
                    }
                    this.frameKind = FrameKind.VIDEO;
                }
            }
            return;
        }
    }

    public final void reportError(MakerError error) {
        if (this.listener != null) {
            this.listener.onMakerError(error);
        }
    }

    public byte[] getAvatarFrame() {
        return this.avatarFrame;
    }

    public boolean isRunning() {
        return this.running;
    }

    public final void createAvatarFrame(int width, int height) {
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frameBitmap);
        canvas.drawColor(Color.BLACK);

        // Falls back to the bundled no_avatar image when the cached icon cannot be loaded; if that
        // decode also fails, the frame stays plain black.
        Bitmap avatar = new IconCache().loadIcon(this.context, this.avatarUrl);
        if (avatar == null) {
            InputStream in = this.context.getResources().openRawResource(R.raw.no_avatar);
            try {
                avatar = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (avatar != null) {
            avatar = Bitmap.createScaledBitmap(avatar, 64, 64, false);
        }
        if (avatar != null) {
            // Centers the 64 by 64 avatar: on 256 by 144 it is drawn at x 96, y 40.
            canvas.drawBitmap(avatar, (float) ((width - 64) / 2), (float) ((height - 64) / 2), null);
        }
        // These bytes are what onMixedAudio sends whenever no camera frame is used.
        avatarFrame = ImageCompressor.bitmapToYuv420(frameBitmap, width, height);
    }


    public void setRawVideo(byte[] data, int width, int height, int stride) {
        // Only the reference is kept; the array is read at the next third onMixedAudio call, so
        // changing it afterwards changes what is encoded.
        pendingVideoRaw = data;
        rawWidth = width;
        rawHeight = height;
        rawStride = stride;
    }

    /**
     * A newly opened camera may deliver frames of another size, so the stored frame of the old
     * size is dropped and the avatar frame is used until setRawVideo brings a frame of this size.
     */
    public void onVideoConfig(int width, int height, int stride) {
        pendingVideoRaw = null;
        rawWidth = width;
        rawHeight = height;
        rawStride = stride;
    }

    public void setRawVideoMode(boolean enabled) {
        rawVideoMode = enabled;
        // Clearing the stored frame sends the avatar frame until setRawVideo is called again.
        pendingVideoRaw = null;
    }

    public void setListener(MakerListener listener) {
        this.listener = listener;
    }

    public  interface MakerListener {
        void onMixerFinished();

        void onMixerStopped();
        void onPcmReady(short[] pcm);
        void onMuxedData(byte[] chunk);
        void onMakerError(MakerError error);
        void onPlaybackStarted();
    }

    private void writeBigEndian(int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these two calls write the high
        // and low bytes of the value's lower 16 bits.
        this.muxBuffer.write(value >> 8);
        this.muxBuffer.write(value);
    }

    /**
     * Must follow startMixer, which creates mixer; a second call while running does nothing.
     */
    public void start3() {
        if (running) return;
        running = true;
        videoFrameCounter = 0;
        frameKind = FrameKind.VIDEO;
        mixer.start();
        aacEncoder.startEncodeThread();
    }

    public void startMixer(String file) {

        int minBufferSize = AudioTrack.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2,
                AudioTrack.MODE_STREAM
        );

        try
        {
            // A failed play reports InitAudioTrackFailure, but the mixer is still started below.
            audioTrack.play();
        }
        catch (Exception ex)
        {
            CrashReporter.recordException2(ex);
            reportError(MakerError.InitAudioTrackFailure);
        }

        // 启动混音器
        mixer = new VoiceSoundMixer(this);
        mixer.startMusic(file);
    }

    @Override
    public void onFinish() {}

    public void setVideoSize(int width, int height, int fps) {}

}
