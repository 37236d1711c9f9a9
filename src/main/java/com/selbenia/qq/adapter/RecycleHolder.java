/*
 * Declares one method, recycle(), taking no arguments and returning nothing, for implementers to
 * define.
 */
package com.selbenia.qq.adapter;

public interface RecycleHolder {
    public void recycle();
}
