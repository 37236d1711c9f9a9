// Stands in for the GPUImage library's GPUImageRGBFilter.
package com.selbenia.qq.gpuimage;

public class GPUImageRGBFilter extends GPUImageFilter {

    private final float mRed;
    private final float mGreen;
    private final float mBlue;

    public GPUImageRGBFilter(float red, float green, float blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    @Override
    protected int filterPixel(int color) {
        return argb(255, red(color) * mRed, green(color) * mGreen, blue(color) * mBlue);
    }
}
