// Stand-in for the tax base library's date helpers.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Date helpers as the plug-ins call them. Day, month and year bounds are at midnight
 * (00:00:00.000), so they compare equal to the dates the store holds; only getDayLast gives the
 * last moment of a day. A null date gives null (or an empty list); a null or blank text parses
 * to null; a text that does not fit its pattern throws IllegalArgumentException.
 */
public class DateUtils {

    /** The pattern of format(Date) and stringToDate(String). */
    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private static final String MONTH_PATTERN = "yyyy-MM";

    /** Tried in this order by stringToDateInAnyFormat; each must match the whole text. */
    private static final String[] ANY_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy/MM", "yyyyMMddHHmmss", "yyyyMMdd", "yyyyMM",
        "yyyy年MM月dd日", "yyyy年MM月", "yyyy"
    };

    /** Formats as yyyy-MM-dd. */
    public static String format(Date date) {
        return format(date, DAY_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : DateFormatUtils.format(date, pattern);
    }

    /** Formats as yyyy-MM. */
    public static String formatMonth(Date date) {
        return format(date, MONTH_PATTERN);
    }

    /** Parses a yyyy-MM-dd text. */
    public static Date stringToDate(String text) {
        return stringToDate(text, DAY_PATTERN);
    }

    /** Parses the whole text with the pattern; fields the pattern lacks are at their start. */
    public static Date stringToDate(String text, String pattern) {
        return parse(text, pattern);
    }

    /** Parses the text with the first of the usual patterns that fits it whole, "yyyy-MM" among them. */
    public static Date stringToDateInAnyFormat(String text) {
        return parse(text, ANY_PATTERNS);
    }

    /** Cuts the date down to what the pattern shows: format, then parse back. */
    public static Date trunc(Date date, String pattern) {
        return date == null ? null : parse(format(date, pattern), pattern);
    }

    /** The same time of day, the given number of months later (earlier if negative). */
    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar cal = calendar(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /** 1 to 12. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** The day at 00:00:00.000. */
    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        return midnight(calendar(date)).getTime();
    }

    /** The day at 23:59:59.999. */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = midnight(calendar(date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    /** The first day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = midnight(calendar(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** The last day of the date's month, at midnight: 2024-02-10 gives 2024-02-29 00:00:00. */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = midnight(calendar(date));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * The last day of the date's month, at midnight, as getLastDateOfMonth: its callers match it
     * exactly against stored period ends (skssqz) and show it in a date field.
     */
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    /** 1 January of the date's year, at midnight. */
    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = midnight(calendar(date));
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /**
     * How many calendar months the two dates span, both months counted: two dates in one month
     * give 1 (the callers' "single month"), March and May give 3. The order does not matter.
     */
    public static int getMonthDiff(Date date1, Date date2) {
        int diff = monthIndex(date2) - monthIndex(date1);
        return Math.abs(diff) + 1;
    }

    /** Every month from start's month through end's month, as yyyy-MM. */
    public static List<String> getMonthBetween(Date start, Date end) {
        return getMonthBetween(start, end, MONTH_PATTERN);
    }

    /**
     * Every month from start's month through end's month, oldest first, each as its first day
     * formatted with the pattern. Empty when end's month is before start's, or a bound is missing.
     */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> months = new ArrayList<>();
        if (start == null || end == null) {
            return months;
        }
        Date last = getFirstDateOfMonth(end);
        for (Date month = getFirstDateOfMonth(start); !month.after(last); month = addMonth(month, 1)) {
            months.add(format(month, pattern));
        }
        return months;
    }

    private static int monthIndex(Date date) {
        return getYearOfDate(date) * 12 + getMonthOfDate(date) - 1;
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static Calendar midnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Date parse(String text, String... patterns) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text.trim(), patterns);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: \"" + text + "\"", e);
        }
    }
}
