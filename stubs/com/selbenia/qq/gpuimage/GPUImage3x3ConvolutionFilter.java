// Stands in for the GPUImage library's GPUImage3x3ConvolutionFilter.
package com.selbenia.qq.gpuimage;

public class GPUImage3x3ConvolutionFilter extends GPUImageFilter {

    private float[] mConvolutionKernel = {0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f};

    public void setConvolutionKernel(float[] convolutionKernel) {
        mConvolutionKernel = convolutionKernel;
    }

    @Override
    protected void filterPixels(int[] pixels, int width, int height) {
        int[] source = pixels.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float r = 0, g = 0, b = 0;
                for (int k = 0; k < 9; k++) {
                    int sx = Math.max(0, Math.min(width - 1, x + k % 3 - 1));
                    int sy = Math.max(0, Math.min(height - 1, y + k / 3 - 1));
                    int c = source[sy * width + sx];
                    r += mConvolutionKernel[k] * red(c);
                    g += mConvolutionKernel[k] * green(c);
                    b += mConvolutionKernel[k] * blue(c);
                }
                pixels[y * width + x] = argb(source[y * width + x] >>> 24, r, g, b);
            }
        }
    }
}
