// Stands in for the GPUImage library's GPUImageView: an ImageView showing its image with the filter applied.
package com.selbenia.qq.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    private final GPUImage mGPUImage;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGPUImage = new GPUImage(context);
    }

    public void setImage(Bitmap bitmap) {
        mGPUImage.setImage(bitmap);
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
        requestRender();
    }

    /**
     * Sets the view's bitmap to mGPUImage's filtered copy at once; GPUImageView's requestRender
     * only asks its GL surface to draw again.
     */
    public void requestRender() {
        setImageBitmap(mGPUImage.getBitmapWithFilterApplied());
    }

    public Bitmap getBitmapWithFilterApplied() {
        return mGPUImage.getBitmapWithFilterApplied();
    }
}
