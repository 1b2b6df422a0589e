/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util.time;

import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Weeks that start on the day named after "BASE." (for example "BASE.SUNDAY"); week 1 holds
 * January 1st.
 */
public class DayofWeekBasedCalendar extends GregorianCalendar {
	public static Calendar getInstance(String spec) {
		Calendar calendar = new DayofWeekBasedCalendar();
		DayOfWeek day = DayOfWeek.valueOf(spec.substring("BASE.".length()).trim().toUpperCase());
		calendar.setFirstDayOfWeek(day.getValue() % 7 + 1);
		calendar.setMinimalDaysInFirstWeek(1);
		return calendar;
	}
}
