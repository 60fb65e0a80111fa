package com.calmeto.g3.utils.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * C9: pinyin first letters and number format/parse.
 */
public class FormatUtilsTest {

    @Test
    public void pinyinFirstLetters() {
        assertEquals(Character.valueOf('z'), PinyinUtils.getPinYinFirstChar('中'));
        assertEquals("guo", PinyinUtils.getPinyin('国'));
        // no reading: the character itself
        assertEquals(Character.valueOf('A'), PinyinUtils.getPinYinFirstChar('A'));
    }

    @Test
    public void numberFormatAndParse() throws Exception {
        assertEquals("1,234.50", NumberFormatUtils.format(1234.5, "#,##0.00"));
        assertEquals("007", NumberFormatUtils.format(7L, "000"));
        assertEquals(1234.5, NumberFormatUtils.parse("1,234.50", "#,##0.00").doubleValue(), 0);
    }
}
