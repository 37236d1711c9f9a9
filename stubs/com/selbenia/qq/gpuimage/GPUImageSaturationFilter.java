// Stands in for the GPUImage library's GPUImageSaturationFilter.
package com.selbenia.qq.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private final float mSaturation;

    public GPUImageSaturationFilter(float saturation) {
        mSaturation = saturation;
    }

    @Override
    protected int filterPixel(int color) {
        float r = red(color), g = green(color), b = blue(color);
        float l = 0.2125f * r + 0.7154f * g + 0.0721f * b;
        return argb(color >>> 24, l + (r - l) * mSaturation, l + (g - l) * mSaturation,
                l + (b - l) * mSaturation);
    }
}
