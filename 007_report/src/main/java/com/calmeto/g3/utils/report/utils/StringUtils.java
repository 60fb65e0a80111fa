package com.calmeto.g3.utils.report.utils;

public class StringUtils {

	/**
	 * True for null and for the empty string; whitespace is not empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
