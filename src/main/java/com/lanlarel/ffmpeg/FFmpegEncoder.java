/*
 * Bridges a native encoder in ffmpegkit: init takes frame size, bitrates, frame rate and sample
 * rate, and the add methods pass video bytes and PCM samples in. onUpdateVideo and onUpdateAudio
 * forward byte arrays to the FrameListener given at construction.
 */
package com.lanlarel.ffmpeg;

public class FFmpegEncoder {

    private static final String TAG = "FFmpegEncoder";
    static {
        System.loadLibrary("ffmpegkit");
    }

    private FrameListener _listener;

    public interface FrameListener {
        void onVideoFrame(byte[] data);
        void onAudioFrame(byte[] data);
    }
    public FFmpegEncoder(FrameListener listener) {
        // A null listener makes both onUpdate methods throw NullPointerException.
        _listener = listener;
    }
    public native long init(int width, int height, int videoBitrate, int fps, int sampleRate, int audioBitrate);
    public native void addVideo(byte[] yuv);
    public native void addVideoRaw(byte[] input, int width, int height, int format);
    public native void addAudio(short[] pcm, int samples);
    public native void release();
    public void onUpdateAudio(byte[] output) {
        _listener.onAudioFrame(output);
    }
    public void onUpdateVideo(byte[] output) {
        _listener.onVideoFrame(output);
    }
}
