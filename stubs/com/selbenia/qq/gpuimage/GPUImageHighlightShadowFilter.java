// Stands in for the GPUImage library's GPUImageHighlightShadowFilter.
package com.selbenia.qq.gpuimage;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {

    private final float mShadows;
    private final float mHighlights;

    public GPUImageHighlightShadowFilter(float shadows, float highlights) {
        mShadows = shadows;
        mHighlights = highlights;
    }

    @Override
    protected int filterPixel(int color) {
        float r = red(color), g = green(color), b = blue(color);
        double l = 0.3 * (r + g + b);
        double shadow = Math.pow(l, 1.0 / (mShadows + 1))
                - 0.76 * Math.pow(l, 2.0 / (mShadows + 1)) - l;
        shadow = Math.max(0, Math.min(1, shadow));
        double highlight = 1 - (Math.pow(1 - l, 1.0 / (2 - mHighlights))
                - 0.8 * Math.pow(1 - l, 2.0 / (2 - mHighlights))) - l;
        highlight = Math.max(-1, Math.min(0, highlight));
        float scale = (float) ((l + shadow + highlight) / l);
        return argb(color >>> 24, r * scale, g * scale, b * scale);
    }
}
