/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

public class NumberUtil {
	private NumberUtil() {
	}

	public static boolean isNumberString(String text) {
		return text != null && text.trim().matches("[-+]?\\d+");
	}

	/**
	 * Text that is not an integer gives 0.
	 */
	public static int toInteger(String text) {
		return isNumberString(text) ? Integer.parseInt(text.trim()) : 0;
	}
}
