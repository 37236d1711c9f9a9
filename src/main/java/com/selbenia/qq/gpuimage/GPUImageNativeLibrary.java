/*
 * Declares two native methods that take a YUV byte array, width, height and an int output array,
 * and loads their library when the class is initialised.
 */
package com.selbenia.qq.gpuimage;

public class GPUImageNativeLibrary {
    public native static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);
    public native static void YUVtoARBG(byte[] yuv, int width, int height, int[] out);
    static {
        System.loadLibrary("gpuimage-library");
    }
}
