// Stands in for the GPUImage library's GPUImageVignetteFilter.
package com.selbenia.qq.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {

    private final PointF mCenter;
    private final float[] mColor;
    private final float mStart;
    private final float mEnd;

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        mCenter = center;
        mColor = color;
        mStart = start;
        mEnd = end;
    }

    @Override
    protected void filterPixels(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                double dist = Math.hypot((x + 0.5) / width - mCenter.x, (y + 0.5) / height - mCenter.y);
                double t = Math.max(0, Math.min(1, (dist - mStart) / (mEnd - mStart)));
                float p = (float) (t * t * (3 - 2 * t));
                int c = pixels[i];
                // Alpha becomes 255 here; the library's vignette keeps the source alpha.
                pixels[i] = argb(255, red(c) + (mColor[0] - red(c)) * p,
                        green(c) + (mColor[1] - green(c)) * p, blue(c) + (mColor[2] - blue(c)) * p);
            }
        }
    }
}
