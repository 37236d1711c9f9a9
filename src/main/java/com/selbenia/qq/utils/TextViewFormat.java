/*
 * Styles chosen substrings of a string with TextAppearanceSpan. The constructor copies the styles
 * and records where each part first occurs, and getResult pairs the i-th style with the i-th
 * recorded range.
 */
package com.selbenia.qq.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.List;

public class TextViewFormat {
    private Context context;
    private String whole;
    private List<Integer> styleList;
    private List<Integer> startList;
    private List<Integer> endList;

    public TextViewFormat(Context context, String whole, List<String> partList, List<Integer> styleList) {
        this.context = context;
        this.whole = whole;
        this.styleList = new ArrayList<>();
        startList = new ArrayList<>();
        endList = new ArrayList<>();
        for(Integer style : styleList) {
            this.styleList.add(style);
        }
        // Only a part's first occurrence counts, and a part that is not in the whole string adds
        // no range.
        for (String part : partList) {
            if (whole.contains(part)) {
                int start = whole.indexOf(part);
                int end = start + part.length();
                startList.add(start);
                endList.add(end);
            }
        }
    }

    public SpannableStringBuilder getResult() {
        SpannableStringBuilder builder = new SpannableStringBuilder(whole);
        // Any missing part leaves fewer ranges than styles, and then no span is applied at all.
        // For example, parts "ab" and "zz" in "abc" give one range for two styles.
        if (styleList.size() == startList.size()) {
            for (int i = 0; i < styleList.size(); i++) {
                builder.setSpan(new TextAppearanceSpan(context, styleList.get(i)), startList.get(i), endList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
