/*
 * Converts one Chinese character to Hanyu Pinyin through pinyin4j, using only the first reading
 * returned and giving back the input character when no reading can be had.
 */
package com.calmeto.g3.utils.common;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinUtils {

    public static Character getPinYinFirstChar(Character hanzi) {
        if (hanzi == null) {
            return null;
        }
        String[] pinyinArray = null;
        try {
            pinyinArray = PinyinHelper.toHanyuPinyinStringArray(hanzi);
        } catch (Exception e) {
            return hanzi;
        }
        // A null or empty array, as for characters pinyin4j has no reading for, falls back to the
        // input character, just like a conversion error does.
        if (pinyinArray == null || pinyinArray.length == 0) {
            return hanzi;
        }
        if (pinyinArray[0] == null || pinyinArray[0].length() == 0) {
            return hanzi;
        }
        return pinyinArray[0].charAt(0);
    }

    public static String getPinyin(Character hanzi) {
        if (hanzi == null) {
            return null;
        }
        String[] pinyinArray = null;
        try {
        	pinyinArray = PinyinHelper.toHanyuPinyinStringArray(hanzi);
        } catch (Exception e) {
        	return hanzi.toString();
		}
        if (pinyinArray == null || pinyinArray.length == 0) {
        	return hanzi.toString();
        }
        if (pinyinArray[0] == null || pinyinArray[0].length() == 0) {
        	return hanzi.toString();
        }
        // pinyin4j's default output ends in a tone digit, so "zhong1" becomes "zhong".
        return pinyinArray[0].replaceAll("\\d", "");
    }
}
