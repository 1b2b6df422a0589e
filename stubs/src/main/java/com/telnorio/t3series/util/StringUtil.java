/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

import java.util.regex.Pattern;

public class StringUtil {
	private StringUtil() {
	}

	public static String[] split2Array(String text, String delimiter) {
		String[] items = text.split(Pattern.quote(delimiter));
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}

	/**
	 * Turns a wildcard pattern ("*" any text, "?" one character) into a regular expression. An
	 * empty pattern matches every name.
	 */
	public static String convertRegularExpression(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : (pattern == null || pattern.isEmpty() ? "*" : pattern).toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}
}
