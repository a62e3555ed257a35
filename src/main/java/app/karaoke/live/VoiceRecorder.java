/*
 * Records mono 16-bit PCM on a background thread and hands fixed-size chunks to a
 * RecorderListener. start creates and starts a new RecordThread. stop sets the volatile stopped
 * flag and interrupts the thread, which then leaves its read loop and releases the recorder on its
 * own. The thread tries the voice-communication source first, falls back to the plain microphone,
 * and enables echo cancelling and noise suppression where the device offers them. It then reads
 * chunks of bufferSize shorts until stopped, and every listener call comes from the record thread.
 */
package app.karaoke.live;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import app.log2.Logger;

public class VoiceRecorder {
    /**
     * sampleRate is in Hz; bufferSize is the number of shorts in each delivered chunk, not the
     * size of AudioRecord's own buffer.
     */
    public int sampleRate, bufferSize;
    public RecordThread recordThread;
    public volatile boolean stopped;
    public RecorderListener listener;

    public interface RecorderListener {
        void onAudioData(short[] data);
        void onStartFailed();
        void onRecordFinished();
    }

    public VoiceRecorder(int sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    public final int getBufferSize() {
        return bufferSize;
    }

    public final int getMinBufferSize() {
        // Twice the platform minimum, in bytes, used as AudioRecord's internal buffer to leave
        // headroom over the minimum.
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }


    /**
     * The thread calls the listener without a null check, so setListener must be called before
     * start.
     */
    public void start() {
        stopped = false;
        recordThread = new RecordThread();
        recordThread.start();
    }

    public void stop() {
        Logger.log("VoiceSoundMixer","stop()");
        stopped = true;
        if(recordThread != null) {
            recordThread.interrupt();
            // The reference is dropped without joining, so the old thread may still be finishing
            // when a new start launches another.
            recordThread = null;
        }
    }

    public class RecordThread extends Thread {
        public AudioRecord recorder = null;

        /**
         * Returns null only when construction throws; a recorder that was built but failed to
         * initialise is caught by the state check in run.
         */
        public final AudioRecord createRecorder(int source) {
            int buffSize = getMinBufferSize();
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord( source, sampleRate,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, buffSize );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return recorder;
        }

        @Override
        public void run() {
            recorder = createRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

            // The microphone fallback happens only when the VOICE_COMMUNICATION constructor threw,
            // not when it returned an uninitialised recorder.
            if(recorder == null){
                recorder = createRecorder(MediaRecorder.AudioSource.MIC);
            }

            if(recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                if(recorder != null) recorder.release();
                // This early return skips onRecordFinished, and so does the return after a failed
                // startRecording.
                listener.onStartFailed();
                return;
            }

            NoiseSuppressor noiseSuppressor = null;
            AcousticEchoCanceler echoCanceler = null;
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    // The effects attach to the recorder's audio session, so they are created
                    // after the recorder and released with it in finally.
                    echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());

                    if ( echoCanceler != null ) {
                        boolean enabled = echoCanceler.setEnabled(true) == AcousticEchoCanceler.SUCCESS;
                        Logger.d("VoiceRecoder", "AcousticEchoCanceler enabled: " + enabled);
                    }
                    else {
                        Logger.d("VoiceRecoder", "AcousticEchoCanceler echoCanceler == null");
                    }
                }
                else {
                    Logger.d("VoiceRecoder", "AcousticEchoCanceler is not avaiable");
                }

                if ( NoiseSuppressor.isAvailable() ) {
                    noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                        Logger.d("VoiceRecoder", "NoiseSuppressor enabled.");
                    }
                    else {
                        Logger.d("VoiceRecoder", "NoiseSuppressor echoCanceler == null.");
                    }
                }
                else {
                    Logger.d("VoiceRecoder", "NoiseSuppressor is not avaiable.");
                }

                recorder.startRecording();
                if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    // the recorder and effects are still released below
                    listener.onStartFailed();
                    return;
                }

                Logger.log("timeee","audioRecord startRecording: " + SystemClock.elapsedRealtime());
                while (!stopped && !isInterrupted()) {
                    int buffSize = getBufferSize();
                    // A new array is made for each chunk, so a listener may keep the array it
                    // receives after the call returns.
                    short[] buffer = new short[buffSize];

                    // Loops until the buffer is filed
                    int n = buffSize;
                    // read may return fewer shorts than requested, and n counts what is still
                    // missing. E.g. with 1024 requested and reads of 600 then 424, the second read
                    // starts at index 600. A negative result ends the inner loop early.
                    while (n > 0) {
                        // Blocks until this buffer is filled
                        int r = recorder.read(buffer, buffSize - n, n );
                        if (r < 0 ) break;
                        n -= r;
                    }
                    // isInterrupted() keeps the interrupt flag, so the loop ends even when a quick
                    // start() has reset stopped.
                    if(!isInterrupted()) {
                        listener.onAudioData(buffer);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                recorder.release();
                if(echoCanceler != null) {
                    echoCanceler.release();
                }
                if(noiseSuppressor != null) {
                    noiseSuppressor.release();
                }
            }

            // Reached after the loop ends normally or after an exception is caught, once the
            // recorder and effects have been released.
            listener.onRecordFinished();
        }
    }
}
