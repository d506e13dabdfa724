package com.elvalia.crossstitch.quantization;

import android.graphics.Bitmap;

public class Quantizer {

    static {
        // Loads the native library that backs process() when the class is first used; quantize
        // cannot run without it.
        System.loadLibrary("quantizer");
    }

    public static void quantize(Bitmap src, Bitmap dest, int maxColors) {
        process(src, dest, maxColors);
    }

    private static native void process(Bitmap src, Bitmap dest, int maxColors);

}
