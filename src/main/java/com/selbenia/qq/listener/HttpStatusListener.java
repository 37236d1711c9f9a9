/*
 * Single-method callback that receives one String through onResponse.
 */
package com.selbenia.qq.listener;

public interface HttpStatusListener {
    void onResponse(String info);
}
