/*
 * Date helpers of the cash application. Days are calendar days in the default time zone.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public final class DateUtils {

    private DateUtils() {
    }

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The date at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /** The start (00:00:00.000) or, with isStart false, the end (23:59:59.999) of the date's day; null stays null. */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        cal.set(Calendar.MINUTE, isStart ? 0 : 59);
        cal.set(Calendar.SECOND, isStart ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return cal.getTime();
    }

    /** The date that many days later. */
    public static Date getNextDay(Date date, int days) {
        return addDays(date, days);
    }

    /** The date that many days earlier, e.g. getLastDay(date, 1) is the day before. */
    public static Date getLastDay(Date date, int days) {
        return addDays(date, -days);
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** The earlier of the two dates (a null one is ignored). */
    public static Date getBeforeDate(Date first, Date second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        return first.after(second) ? second : first;
    }

    public static boolean isSameDay(Date first, Date second) {
        return first != null && second != null && truncateDate(first).equals(truncateDate(second));
    }

    /** The first day (00:00) of the month that many months after the date's month. */
    public static Date getFirstDateOfAnyMonth(Date date, int monthOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, monthOffset);
        return cal.getTime();
    }

    /** The last day (00:00) of the month that many months after the date's month. */
    public static Date getLastDateOfAnyMonth(Date date, int monthOffset) {
        return getLastDay(getFirstDateOfAnyMonth(date, monthOffset + 1), 1);
    }

    /** The date written in the pattern; null gives an empty text. */
    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date read from the text in the pattern; a text holding a date alone is read too.
     * An empty text gives null; an unreadable one is an error.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String p : new String[] {pattern, "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(p);
                format.setLenient(false);
                String value = text.trim();
                ParsePosition pos = new ParsePosition(0);
                Date date = format.parse(value, pos);
                if (date == null || !p.equals(pattern) && pos.getIndex() != value.length()) {
                    throw new ParseException(value, pos.getIndex());
                }
                return date;
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”不是格式为%2$s的日期。",
                "DateUtils_0", "fi-cas-common"), text, pattern));
    }
}
