/*
 * Formats and parses numbers with DecimalFormat patterns, building each pattern's formatter once
 * in fmtMap and handing every caller a clone from getFormat.
 */
package com.calmeto.g3.utils.common;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NumberFormatUtils {

    /**
     * Caches one DecimalFormat per pattern string; DecimalFormat is not thread safe, so each call
     * works on its own copy of the cached instance.
     */
    private final static Map<String, NumberFormat> fmtMap = new ConcurrentHashMap<String, NumberFormat>();

    /**
     * Creates and caches a DecimalFormat the first time a pattern is seen. An invalid pattern
     * makes the DecimalFormat constructor throw IllegalArgumentException, and nothing is cached.
     */
    private static NumberFormat getFormat(String pattern) {
        NumberFormat fmt = fmtMap.get(pattern);
        if (fmt == null) {
            fmt = new DecimalFormat(pattern);
            fmtMap.put(pattern, fmt);
        }
        return (NumberFormat) fmt.clone();
    }

    public static String format(Object number, String pattern) {
        return getFormat(pattern).format(number);
    }

    public static String format(double number, String pattern) {
        return getFormat(pattern).format(number);
    }

    public static String format(long number, String pattern) {
        return getFormat(pattern).format(number);
    }

    /**
     * Returns a Long when the text fits one and a Double otherwise. Parsing starts at the
     * beginning and may stop before the end, so "12abc" with pattern "#" yields 12.
     */
    public static Number parse(String source, String pattern) throws ParseException {
        return getFormat(pattern).parse(source);
    }
}
