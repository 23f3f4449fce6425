/*
 * Pins DateUtils' clock and the default locale, then checks the exact range string for each
 * relative period. The fixed days include one in mid-month, the first day of a year and the 31st
 * of a month. Each test sets DateUtils.nowMillis through today. The @After method clears it and
 * restores the saved locale, so later tests get the real clock.
 */
package com.talmetec.tapclicks;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** The ranges the dashboards send, for fixed dates (weeks start on Sunday in the US locale). */
public class DateUtilsTest {

    /**
     * This is read when the instance is made, and JUnit makes one instance per test, so it holds
     * the locale in force before the test changed it.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * The locale is set before getInstance, so the calendar follows US week rules. clear() zeroes
     * seconds and milliseconds, so the instant is exactly the given day at 10:30. The month is a
     * zero-based Calendar constant.
     */
    private static void today(int year, int month, int day) {
        Locale.setDefault(Locale.US);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 10, 30);
        DateUtils.nowMillis = c.getTimeInMillis();
    }

    @After
    public void realClock() {
        DateUtils.nowMillis = null;
        Locale.setDefault(locale);
    }

    @Test
    public void rangesInMidDecember() {
        today(2026, Calendar.DECEMBER, 16);
        // Yesterday is a one-day range. "thisweek" runs from the Sunday on or before today through
        // today, and "lastweek" is the whole Sunday-to-Saturday week before it. Month and year
        // periods end today, while "thisquarter" runs to the quarter's last day.
        assertEquals("2026-12-15|2026-12-15", DateUtils.getDailyDateForAPI());
        assertEquals("2026-12-15|2026-12-15", DateUtils.convertRelativeDateRange("yesterday"));
        assertEquals("2026-12-13|2026-12-16", DateUtils.convertRelativeDateRange("thisweek"));
        assertEquals("2026-12-06|2026-12-12", DateUtils.convertRelativeDateRange("lastweek"));
        assertEquals("2026-12-01|2026-12-16", DateUtils.convertRelativeDateRange("thismonth"));
        assertEquals("2026-11-01|2026-11-30", DateUtils.convertRelativeDateRange("lastmonth"));
        assertEquals("2026-10-01|2026-12-31", DateUtils.convertRelativeDateRange("thisquarter"));
        assertEquals("2026-07-01|2026-09-30", DateUtils.convertRelativeDateRange("lastquarter"));
        assertEquals("2026-01-01|2026-12-16", DateUtils.convertRelativeDateRange("thisyear"));
        assertEquals("2025-01-01|2025-12-31", DateUtils.convertRelativeDateRange("lastyear"));
    }

    @Test
    public void rangesAcrossTheTurnOfTheYear() {
        today(2026, Calendar.JANUARY, 1);
        // On the first day of a year, yesterday, last month and last year all fall in the previous
        // year, and "thisweek" starts there too.
        assertEquals("2025-12-31|2025-12-31", DateUtils.getDailyDateForAPI());
        assertEquals("2025-12-28|2026-01-01", DateUtils.convertRelativeDateRange("thisweek"));
        assertEquals("2025-12-21|2025-12-27", DateUtils.getPastWeekDateForAPI());
        assertEquals("2025-12-01|2025-12-31", DateUtils.getPastMonthDateForAPI());
        assertEquals("2026-01-01|2026-03-31", DateUtils.getThisQuarterForAPI());
        assertEquals("2025-10-01|2025-12-31", DateUtils.getLastQuarterForAPI());
        assertEquals("2025-01-01|2025-12-31", DateUtils.getPastYearDateForAPI());

        // The previous month has only 30 days, yet the past month must still span all of it.
        today(2026, Calendar.MAY, 31);
        assertEquals("2026-04-01|2026-06-30", DateUtils.getThisQuarterForAPI());
        assertEquals("2026-01-01|2026-03-31", DateUtils.getLastQuarterForAPI());
        assertEquals("2026-04-01|2026-04-30", DateUtils.getPastMonthDateForAPI());
        // These calendars keep the current time of day, and only their date parts appear in the
        // result.
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.FEBRUARY, 3);
        Calendar end = Calendar.getInstance();
        end.set(2026, Calendar.MARCH, 9);
        assertEquals("2026-02-03|2026-03-09", DateUtils.getCustomRange(start, end));
    }
}
