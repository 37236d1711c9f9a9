// Stands in for the GPUImage library's GPUImagePosterizeFilter.
package com.selbenia.qq.gpuimage;

public class GPUImagePosterizeFilter extends GPUImageFilter {

    private final int mColorLevels;

    public GPUImagePosterizeFilter(int colorLevels) {
        mColorLevels = colorLevels;
    }

    @Override
    protected int filterPixel(int color) {
        return argb(color >>> 24, posterize(red(color)), posterize(green(color)), posterize(blue(color)));
    }

    private float posterize(float c) {
        return (float) Math.floor(c * mColorLevels + 0.5f) / mColorLevels;
    }
}
