/*
 * Static native bindings to the broadcast library for video and audio coding and frame conversion.
 * Each codec's init returns a long context that its encode or decode method and its release method
 * take as first argument. The image methods return nothing and take their output array as a
 * parameter.
 */
package com.lanlarel.videostreamfinal.broadcast;

public class Media {
    static {
        // Loaded when the class initializes, before any native method here runs.
        System.loadLibrary("broadcast");
    }

    // Video Decoder & Encoder Methods
    public static native long initVideoDecoder(int width, int height);
    public static native int decodeVideo(long context, byte[] inputData, int dataSize, int flags, byte[] outputData, int outputSize);
    public static native void releaseVideoDecoder(long context);

    public static native long initVideoEncoder(int width, int height);
    public static native int encodeVideo(long context, byte[] input, int inputSize, byte[] output, int outputSize, int forceIDR);
    public static native void releaseVideoEncoder(long context);

    // Audio Decoder & Encoder Methods
    public static native long initAudioDecoder(int sampleRate, boolean mono);
    /**
     * Audio decode and encode return nothing, so results come back in the output array, with
     * outputSize and expectedOutputSize passed alongside it.
     */
    public static native void decodeAudio(long context, byte[] inputData, int dataSize, short[] outputData, int outputSize, int expectedOutputSize);
    public static native void releaseAudioDecoder(long context);

    public static native long initAudioEncoder(int sampleRate);
    public static native void encodeAudio(long context, short[] input, int inputSize, byte[] output, int outputSize, int expectedOutputSize);
    public static native void releaseAudioEncoder(long context);

    // Image Processing Methods
    public static native void convertYUVToRGB(int width, int height, byte[] inputYUV, int[] outputRGB);
    /**
     * These three fix methods share one signature: input frame size with an alignedWidth, then an
     * output array with its own width and height.
     */
    public static native void fixNV21(byte[] input, int width, int height, int alignedWidth, byte[] outputRGB, int outputWidth, int outputHeight);
    public static native void fixYUV(byte[] input, int width, int height, int alignedWidth, byte[] outputRGB, int outputWidth, int outputHeight);
    public static native void fixNV21ForPackedSemiPlanar(byte[] input, int width, int height, int alignedWidth, byte[] outputRGB, int outputWidth, int outputHeight);

    // Other Utility Method
    public static native void centerCropNV21(byte[] input, int width, int height, int outputWidth, byte[] output, int cropX, int cropY);
}
