/*
 * Callback with two methods; each takes a path string and returns a boolean whose meaning the
 * implementer defines.
 */
package com.selbenia.qq.listener;

public interface AlbumSelectListener {
    boolean select(String path);
    boolean cancel(String path);
}
