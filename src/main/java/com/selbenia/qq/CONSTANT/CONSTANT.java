package com.selbenia.qq.CONSTANT;

import android.provider.ContactsContract;

/**
 * Shared constants for the contact screens: the contacts query columns and the section letters of
 * the index bar.
 */
public class CONSTANT {

    // Column 0 is the contact's name, column 1 the number.
    public static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    // Index letters of the contact lists, in the order of the side bar.
    public static final String[] sections = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
}
