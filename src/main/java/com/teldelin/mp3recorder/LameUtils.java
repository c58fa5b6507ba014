/*
 * Declares static native methods implemented in the Mp3Recorder library. The static initializer
 * loads that library the first time the class is used, so any call fails if it cannot be loaded.
 */
package com.teldelin.mp3recorder;

public class LameUtils {

    static {
        System.loadLibrary("Mp3Recorder");
    }

    public static native void init(int inSamplerate,
                                   int inChannel,
                                   int outSamplerate,
                                   int outBitrate,
                                   int quality);

    public static native int encode(short[] buffer_l,
                                    short[] buffer_r,
                                    int samples,
                                    byte[] mp3Buffer);

    public static native int flush(byte[] mp3Buffer);

    public static native void close();
}
