package com.selbenia.qq.views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The single-line liker list of a post card.
 */
public class LikeTextView extends TextView {

    public LikeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the text, laid out on one line, is wider than maxWidth pixels. Measures the text
     * itself, so it works right after setText, before any layout pass.
     */
    public boolean isOverFlowed(int maxWidth) {
        // Strictly greater: text plus compound padding exactly equal to maxWidth, say 180 + 10 +
        // 10 = 200, is not overflow.
        float width = Layout.getDesiredWidth(getText(), getPaint())
                + getCompoundPaddingLeft() + getCompoundPaddingRight();
        return width > maxWidth;
    }
}
