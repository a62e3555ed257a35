/*
 * Loads ffmpegkit and exposes native decoding of an AAC file into 16-bit samples.
 */
package com.lanlarel.ffmpeg;

public class FFmpegDecoder {

    static {
        System.loadLibrary("ffmpegkit");
    }

    public static native short[] decodeAac(String filePath);
}
