// Stands in for the GPUImage library's GPUImageFilter: applies the filter to a bitmap on the CPU.
package com.selbenia.qq.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageFilter {

    private boolean mIsInitialized;

    public GPUImageFilter() {
    }

    /**
     * Empty in this stub; GPUImage's onInit compiles and links the filter's shaders into a GL
     * program and looks up their attribute and uniform locations.
     */
    public void onInit() {
    }

    public Bitmap filterBitmap(Bitmap source) {
        if (!mIsInitialized) {
            onInit();
            mIsInitialized = true;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        filterPixels(pixels, width, height);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    protected void filterPixels(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = filterPixel(pixels[i]);
        }
    }

    protected int filterPixel(int color) {
        return color;
    }

    protected static float red(int color) {
        return Color.red(color) / 255f;
    }

    protected static float green(int color) {
        return Color.green(color) / 255f;
    }

    protected static float blue(int color) {
        return Color.blue(color) / 255f;
    }

    protected static int argb(int alpha, float r, float g, float b) {
        return Color.argb(alpha, channel(r), channel(g), channel(b));
    }

    private static int channel(float c) {
        return Math.round(Math.max(0f, Math.min(1f, c)) * 255f);
    }
}
