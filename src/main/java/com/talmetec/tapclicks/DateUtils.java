/*
 * Builds date ranges for a reporting API and for on-screen labels, counted from now(), which reads
 * the device clock unless the package-visible nowMillis is set. API ranges are two yyyy-MM-dd
 * dates joined by "|", and label ranges use MMM dd,yyyy joined by " - ". convertRelativeDateRange
 * maps keywords such as "lastweek" or "thisquarter" to these ranges and hands several of them to
 * the dedicated methods. Other methods turn epoch timestamps into display text, parse yyyy-MM-dd
 * back into a Calendar and describe elapsed time in short form. Each call creates its own
 * formatter with the default locale.
 */
package com.talmetec.tapclicks;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * DAY_MILLIS is 86,400,000, within int range; getTimeAgo's 48 * HOUR_MILLIS, 172,800,000, is
     * also computed in int without overflow.
     */
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /** The moment the ranges are counted from: the device clock, unless a test fixes it. */
    static Long nowMillis = null;

    /**
     * Returns a fresh Calendar in the default zone and locale on each call, so every method can
     * mutate its own copy; when nowMillis is set, only the instant is replaced.
     */
    private static Calendar now() {
        Calendar calendar = Calendar.getInstance();
        if (nowMillis != null) {
            calendar.setTimeInMillis(nowMillis);
        }
        return calendar;
    }

    /**
     * Covers the whole previous calendar year: going back one year, then setting day 1 of January
     * gives the start, and the last day of the last month gives the end.
     */
    public static String getPastYearDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.YEAR, -1);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        cal1.set(Calendar.MONTH, Calendar.JANUARY);
        Date start1 = cal1.getTime();
        // For the Gregorian calendar getActualMaximum(MONTH) is 11, December; because the day is
        // still 1, the next line reads December's real maximum, 31.
        cal1.set(Calendar.MONTH, cal1.getActualMaximum(Calendar.MONTH));
        cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end1 = cal1.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start = simpleDateFormat.format(start1.getTime());
        String end = simpleDateFormat.format(end1.getTime());
        return start + "|" + end;
    }

    /**
     * Branches on the Calendar.MONTH index, 0 for January.
     */
    public static String getThisQuarterForAPI() {
        Calendar cal1 = now();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start, end;
        Date start1, end1;

        switch (cal1.get(Calendar.MONTH)) {
            case 0:
            case 1:
            case 2:
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 0);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 2);
                // getActualMaximum picks the real month end, 31 for month index 2; start1 was
                // already taken, so changing cal1 afterwards does not alter it.
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
            case 3:
            case 4:
            case 5:
                // Day 1 is set before the month so a day such as 31 cannot spill over: on day 31
                // of month index 4, setting month 3 first would ask for day 31 of a 30-day month
                // and roll forward into month 4.
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 3);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 5);
                // Month index 5 has 30 days, so this quarter ends on day 30.
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
            case 6:
            case 7:
            case 8:
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 6);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 8);
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
            case 9:
            case 10:
            case 11:
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 9);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 11);
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
        }
        // If the month matched none of the cases, today is returned as both ends.
        return simpleDateFormat.format(cal1.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
    }

    /**
     * Returns the quarter before the current one, with the same day-1-first ordering as
     * getThisQuarterForAPI; for month index 4 the result is day 1 of month 0 through the last day
     * of month 2 of the same year.
     */
    public static String getLastQuarterForAPI() {
        Calendar cal1 = now();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start, end;
        Date start1, end1;

        switch (cal1.get(Calendar.MONTH)) {
            case 0:
            case 1:
            case 2:
                // In months 0 to 2 the previous quarter is months 9 to 11 of last year, so the
                // year is stepped back before the month is set.
                cal1.add(Calendar.YEAR, -1);
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 9);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 11);
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
            case 3:
            case 4:
            case 5:
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 0);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 2);
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
            case 6:
            case 7:
            case 8:
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 3);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 5);
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
            case 9:
            case 10:
            case 11:
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.MONTH, 6);
                start1 = cal1.getTime();
                cal1.set(Calendar.MONTH, 8);
                cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
                end1 = cal1.getTime();
                start = simpleDateFormat.format(start1.getTime());
                end = simpleDateFormat.format(end1.getTime());
                return start + "|" + end;
        }
        return simpleDateFormat.format(cal1.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
    }

    /**
     * Returns the previous full week by the locale's first day of week. With Sunday first and
     * today a Wednesday, the calendar moves to this week's Sunday, back one week to last Sunday,
     * then forward 6 days to last Saturday.
     */
    public static String getPastWeekDateForAPI() {
        Calendar cal1 = now();
        cal1.set(Calendar.DAY_OF_WEEK, cal1.getFirstDayOfWeek());
        cal1.add(Calendar.WEEK_OF_YEAR, -1);
        Date start1 = cal1.getTime();
        cal1.add(Calendar.DAY_OF_MONTH, 6);
        Date end1 = cal1.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start = simpleDateFormat.format(start1.getTime());
        String end = simpleDateFormat.format(end1.getTime());
        return start + "|" + end;
    }

    /**
     * Covers the whole previous month. The month is stepped back first and Calendar.add clamps the
     * day, so day 31 of month index 4 becomes day 30 of month 3, after which day 1 is set.
     */
    public static String getPastMonthDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.MONTH, -1);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        Date start1 = cal1.getTime();
        // The end is that month's real last day, for example 28 or 29 for month index 1 depending
        // on the leap year.
        cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end1 = cal1.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start = simpleDateFormat.format(start1.getTime());
        String end = simpleDateFormat.format(end1.getTime());
        return start + "|" + end;
    }

    /**
     * Same range as getPastMonthDateForAPI, formatted as MMM dd,yyyy joined by " - " for display.
     */
    public static String getPastMonthDateForTextView() {
        Calendar cal1 = now();
        cal1.add(Calendar.MONTH, -1);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        Date start1 = cal1.getTime();
        cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end1 = cal1.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
        String start = simpleDateFormat.format(start1.getTime());
        String end = simpleDateFormat.format(end1.getTime());
        return start + " - " + end;
    }

    /**
     * Same as getPastMonthDateForAPI but two months back, giving the month before last as the
     * comparison period.
     */
    public static String getPastMonthCompareDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.MONTH, -2);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        Date start1 = cal1.getTime();
        cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end1 = cal1.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start = simpleDateFormat.format(start1.getTime());
        String end = simpleDateFormat.format(end1.getTime());
        return start + "|" + end;
    }

    /**
     * From day 1 of the current month through today; on day 1 both ends are the same date.
     */
    public static String getMonthlyDateForAPI() {
        Calendar cal1 = now();
        Calendar cal2 = now();
        cal2.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start = simpleDateFormat.format(cal2.getTime());
        String end = simpleDateFormat.format(cal1.getTime());
        return start + "|" + end;
    }

    public static String getMonthlyDateForTextView() {
        Calendar cal1 = now();
        Calendar cal2 = now();
        cal2.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
        String start = simpleDateFormat.format(cal2.getTime());
        String end = simpleDateFormat.format(cal1.getTime());
        return start + " - " + end;
    }

    /**
     * Seven dates ending yesterday: the start is 7 days back and the end 1 day back, so today is
     * left out.
     */
    public static String getWeeklyDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.DAY_OF_MONTH, -1);
        Date end1 = cal1.getTime();
        Calendar cal2 = now();
        cal2.add(Calendar.DAY_OF_MONTH, -7);
        Date start1 = cal2.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String end = simpleDateFormat.format(end1);
        String start = simpleDateFormat.format(start1);
        return start + "|" + end;
    }

    /**
     * Same seven-date span as getWeeklyDateForAPI, in label form.
     */
    public static String getWeeklyDateForTextView() {
        Calendar cal1 = now();
        cal1.add(Calendar.DAY_OF_MONTH, -1);
        Date end1 = cal1.getTime();
        Calendar cal2 = now();
        cal2.add(Calendar.DAY_OF_MONTH, -7);
        Date start1 = cal2.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
        String end = simpleDateFormat.format(end1);
        String start = simpleDateFormat.format(start1);
        return start + " - " + end;
    }

    /**
     * Each end of the getWeeklyDateForAPI range moved back 7 more days: 14 days ago through 8 days
     * ago.
     */
    public static String getWeeklyCompareDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.DAY_OF_MONTH, -1);
        cal1.add(Calendar.DAY_OF_MONTH, -7);
        Date end1 = cal1.getTime();
        Calendar cal2 = now();
        cal2.add(Calendar.DAY_OF_MONTH, -7);
        cal2.add(Calendar.DAY_OF_MONTH, -7);
        Date start1 = cal2.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String end = simpleDateFormat.format(end1);
        String start = simpleDateFormat.format(start1);
        return start + "|" + end;
    }

    /**
     * A one-day range, yesterday to yesterday.
     */
    public static String getDailyDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(cal1.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
    }

    /**
     * A single date, not a range, so no separator appears.
     */
    public static String getDailyDateForTextView() {
        Calendar cal1 = now();
        cal1.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
        return simpleDateFormat.format(cal1.getTime());
    }

    /**
     * Yesterday minus 7 days, which is 8 days ago, as both ends: the same weekday one week before
     * getDailyDateForAPI's day.
     */
    public static String getDailyCompareDateForAPI() {
        Calendar cal1 = now();
        cal1.add(Calendar.DAY_OF_MONTH, -1);
        cal1.add(Calendar.DAY_OF_MONTH, -7);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(cal1.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
    }

    /**
     * The start is 30 days back and the end is yesterday, so the range holds 30 dates and excludes
     * today.
     */
    public static String getLast30DaysForAPI() {
        Calendar cal1 = now();
        Calendar cal2 = now();
        cal2.add(Calendar.DAY_OF_MONTH, -1);
        cal1.add(Calendar.DAY_OF_MONTH, -30);
        Date start1 = cal1.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String start = simpleDateFormat.format(start1.getTime());
        String end = simpleDateFormat.format(cal2.getTime());
        return start + "|" + end;
    }

    public static String getStringDate(Calendar c) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
        return simpleDateFormat.format(c.getTime());
    }

    /**
     * Same MM/dd/yy pattern as getStringForFilter.
     */
    public static String getFilterDate(Calendar c) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        return simpleDateFormat.format(c.getTime());
    }

    /**
     * Formats both calendars as given; nothing checks that start comes before end.
     */
    public static String getCustomRange(Calendar start, Calendar end) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(start.getTime()) + "|" + simpleDateFormat.format(end.getTime());
    }

    public static String getCustomRangeForTextView(Calendar start, Calendar end) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
        return simpleDateFormat.format(start.getTime()) + " - " + simpleDateFormat.format(end.getTime());
    }

    /**
     * The string holds epoch seconds; Long.valueOf throws NumberFormatException for null or
     * non-numeric text.
     */
    public static String convertDateForDataGrid(String timestamp) {
        Date d = new Date(Long.valueOf(timestamp) * 1000);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(d.getTime());
        // In the UTC calendar a day is always 24 hours, so adding a day and removing 18 hours
        // moves the instant forward a net 6 hours; timestamp "0" becomes 06:00 UTC on the epoch
        // day.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.HOUR, -18);
        // The formatter uses the default time zone, not the calendar's UTC zone, so only the
        // 6-hour arithmetic is done in UTC and the printed hour follows the device zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, h:mma", Locale.getDefault());
        return simpleDateFormat.format(c.getTime());
    }

    /**
     * Same 6-hour shift as convertDateForDataGrid, printed as month and day only.
     */
    public static String convertDateForGraph(String timestamp) {
        Date d = new Date(Long.valueOf(timestamp) * 1000);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(d.getTime());
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.HOUR, -18);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        return simpleDateFormat.format(c.getTime());
    }

    /**
     * A null keyword throws NullPointerException from the string switch; cal1 stays at now while
     * cal2 is moved per case.
     */
    public static String convertRelativeDateRange(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal1 = now();
        Calendar cal2 = now();
        switch (date) {
            case "today":
                return simpleDateFormat.format(cal1.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "yesterday":
                cal2.add(Calendar.DAY_OF_MONTH, -1);
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal2.getTime());
            // The N-days cases step cal2 back N days and end on today, so both ends are included:
            // last7days spans 8 dates.
            case "last7days":
                cal2.add(Calendar.DAY_OF_MONTH, -7);
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "last14days":
                cal2.add(Calendar.DAY_OF_MONTH, -14);
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "last30days":
                cal2.add(Calendar.DAY_OF_MONTH, -30);
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "last90days":
                cal2.add(Calendar.DAY_OF_MONTH, -90);
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "thisweek":
                // From the first day of this week through today.
                cal2.set(Calendar.DAY_OF_WEEK, cal2.getFirstDayOfWeek());
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "lastweek":
                // These keywords delegate, and each called method reads now() on its own.
                return getPastWeekDateForAPI();
            case "thismonth":
                return getMonthlyDateForAPI();
            case "lastmonth":
                return getPastMonthDateForAPI();
            case "last3months":
                // The previous month's last day is taken first. Stepping back 2 months from it and
                // setting day 1 gives the first day of the month three back. The result is three
                // whole months.
                cal2.add(Calendar.MONTH, -1);
                cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMaximum(Calendar.DAY_OF_MONTH));
                String end = simpleDateFormat.format(cal2.getTime());
                cal2.add(Calendar.MONTH, -2);
                cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMinimum(Calendar.DAY_OF_MONTH));
                String start = simpleDateFormat.format(cal2.getTime());
                return start + "|" + end;
            // Same steps as last3months with a 5-month step: with today in month index 7, the end
            // is the last day of month 6 and the start day 1 of month 1, six whole months.
            case "last6months":
                cal2.add(Calendar.MONTH, -1);
                cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMaximum(Calendar.DAY_OF_MONTH));
                String end6 = simpleDateFormat.format(cal2.getTime());
                cal2.add(Calendar.MONTH, -5);
                cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMinimum(Calendar.DAY_OF_MONTH));
                String start6 = simpleDateFormat.format(cal2.getTime());
                return start6 + "|" + end6;
            // Stepping back 11 more months gives twelve whole months ending with the previous one.
            case "last12months":
                cal2.add(Calendar.MONTH, -1);
                cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMaximum(Calendar.DAY_OF_MONTH));
                String end12 = simpleDateFormat.format(cal2.getTime());
                cal2.add(Calendar.MONTH, -11);
                cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMinimum(Calendar.DAY_OF_MONTH));
                String start12 = simpleDateFormat.format(cal2.getTime());
                return start12 + "|" + end12;
            case "thisquarter":
                return getThisQuarterForAPI();
            case "lastquarter":
                return getLastQuarterForAPI();
            case "thisyear":
                // From day 1 of January through today.
                cal2.set(Calendar.DAY_OF_MONTH, 1);
                cal2.set(Calendar.MONTH, Calendar.JANUARY);
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
            case "lastyear":
                return getPastYearDateForAPI();
            // Any other keyword leaves cal2 unmoved, so the result is today to today.
            default:
                return simpleDateFormat.format(cal2.getTime()) + "|" + simpleDateFormat.format(cal1.getTime());
        }
    }

    /**
     * Expects epoch milliseconds and uses System.currentTimeMillis, so nowMillis has no effect
     * here. Returns null for future or non-positive times. Minutes, hours and days are truncated:
     * 125,000 ms gives 2m ago, 100 minutes gives 1h ago, and 50 hours gives 2d ago.
     */
    public static String getTimeAgo(long time) {
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "Now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "1m ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + "m ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "1h ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + "h ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "1d ago";
        } else {
            return diff / DAY_MILLIS + "d ago";
        }
    }

    /**
     * Takes epoch seconds. The formatter gets no time zone, so the text uses the device's default
     * zone, and the UTC calendar only carries the instant. Its Locale is built from the string
     * "UTC" as a language code.
     */
    public static String getLeadDate(long timestamp) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timestamp * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd hh:mm a", new Locale("UTC"));
        String date = simpleDateFormat.format(c.getTime());
        // Uppercases the first character, so a month abbreviation that the locale prints in
        // lowercase starts with a capital.
        return date.substring(0, 1).toUpperCase() + date.substring(1);
    }

    /**
     * Parses yyyy-MM-dd into midnight of that date in the default zone. Any parse failure,
     * including a null string, prints the stack trace and returns the current moment from now()
     * unchanged.
     */
    public static Calendar fromString(String date) {
        Calendar cal1 = now();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            cal1.setTime(simpleDateFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal1;
    }

    public static String getStringForFilter(Calendar c) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        return simpleDateFormat.format(c.getTime());
    }
}
