/*
 * Callback whose onChanged receives one boolean flag.
 */
package com.selbenia.qq.listener;

public interface OnSizeChangedListener {
    void onChanged(boolean hasWideBitmap);
}
