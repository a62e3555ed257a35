/*
 * Captures mono 16-bit PCM on a background thread and hands it to a listener in frames of exactly
 * frameSize samples. start() launches a new RecordThread; stop() sets the volatile stopped flag
 * and interrupts that thread without waiting for it. The thread prefers the VOICE_COMMUNICATION
 * source and falls back to MIC. It attaches an echo canceler and a noise suppressor when
 * available, then reads frames until stopped or interrupted. The listener gets onRecordFailed if
 * setup fails, onAudioData for each frame on the recording thread, and onRecordReleased after
 * resources are freed. The listener is called without a null check, so it has to be set before
 * start().
 */
package app.live;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import app.log2.Logger;

public class VoiceRecorder {

    public interface RecordListener {
        void onRecordFailed();

        void onAudioData(short[] data);

        void onRecordReleased();
    }

    /**
     * Sample rate in Hz, used both for the minimum buffer query and for every AudioRecord built.
     */
    private int sampleRate;

    /**
     * Volatile because stop() writes it on the caller's thread while the record thread reads it.
     */
    private volatile boolean stopped;
    /**
     * Number of 16-bit samples per delivered frame, not bytes.
     */
    private int frameSize;

    private RecordListener listener;
    // 録音ThreadのReference
    private RecordThread recordThread;

    public VoiceRecorder(int sampleRate, int frameSize) {
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
    }

    private int getFrameSize() {
        return frameSize;
    }

    private int computeBufferSize() {
        // Twice the platform minimum. If getMinBufferSize returns 4096, the recorder gets 8192
        // bytes. A negative error code stays negative, and the constructor's exception is caught
        // in createRecorder.
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The flag is reset before the new thread exists, so the new thread never sees a stale
        // stop.
        stopped = false;
        recordThread = new RecordThread();
        recordThread.start();
    }

    public void stop() {
        Logger.info("VoiceSoundMixer", "stop()");
        stopped = true;
        if (recordThread != null) {
            // The reference is dropped right away; the thread finishes and releases its recorder
            // by itself.
            recordThread.interrupt();;
            recordThread = null;
        }
    }

    private class RecordThread extends Thread {

        /**
         * Returns null only when the constructor throws. A recorder that was built but not
         * initialized is caught by the getState check in run().
         */
        private AudioRecord createRecorder(int audioSource) {
            int bufferSize = computeBufferSize();
            try {
                return new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void run() {
            AudioRecord audioRecord = createRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

            if (audioRecord == null) {
                audioRecord = createRecorder(MediaRecorder.AudioSource.MIC);
            }

            if (audioRecord == null) {
                listener.onRecordFailed();
                return;
            }

            // A recorder can construct without error yet be unusable; it is released here before
            // reporting failure.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                listener.onRecordFailed();
                return;
            }

            AcousticEchoCanceler echoCanceler = null;
            NoiseSuppressor noiseSuppressor = null;

            try {
                int bufferSize = computeBufferSize();
                // The probe recorder is released and a fresh one is built with the same buffer
                // size, again preferring VOICE_COMMUNICATION with MIC as the fallback.
                audioRecord.release();
                try {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                }

                // Effects are bound by audio session id, so they act only on this recorder. When
                // either effect is unavailable, recording continues without it.
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    if (echoCanceler != null) {
                        Logger.debug("VoiceRecoder", "AcousticEchoCanceler enabled. : " + echoCanceler.setEnabled(true));
                    } else {
                        Logger.debug("VoiceRecoder", "AcousticEchoCanceler echoCanceler == null.");
                    }
                } else {
                    Logger.debug("VoiceRecoder", "AcousticEchoCanceler is not avaiable.");
                }

                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                        Logger.debug("VoiceRecoder", "NoiseSuppressor enabled.");
                    } else {
                        Logger.debug("VoiceRecoder", "NoiseSuppressor echoCanceler == null.");
                    }
                } else {
                    Logger.debug("VoiceRecoder", "NoiseSuppressor is not avaiable.");
                }

                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    listener.onRecordFailed();
                    // released in finally, without onRecordReleased
                    return;
                } else {
                    while (!stopped && !isInterrupted()) {
                        int frameSize = getFrameSize();
                        short[] audioData = new short[frameSize];
                        //Read audio data
                        int bufferReadResult = frameSize;
                        // read may return fewer samples than asked, so each call writes at offset
                        // frameSize minus the remaining count. With frameSize 480, a first read of
                        // 320 leaves 160, which are read at offset 320. A negative error result
                        // stops filling, and the unread tail stays zero.
                        while (bufferReadResult > 0) {
                            int result = audioRecord.read(audioData, frameSize - bufferReadResult, bufferReadResult);
                            if (result < 0) break;
                            bufferReadResult -= result;
                        }
                        // isInterrupted() keeps the interrupt flag, so the loop ends even when a
                        // quick start() has reset stopped.
                        if (!isInterrupted())
                            listener.onAudioData(audioData);
                    }
                }
            } catch (Exception ex) {
                // An exception ends recording, but the finally block still frees everything and
                // onRecordReleased still runs.
                ex.printStackTrace();
            } finally {
                if (audioRecord != null)
                    audioRecord.release();
                if (echoCanceler != null) {
                    echoCanceler.release();
                }
                if (noiseSuppressor != null) {
                    noiseSuppressor.release();
                }
            }
            // Reached after the loop ends or an exception is caught, but not after the earlier
            // failure returns.
            listener.onRecordReleased();
        }
    }
}
