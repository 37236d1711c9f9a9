/*
 * AppCompatActivity exposing setOnSizeChangedListener, whose empty body ignores the listener.
 */
package com.selbenia.qq.activity;

import android.support.v7.app.AppCompatActivity;

import com.selbenia.qq.listener.OnSizeChangedListener;

public class KeyboardActivity extends AppCompatActivity {
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
    }
}
