// Stands in for the GPUImage library's GPUImage: renders the filtered bitmap on the CPU instead of OpenGL ES.
package com.selbenia.qq.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private Bitmap mBitmap;
    private GPUImageFilter mFilter;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (mBitmap == null) {
            return null;
        }
        GPUImageFilter filter = mFilter != null ? mFilter : new GPUImageFilter();
        return filter.filterBitmap(mBitmap);
    }
}
