package com.calmeto.g3.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Formats dates and numbers for views, and escapes HTML. A pattern mode names one of the JDK's
 * standard styles: for dates SHORT, MEDIUM, LONG or FULL (date and time in that style), for
 * numbers NUMBER, INTEGER, PERCENT or CURRENCY. Without a mode dates print as
 * "yyyy-MM-dd HH:mm:ss" and numbers in the NUMBER style. A null value prints as "".
 */
public class MessageFormater {

    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public String formatDate(Object date, String patternMode, String timeZone) {
        if (date == null) {
            return "";
        }
        DateFormat format;
        if (CheckUtils.isEmpty(patternMode)) {
            format = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
        } else {
            int style = dateStyle(patternMode);
            format = DateFormat.getDateTimeInstance(style, style);
        }
        return formatDate(format, date, timeZone);
    }

    public String formatDateWithPattern(Object date, String pattern, String timeZone) {
        if (date == null) {
            return "";
        }
        return formatDate(new SimpleDateFormat(pattern), date, timeZone);
    }

    /**
     * The number times multiplier, formatted with the DecimalFormat pattern and rounding mode
     * (HALF_EVEN when null).
     */
    public String formatNumber(Object number, String pattern, RoundingMode roundingMode, int multiplier) {
        if (number == null) {
            return "";
        }
        DecimalFormat format = new DecimalFormat(pattern);
        if (roundingMode != null) {
            format.setRoundingMode(roundingMode);
        }
        format.setMultiplier(multiplier);
        return format.format(toNumber(number));
    }

    /**
     * The number in the mode's style; roundingMode is a RoundingMode constant name or null.
     */
    public String formatNumber(Object number, String patternMode, String roundingMode) {
        if (number == null) {
            return "";
        }
        NumberFormat format;
        String mode = CheckUtils.isEmpty(patternMode) ? "NUMBER" : patternMode.toUpperCase();
        if ("NUMBER".equals(mode)) {
            format = NumberFormat.getNumberInstance();
        } else if ("INTEGER".equals(mode)) {
            format = NumberFormat.getIntegerInstance();
        } else if ("PERCENT".equals(mode)) {
            format = NumberFormat.getPercentInstance();
        } else if ("CURRENCY".equals(mode)) {
            format = NumberFormat.getCurrencyInstance();
        } else {
            throw new IllegalArgumentException("unknown number pattern mode : " + patternMode);
        }
        if (!CheckUtils.isEmpty(roundingMode)) {
            format.setRoundingMode(RoundingMode.valueOf(roundingMode));
        }
        return format.format(toNumber(number));
    }

    public String escapeHtml(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    private String formatDate(DateFormat format, Object date, String timeZone) {
        if (!CheckUtils.isEmpty(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(date instanceof Date || date instanceof Number ? date : ConvertUtils.convert(Date.class, date.toString()));
    }

    private int dateStyle(String patternMode) {
        String mode = patternMode.toUpperCase();
        if ("SHORT".equals(mode)) {
            return DateFormat.SHORT;
        } else if ("MEDIUM".equals(mode)) {
            return DateFormat.MEDIUM;
        } else if ("LONG".equals(mode)) {
            return DateFormat.LONG;
        } else if ("FULL".equals(mode)) {
            return DateFormat.FULL;
        }
        throw new IllegalArgumentException("unknown date pattern mode : " + patternMode);
    }

    private Object toNumber(Object number) {
        return number instanceof Number ? number : new BigDecimal(number.toString().trim());
    }
}
