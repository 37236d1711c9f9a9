// Stands in for the GPUImage library's GPUImageFilterTools, with the filter types the app uses.
package com.selbenia.qq.gpuimage;

import android.content.Context;

public class GPUImageFilterTools {

    public enum FilterType {
        NORMAL
    }

    public static GPUImageFilter chooseFilter(Context context, FilterType type) {
        return new GPUImageNoFilter();
    }
}
