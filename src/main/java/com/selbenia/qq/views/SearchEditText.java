package com.selbenia.qq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search box of the contact screens; callers use it as a plain EditText.
 */
public class SearchEditText extends EditText {

    /**
     * Only the inflation constructor exists, so it is created from layouts.
     */
    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
