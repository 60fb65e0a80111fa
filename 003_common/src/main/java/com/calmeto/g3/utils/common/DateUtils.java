package com.calmeto.g3.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on top of commons-lang's DateUtils (addMonths and the rest come from there).
 */
public class DateUtils extends org.apache.commons.lang.time.DateUtils {

    /**
     * Parses the whole text with one SimpleDateFormat pattern.
     */
    public static Date parseDate(String str, String pattern) throws ParseException {
        return parseDate(str, new String[] { pattern });
    }

    public static Date addYear(Date date, int amount) {
        return addYears(date, amount);
    }

    public static Date addSecond(Date date, int amount) {
        return addSeconds(date, amount);
    }

    /**
     * Compares the two dates cut down to the given Calendar field (e.g. Calendar.SECOND ignores
     * the milliseconds): negative when date1 is earlier, 0 when equal, positive when later.
     */
    public static int compareTime(Date date1, Date date2, int calendarField) {
        return truncate(date1, calendarField).compareTo(truncate(date2, calendarField));
    }

    /**
     * The last day of the date's month at 23:59:59.999.
     */
    public static Date getMonthEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
