/*
 * Converts a string to pinyin one char at a time through pinyin4j, using one shared output format
 * that the private constructor sets once.
 */
package com.selbenia.qq.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in lower-case pinyin without tones ("张三" gives "zhangsan"); other
 * characters are kept as they are.
 */
public class CharacterParser {

    private static final CharacterParser instance = new CharacterParser();
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so the output stays plain ASCII letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return instance;
    }

    public String getSpelling(String chs) {
        StringBuilder buffer = new StringBuilder();
        // A null chs throws NullPointerException here.
        for (char c : chs.toCharArray()) {
            String[] pinyin = null;
            try {
                // Returns null for chars with no pinyin, such as Latin letters or digits, which
                // are then copied unchanged.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            // A char with several readings yields several entries; only the first is used, so such
            // a char may not match its reading in context.
            if (pinyin != null && pinyin.length > 0)
                buffer.append(pinyin[0]);
            else
                buffer.append(c);
        }
        return buffer.toString();
    }
}
