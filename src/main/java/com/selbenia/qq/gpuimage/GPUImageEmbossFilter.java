/*
 * Emboss filter on a 3x3 convolution whose off-centre weights scale with the intensity.
 */
package com.selbenia.qq.gpuimage;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {

    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.0f);
    }

    public GPUImageEmbossFilter(float intensity) {
        mIntensity = intensity;
    }

    /**
     * The constructor only stores the intensity; the kernel is applied here, after the parent's
     * init has run.
     */
    @Override
    public void onInit() {
        super.onInit();
        setIntensity(mIntensity);
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        // The weights sum to 1 at any intensity (at 1.0: -2-1-1+1+1+1+2 = 1), so flat areas keep
        // their value.
        setConvolutionKernel(new float[] {
                -2.0f * intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f * intensity
        });
    }

    public float getIntensity() {
        return mIntensity;
    }

}
