/*
 * Subclasses GPUImageFilter and adds or overrides nothing, so it behaves exactly like the base
 * filter.
 */
package com.selbenia.qq.gpuimage;

public class GPUImageNoFilter extends GPUImageFilter{
}
