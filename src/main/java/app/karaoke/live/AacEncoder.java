/*
 * Encodes 16-bit PCM into AAC with an Android MediaCodec encoder and hands each encoded frame to
 * an EncoderListener. The constructor picks, configures and starts the codec; callers then push
 * PCM arrays with enqueue and start the worker with startEncodeThread. The worker drains pcmQueue
 * one array at a time, feeds it to the codec and passes ready output on, then reports onError or
 * onFinish when its loop ends, all from the worker thread. stopEncodeThread ends the loop and
 * releaseCodec stops and frees the codec.
 */
package app.karaoke.live;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;

import app.log2.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AacEncoder {
    public EncoderListener listener;
    public MediaCodec codec;
    public String codecName;
    public EncodeThread encodeThread;
    /**
     * Filled by enqueue from any thread and emptied only by the encode thread; it is not cleared
     * on stop, so arrays left in it are encoded by the next thread started.
     */
    public BlockingQueue<short[]> pcmQueue = new LinkedBlockingQueue<short[]>();

    public AacEncoder(int sampleRate, int channelCount) {
        initCodec(sampleRate, channelCount);
    }

    public void enqueue(short[] data) {
        pcmQueue.add(data);
    }

    public final void dispatchEncoded(long pts, byte[] data) {
        if (listener != null) listener.onEncoded(pts, data);
    }

    public final void dispatchError() {
        Logger.log("AacEncoder"," fireOnError onAACEncodeError() " + listener);
        if (listener != null) listener.onError();
    }

    public final void dispatchFinish() {
        if (listener != null) listener.onFinish();
    }

    public class EncodeThread extends Thread {
        public ByteBuffer[] inputBuffers;
        public ByteBuffer[] outputBuffers;
        /**
         * Cleared by interrupt; run checks it before each frame and again to decide whether a loop
         * exit counts as an error.
         */
        public boolean running = true;
        public boolean firstFrame = true;
        /**
         * Counts outputs passed to the listener, not inputs, and is the basis for each input's
         * timestamp.
         */
        public long framesEncoded;

        /**
         * Uses 1024 samples per frame at 44100 Hz, scaled by 90000 and truncated: frame 1 gives
         * 92160000 / 44100 = 2089, frame 10 gives 20897.
         */
        public final long toPresentationTimeUs(long frameCount) {
            return (frameCount * 1024L * 90000L / 44100L);
        }

        public final void encodeFrame(short[] data) {
            // Packs the samples little-endian, two bytes per short, so 2048 shorts become 4096
            // bytes.
            byte[] buffer = new byte[data.length * 2];
            ByteBuffer out = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            out.asShortBuffer().put(data);
            long pts = toPresentationTimeUs(framesEncoded);
            // A timeout of -1 waits until an input buffer is free.
            int index = getCodec(AacEncoder.this).dequeueInputBuffer(-1L);
            if (index >= 0) {
                ByteBuffer buf = inputBuffers[index];
                ((Buffer) buf).clear();
                buf.put(buffer);
                // The same pts goes with the encoded output to the listener below, rather than the
                // time in bufferInfo.
                getCodec(AacEncoder.this).queueInputBuffer(index, 0, buffer.length, pts, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 drains only the output that is ready now. A buffer-change signal
            // refreshes the output buffers; any other negative index, including format signals,
            // ends the loop.
            for (int outputIndex = getCodec(AacEncoder.this).dequeueOutputBuffer(bufferInfo, 0L); outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED; outputIndex = getCodec(AacEncoder.this).dequeueOutputBuffer(bufferInfo, 0L)) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = getCodec(AacEncoder.this).getOutputBuffers();
                    continue;
                }
                byte[] outData = new byte[bufferInfo.size];
                ByteBuffer buf = outputBuffers[outputIndex];
                ((Buffer) buf).position(bufferInfo.offset);
                ((Buffer) buf).limit(bufferInfo.offset + bufferInfo.size);
                buf.get(outData);
                // The buffer goes back to the codec before the empty check, so empty outputs are
                // released too.
                getCodec(AacEncoder.this).releaseOutputBuffer(outputIndex, false);
                if (outData.length <= 0) {
                    continue;
                }
                // 跳过第一个非空输出
                if (firstFrame) {
                    // The skipped output neither reaches the listener nor advances framesEncoded;
                    // each new EncodeThread skips one again.
                    firstFrame = false;
                } else {
                    notifyEncoded(AacEncoder.this, pts, outData);
                    framesEncoded++;
                }
            }
        }

        @Override
        public void interrupt() {
            // Set before interrupting so that an InterruptedException from sleep or take ends run
            // with onFinish, not onError.
            running = false;
            super.interrupt();
        }

        @Override
        public void run() {
            boolean error = false;
            firstFrame = true;
            try {
                inputBuffers = getCodec(AacEncoder.this).getInputBuffers();
                outputBuffers = getCodec(AacEncoder.this).getOutputBuffers();
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            while (running && !error) {
                // take runs only after the size check, so it returns at once; an empty queue is
                // polled every 5 ms.
                if (getPcmQueue(AacEncoder.this).size() > 0) {
                    try {
                        encodeFrame((short[]) getPcmQueue(AacEncoder.this).take());
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = true;
                    }
                } else {
                    try {
                        Thread.sleep(5L);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        error = true;
                    }
                }
            }

            Logger.log("sss", "EncodeThread finish--------------------------------------- "+ running+" "+ error);
            // onError is sent only when a failure ends the loop while still running; a stop
            // through interrupt, even one that raises an exception, reports onFinish.
            if (running && error) {
                notifyError(AacEncoder.this);
            } else {
                notifyFinish(AacEncoder.this);
            }
        }
    }

    public static void notifyEncoded(AacEncoder aacEncoder, long pts, byte[] buf) {
        aacEncoder.dispatchEncoded(pts, buf);
    }

    public static void notifyError(AacEncoder aacEncoder) {
        aacEncoder.dispatchError();
    }

    public static void notifyFinish(AacEncoder aacEncoder) {
        aacEncoder.dispatchFinish();
    }

    public static MediaCodec getCodec(AacEncoder aacEncoder) {
        return aacEncoder.codec;
    }

    public static BlockingQueue getPcmQueue(AacEncoder aacEncoder) {
        return aacEncoder.pcmQueue;
    }

    /**
     * Takes the first codec in MediaCodecList order that encodes audio/mp4a-latm; the inner break
     * leaves the type loop and the check below leaves the codec loop.
     */
    public void initCodec(int sampleRate, int channels) {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            for (String mimeType : info.getSupportedTypes()) {
                if (TextUtils.equals(mimeType, "audio/mp4a-latm")) {
                    if (info.isEncoder()) {
                        this.codecName = info.getName();
                        break;
                    }
                }
            }
            if (this.codecName != null) break;
        }
        // Any failure here is only printed. If creation fails, codec stays null, and the encode
        // thread then fails on its first codec call and reports onError.
        try {
            Logger.log("AacEncoder", "codecName: " + this.codecName);
            this.codec = MediaCodec.createByCodecName(this.codecName);
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
            format.setInteger("bitrate", 64000);
            format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger("channel-mask", 3);
            // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE; 64000 is the bit rate in bits per second
            // and the profile is AAC Low Complexity.
            this.codec.configure(format, null, null, 1);
            this.codec.start();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void releaseCodec() {
        if (this.codec != null) {
            try {
                this.codec.stop();
                this.codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.codec = null;
        }
    }

    public void setListener(EncoderListener listener) { this.listener = listener; }

    public void startEncodeThread() {
        // Starts at most one thread until stopEncodeThread clears the field.
        if (encodeThread == null) {
            encodeThread = new EncodeThread();
            encodeThread.start();
        }
    }

    public void stopEncodeThread() {
        // Does not wait for the thread to end; onFinish or onError arrives later from that thread.
        if (encodeThread != null) {
            encodeThread.interrupt();
            encodeThread = null;
        }
    }

    public interface EncoderListener {

        void onEncoded(long pts, byte[] buf);
        void onError();
        void onFinish();
    }
}
