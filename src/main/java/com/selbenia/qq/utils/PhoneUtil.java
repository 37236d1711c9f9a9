/*
 * Normalises a phone string by trimming it and keeping its last 11 characters. The result is
 * accepted only if it is all digits, starts with 1 and has a non-zero second digit; otherwise null
 * is returned. Example: " +86 13812345678 " → "13812345678", while "10812345678" → null.
 */
package com.selbenia.qq.utils;

import java.util.regex.Pattern;

public class PhoneUtil {
    private static Pattern pattern = Pattern.compile("^1[1-9][0-9]*$");

    public static String convert(String mobile) {
        String phone;
        if (mobile != null){
            phone = mobile.trim();
            if (phone.length() < 11 ){
                phone = null;
            }else {
                phone = phone.substring(phone.length() - 11);
                if (phone.charAt(0) != '1'){
                    phone = null;
                }else if (!isPhone(phone)){
                    phone = null;
                }
            }
        }else {
            phone = null;
        }
        return phone;
    }
    public static boolean isPhone(String phone){
        return pattern.matcher(phone).find();
    }
}
