/*
 * Encodes a broadcast stream. VoiceRecorder delivers microphone PCM, and each chunk goes to the
 * AAC encoder as stereo or as silence. Every sixth chunk also asks FFmpeg for a video frame, taken
 * from the latest raw camera frame or from a prerendered overlay picture. Encoded packets land in
 * audio and video queues guarded by one lock, and flush moves them into moovBuf, one video packet
 * followed by three audio packets, each prefixed by a 3-byte length. After 120 audio packets, the
 * buffer is handed to the listener just before the next SPS video packet.
 */
package app.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lanlarel.ffmpeg.FFmpegEncoder;

import app.karaoke.live.AacEncoder;
import app.log.ByteUtils;
import app.log.ImageCompressor;
import app.log2.Logger;
import app.util.IconCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;

/**
 * ライブ配信中、マイク入力の PCM と映像フレームをエンコードし、
 * 映像 1 パケットと音声 3 パケットを交互に連結して送出する。
 */
public class LiveMediaMaker implements FFmpegEncoder.FrameListener,
        AacEncoder.EncoderListener,
        VoiceRecorder.RecordListener {

    public enum FrameType {VIDEO, AUDIO}

    public enum MediaError {CanNotUseMic, EncodeFailure, ConnectionFailure, Unknow}

    public interface MediaListener {
        void onMediaUpdate(byte[] data);

        void onMediaError(MediaError error);
    }


    /**
     * Audio chunks per video frame: onAudioData encodes video on every sixth chunk.
     */
    private static final int videoFrameSkip = 6;
    /**
     * Audio packets written in each flush turn that follows a video packet.
     */
    private static final int flushWaveThreshold = 3;

    /**
     * Zero-filled, so it reaches the encoder as silence while the mic is off; its length stays
     * 1024 whatever the input length.
     */
    public final short[] pcmSlice = new short[1024];
    /**
     * Guards both queues and moovBuf, which encoder callbacks reach from other threads.
     */
    public final Object lock = new Object();
    public final LinkedList<byte[]> audioQueue = new LinkedList<>();
    public final LinkedList<byte[]> videoQueue = new LinkedList<>();

    public Context context;
    public Resources resources;

    public int width;
    public int height;
    public byte[][] yuv420p; // フレームバッファ
    public int avatarSize = 64;
    /**
     * Collects length-prefixed packets until flush hands them to the listener and resets the
     * buffer.
     */
    public ByteArrayOutputStream moovBuf = new ByteArrayOutputStream();
    public Bitmap overlay;  // アバター画像
    /**
     * Holds the YUV420 form of the overlay built by drawOverlay, not compressed data; stop clears
     * it.
     */
    public byte[] jpegLast; // キャッシュ用フレーム
    public byte[] rawFrame;
    public int rawFormat;
    public int rawWidth;
    public int rawHeight;
    /**
     * Counts audio chunks since start, which sets the pace of video encoding.
     */
    public int videoFrames;

    /**
     * Whose turn flush serves next; start sets VIDEO, so each cycle opens with a video packet.
     */
    public FrameType flushType;
    /**
     * Audio packets written since the last emit; once it reaches 120, the next SPS packet triggers
     * an emit.
     */
    public int flushWaveCount;
    public FFmpegEncoder ffmpeg;
    public AacEncoder aacEnc;
    public VoiceRecorder voiceMixCapture;

    public boolean running = false;
    public boolean micOn = true;
    public boolean rawVideo = false;
    public MediaListener listener;


    public LiveMediaMaker(Context ctx, String avatarPath) {
        context = ctx;
        resources = context.getResources();

        // 映像サイズ設定
        int videoBitrate;
        // ユーザーオブジェクト
        SaitoApplication app = (SaitoApplication) context.getApplicationContext();
        // 設定情報保持者
        BroadcastState state = BroadcastState.getInstance();
        // state.settings must be set because isLocked is read from it; after
        // BroadcastState.setStreamState it is null.
        if (app.isPremium() && state.settings.isLocked) {
            // Premium users in locked rooms get 352x198 with a 96 px avatar at 200000 bps; all
            // others get 256x144, a 64 px avatar and 80000 bps.
            width = 352;
            height = 198;
            avatarSize = 96;
            videoBitrate = 200000;
        } else {
            width = 256;
            height = 144;
            avatarSize = 64;
            videoBitrate = 80000;
        }
        Logger.debug("LiveMediaMaker", "width: " + width + " height: " + height + " videoBitrate: " + videoBitrate);
        // フレームバッファ
        yuv420p = new byte[3][];
        // Each frame buffer is width*height*3/2 bytes, the YUV420 size; for 256x144 that is 55296.
        Arrays.fill(yuv420p, new byte[width * height * 3 / 2]);

        // FFMPEG Encoder 開始
        ffmpeg = new FFmpegEncoder(this);
        ffmpeg.init(width, height, 10, 23, videoBitrate, 96000);

        // アイコンビットマップ
        IconCache cache = new IconCache();
        Bitmap avatar = cache.loadIcon(this.context, avatarPath);
        if (avatar != null) {
            // Scaled without filtering to an avatarSize square; if no icon loads, drawOverlay
            // falls back to a bundled placeholder.
            overlay = Bitmap.createScaledBitmap(avatar, avatarSize, avatarSize, false);
        }

        // オーバーレイ画像の生成
        drawOverlay();
    }


    public void setRawFrame(byte[] frame, int format, int width, int height) {
        rawFrame = frame;
        rawFormat = format;
        rawWidth = width;
        rawHeight = height;
    }


    public void setMicOn(boolean on) {
        micOn = on;
    }


    public void setRawVideo(boolean on) {
        rawVideo = on;
        // Dropping the stored frame makes encodeVideoFrame use the overlay until a new frame
        // arrives.
        rawFrame = null;
    }


    public void setListener(MediaListener listener) {
        this.listener = listener;
    }


    /**
     * メディア処理開始
     */
    public void start() {
        // A second call while already running is ignored.
        if (running) {
            return;
        }
        // メイン タイミング カウンタ
        videoFrames = 0;
        // AAC エンコーダ スレッド開始
        aacEnc = new AacEncoder(44100, 2);
        aacEnc.setListener(this);
        // The encoder thread starts before recording, so the first PCM chunk has an encoder to
        // receive it.
        aacEnc.startEncodeThread();
        // マイクからデータ取得
        voiceMixCapture = new VoiceRecorder(44100, 512);
        voiceMixCapture.setListener(this);
        voiceMixCapture.start();
        // これで稼働を開始
        running = true;
        // 受信データの同期開始
        flushType = FrameType.VIDEO;
    }


    /**
     * メディア処理停止
     */
    public void stop() {
        Logger.debug("LiveMediaMaker", "stop()");
        // Cleared first; the encoders and the recorder are then released in that order.
        running = false;
        // AAC エンコーダ解放
        if (aacEnc != null) {
            aacEnc.stopEncodeThread();
            aacEnc.releaseCodec();
            aacEnc = null;
        }
        // FFMPEG エンコーダ解放
        if (ffmpeg != null) {
            ffmpeg.release();
            ffmpeg = null;
        }
        // 音声入力停止
        if (voiceMixCapture != null) {
            voiceMixCapture.stop();
            voiceMixCapture = null;
        }
        // フレーム キャッシュ削除
        jpegLast = null;
    }


    //region /* FFMPEG Encoder The Callbacks */

    @Override
    public void onAudioFrame(byte[] packet) {
        Logger.debug("LiveMediaMaker",
                "onFFmpegEncoderUpdateAudio: " + String.format("%8d", packet.length) +
                        " => " + ByteUtils.toHexString(packet, 100));
        synchronized (lock) {
            // FFmpeg audio packets share this queue with AAC packets from onEncoded.
            audioQueue.add(packet);
        }
        flush();
    }

    @Override
    public void onVideoFrame(byte[] packet) {
        synchronized (lock) {
            // flush runs while the lock is already held here; Java monitors are reentrant, so
            // flush can take it again.
            videoQueue.add(packet);
            flush();
        }
    }

    //endregion


    //region /* AAC Encoder The Callbacks */

    @Override
    public void onEncoded(long ms, byte[] packet) {
        synchronized (lock) {
            audioQueue.add(packet);
        }
        flush();
    }


    @Override
    public void onError() {
        Logger.debug("LiveMediaMaker", "onAACEncodeError " + listener);
        if (listener != null) {
            listener.onMediaError(MediaError.EncodeFailure);
        }
    }

    //endregion 


    //region /* VoiceSoundMixer The Callbacks */

    @Override
    public void onRecordFailed() {
        notifyMediaError(MediaError.CanNotUseMic);
    }

    @Override
    public void onRecordReleased() {
        Logger.debug("VoiceSoundMixer", "onVoiceRecoderFinish");
    }

    @Override
    public void onAudioData(short[] data16) {
        // Copied to a local because stop may set the field to null from another thread between the
        // check and the use.
        AacEncoder enc = aacEnc;
        if (enc != null) {

            // Counts audio chunks, not video frames; example: chunks 6, 12 and 18 trigger
            // encodeVideoFrame.
            ++videoFrames;

            // マイク ON ならステレオ化した PCM、OFF なら無音を渡す
            if (micOn) {
                // Example: mono [a, b] becomes stereo [a, a, b, b] for the two-channel encoder.
                enc.enqueue(upmixToStereo(data16));
            } else {
                enc.enqueue(pcmSlice);
            }

            // 映像生成
            if (videoFrames % videoFrameSkip == 0) {
                encodeVideoFrame();
            }
        }
    }

    //endregion


    /**
     * 生フレームが使えればそれを、なければオーバーレイ画像を映像としてエンコード
     */
    public final void encodeVideoFrame() {
        // Raw frames are used only while rawVideo is on and a frame has arrived since the flag was
        // last set.
        if (rawVideo && rawFrame != null) {
            ffmpeg.addVideoRaw(rawFrame, rawWidth, rawHeight, rawFormat);
            return;
        }
        // Otherwise the cached overlay frame is encoded again, which gives a still picture.
        ffmpeg.addVideo(jpegLast);
    }


    /**
     * 映像 1 パケットと音声 3 パケットを交互に連結
     */
    public final void flush() {
        synchronized (lock) {
            // 結合
            if (flushType == FrameType.VIDEO && videoQueue.size() > 0) {
                byte[] data = videoQueue.remove(0);
                // 音声パケットが一定数溜まった後、SPS の位置でバッファを送出
                if (flushWaveCount >= 120 && ByteUtils.isSpsNalUnit(data)) {
                    if (listener != null) {
                        listener.onMediaUpdate(moovBuf.toByteArray());
                    }
                    moovBuf.reset();
                    flushWaveCount = 0;
                }
                // サイズ分の３バイトを先頭に付け足し (映像は最上位ビットを立てる)
                int size = data.length | (0x80 << 16);
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these three calls
                // write the size big-endian.
                moovBuf.write(size >> 16);
                moovBuf.write(size >> 8);
                moovBuf.write(size);
                try {
                    moovBuf.write(data);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                flushType = FrameType.AUDIO;
            } else if (flushType == FrameType.AUDIO && audioQueue.size() >= flushWaveThreshold) {
                for (int i = 0; i < flushWaveThreshold; i++) {
                    byte[] data = audioQueue.get(0);
                    int size = data.length;
                    // Audio headers keep the top bit clear, which tells them apart from video
                    // headers.
                    moovBuf.write(size >> 16);
                    moovBuf.write(size >> 8);
                    moovBuf.write(size);
                    try {
                        moovBuf.write(data);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    flushWaveCount++;
                    // Each packet is removed only after it has been written, one at a time.
                    audioQueue.remove(0);
                }
                flushType = FrameType.VIDEO;
            }

        }
    }


    public void setCameraParams(int imageFormat, int width, int height) {
        // NOP
    }

    @Override
    public void onFinish() {
        // NOP
    }

    public final void notifyMediaError(MediaError error) {
        if (listener != null) {
            listener.onMediaError(error);
        }
    }


    /**
     * オーバーレイ画像の描画
     */
    public final void drawOverlay() {
        // Drawn at the output size, so the converted frame matches the encoder's dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // キャンバスの初期化
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // 背景画像の読み込み
        Bitmap backImg;
        // The background is stretched over the whole frame.
        backImg = decodeRawResource(R.raw.broadcast_back);

        // 背景画像の描画
        canvas.drawBitmap(backImg, new Rect(0, 0, backImg.getWidth(), backImg.getHeight()), new Rect(0, 0, width, height), paint);
        backImg.recycle();

        // アバター
        if (overlay == null) {
            overlay = decodeRawResource(R.raw.no_avatar);
            // The placeholder is scaled only when its width differs from avatarSize.
            if (overlay != null && overlay.getWidth() != avatarSize) {
                overlay = Bitmap.createScaledBitmap(overlay, avatarSize, avatarSize, false);
            }
        }
        if (overlay != null) {
            // Centered; example: a 256x144 frame with a 64 px avatar draws it at (96, 40).
            canvas.drawBitmap(overlay, (width - avatarSize) / 2, (height - avatarSize) / 2, null);
        }

        // マイクのマークを描画
        int resId = micOn ? R.raw.ico_mic_on : R.raw.ico_mic_off;
        Bitmap micIcon = decodeRawResource(resId);
        int iw = micIcon.getWidth();
        int comMergin = 5;
        // Placed 5 px from the top and right edges.
        canvas.drawBitmap(micIcon, width - iw - comMergin, comMergin, null);
        micIcon.recycle();

        // 映像フレーム用に変換してキャッシュ
        jpegLast = ImageCompressor.bitmapToYuv420(bitmap, width, height);
    }


    private Bitmap decodeRawResource(int resId) {
        InputStream is = resources.openRawResource(resId);
        // The stream is closed in every case, and a failed decode returns null.
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }


    public final short[] upmixToStereo(short[] src) {
        // The output is twice the input length, with each sample copied to both left and right.
        short[] stereo = new short[src.length * 2];
        for (int i = 0; i < src.length; ++i) {
            stereo[i * 2] = src[i];
            stereo[i * 2 + 1] = src[i];
        }
        return stereo;
    }

}
