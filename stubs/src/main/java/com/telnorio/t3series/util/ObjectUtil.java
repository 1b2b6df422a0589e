/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

public class ObjectUtil {
	private ObjectUtil() {
	}

	public static int toInteger(Object value) {
		return toInteger(value, 0);
	}

	/**
	 * A number or numeric text; anything else gives the default.
	 */
	public static int toInteger(Object value, int defaultValue) {
		return (int) toLong(value, defaultValue);
	}

	public static long toLong(Object value, long defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean toBoolean(Object value) {
		return toBoolean(value, false);
	}

	/**
	 * A Boolean, or the text "true" or "false" in any case; anything else gives the default.
	 */
	public static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value == null ? "" : value.toString().trim();
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.parseBoolean(text);
		}
		return defaultValue;
	}

	public static String toString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}
}
