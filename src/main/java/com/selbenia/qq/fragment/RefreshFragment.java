/*
 * Declares two no-argument callbacks, scrollTop and refresh, for implementers.
 */
package com.selbenia.qq.fragment;

public interface RefreshFragment {

    void scrollTop();

    void refresh();

}
