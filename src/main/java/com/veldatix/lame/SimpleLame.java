/*
 * Static bridge to a native MP3 encoder, with the native library loaded when the class is first
 * initialized.
 */
package com.veldatix.lame;

import android.os.Build;

public class SimpleLame {
    static{
        String str = Build.MODEL;
        try{
            System.loadLibrary("veldatix_mp3lame");
        }catch(Throwable e){
            e.printStackTrace();
            // If the first library fails to load, the error is printed and a second name is tried,
            // and a failure here escapes from class initialization.
            System.loadLibrary("mp3lame");
        }
    }

    /**
     * Initializes the encoder with a quality value of 7.
     */
    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
        init(inSampleRate, outChannel, outSampleRate, outBitrate, 7);
    }

    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();
}
