/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util.time;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Weeks of ISO 8601: they start on Monday, and week 1 holds the year's first Thursday.
 */
public class ISO8601Calendar extends GregorianCalendar {
	public static Calendar getInstance() {
		Calendar calendar = new ISO8601Calendar();
		calendar.setFirstDayOfWeek(MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		return calendar;
	}
}
