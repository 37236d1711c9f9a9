/*
 * Passes hex decoding straight to ArrayUtils.hexToByte, with the same rules.
 */
package com.selbenia.qq.utils;

public class ByteUtils {

    public static byte[] hexToByte(String hex) {
        return ArrayUtils.hexToByte(hex);
    }
}
