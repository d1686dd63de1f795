/*
 * Compares dates and provides two sentinel dates. emptyDate returns exactly emptyLongDate, while
 * isNullDate accepts any date at or before a threshold one billion milliseconds earlier.
 */
package com.alsara.tm.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final long emptyLongDate = -2204000000000L;

    /**
     * True when date is now or already past.
     */
    public static boolean checkForPastDate(Date date) {
        Date today = new Date();
        return !today.before(date);
    }

    public static boolean isNullDate(Date date) {
        // nullDate() lies below this threshold and so counts as null. emptyDate() lies above it
        // and does not.
        return !date.after(aproxNullDate());
    }

    public static boolean isEmptyDate(Date date) {
        // Exact match on the millisecond value only, so a date differing by even 1 ms is not
        // treated as empty.
        return date.getTime() == emptyLongDate;
    }

    private static Date aproxNullDate() {
        return new Date(emptyLongDate - 1000000000L);
    }

    public static Date nullDate() {
        long nullLongDate = -2208992400000L;
        return new Date(nullLongDate);
    }

    public static Date emptyDate() {
        return new Date(emptyLongDate);
    }

    /**
     * Compares year and day of year in the default Calendar's time zone, so dates on the same
     * calendar day at different times are equal.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        boolean isSame = false;
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
            isSame = true;
        }
        return isSame;
    }

    public static int compareDatesInDays(Date date1, Date date2) {
        // Can return negative, positive or zero numbers as with compareTo,
        // but compares the days without regard to the time of the day
        if (isSameDay(date1, date2)) {
            return 0;
        } else {
            // Reached only for different days, so the result is never zero here.
            return date1.compareTo(date2);
        }
    }
}
