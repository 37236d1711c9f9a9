/*
 * Converts between hex strings and bytes, two hex digits per byte.
 */
package com.selbenia.qq.utils;

public class ArrayUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] hexToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses to 0..255 and is narrowed, so "ff" becomes -1; an odd final digit
            // is dropped.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte -1 shifted stays -1, and & 0x0f leaves 15.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
