/*
 * Checks PhoneUtil.convert: a number with surrounding spaces and a +86 or 86 prefix comes back as
 * its last eleven digits, while null, ten digits, eleven digits led by 02 or 10, and dashed
 * numbers give null.
 */
package com.selbenia.qq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PhoneUtilTest {

    @Test
    public void keepsTheLastElevenDigitsOfAMobileNumber() {
        assertEquals("13812345678", PhoneUtil.convert(" +86 13812345678 "));
        assertEquals("13812345678", PhoneUtil.convert("8613812345678"));
    }

    @Test
    public void refusesNumbersThatAreNoMobileNumber() {
        assertNull(PhoneUtil.convert(null));
        assertNull(PhoneUtil.convert("1381234567"));
        assertNull(PhoneUtil.convert("02112345678"));
        assertNull(PhoneUtil.convert("10812345678"));
        assertNull(PhoneUtil.convert("138-1234-5678"));
    }
}
