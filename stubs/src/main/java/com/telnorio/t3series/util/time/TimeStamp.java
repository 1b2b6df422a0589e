/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util.time;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

/**
 * A date and time value as the data layer gives it.
 */
public class TimeStamp extends Timestamp {
	public TimeStamp(long time) {
		super(time);
	}

	/**
	 * "yyyy-mm-dd hh:mm:ss[.f...]" as toString() writes it, or a date "yyyy-mm-dd".
	 */
	public TimeStamp(String text) throws ParseException {
		this(toTime(text));
	}

	private static long toTime(String text) throws ParseException {
		try {
			return (text.length() <= 10 ? Timestamp.valueOf(text + " 00:00:00") : Timestamp.valueOf(text)).getTime();
		} catch (IllegalArgumentException e) {
			throw new ParseException(text, 0);
		}
	}

	public Date toDate() {
		return new Date(getTime());
	}
}
