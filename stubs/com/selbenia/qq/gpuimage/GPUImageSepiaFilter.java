// Stands in for the GPUImage library's GPUImageSepiaFilter.
package com.selbenia.qq.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {

    @Override
    protected int filterPixel(int color) {
        float r = red(color), g = green(color), b = blue(color);
        return argb(color >>> 24,
                0.3588f * r + 0.7044f * g + 0.1368f * b,
                0.2990f * r + 0.5870f * g + 0.1140f * b,
                0.2392f * r + 0.4696f * g + 0.0912f * b);
    }
}
