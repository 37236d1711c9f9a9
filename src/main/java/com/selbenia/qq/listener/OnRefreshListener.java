/*
 * Single-method callback that receives an int position in refresh.
 */
package com.selbenia.qq.listener;

public interface OnRefreshListener {
    void refresh(int position);
}
