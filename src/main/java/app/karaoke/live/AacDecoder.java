/*
 * Decodes an AAC file into 16-bit PCM samples on a new thread for each call and reports to the
 * listener from that thread. onDecoded gets the samples, and onDecodeError is called when the
 * decoder returns null or the thread cannot be started.
 */
package app.karaoke.live;

import android.os.Handler;

import com.lanlarel.ffmpeg.FFmpegDecoder;

public class AacDecoder {
    public DecodeListener listener;
    public DecodeThread decodeThread;

    public AacDecoder(Handler handler, DecodeListener listener) { this.listener = listener; }

    public class DecodeThread extends Thread {
        public String path;

        public DecodeThread(String path) { this.path = path; }

        @Override
        public void run() {
            short[] snd = FFmpegDecoder.decodeAac(this.path);
            if (snd == null) {
                listener.onDecodeError();
            } else {
                listener.onDecoded(snd);
            }
        }
    }

    public void decode(String path) {
        try {
            decodeThread = new DecodeThread(path);
            // Priority 10 is Thread.MAX_PRIORITY.
            decodeThread.setPriority(10);
            decodeThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            listener.onDecodeError();
        }
    }

    public void cancel() {
        // Only interrupts and forgets the thread; run makes no interrupt check of its own.
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
    }

    public interface DecodeListener {
        void onDecoded(short[] snd);
        void onDecodeError();
    }
}
