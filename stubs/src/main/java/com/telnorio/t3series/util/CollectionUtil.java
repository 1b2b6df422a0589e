/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionUtil {
	private CollectionUtil() {
	}

	/**
	 * A Map gives itself, a List its Maps; anything else gives nothing.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getIterations(Object value) {
		List<Map<String, Object>> iterations = new ArrayList<>();
		if (value instanceof Map) {
			iterations.add((Map<String, Object>) value);
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				if (item instanceof Map) {
					iterations.add((Map<String, Object>) item);
				}
			}
		}
		return iterations;
	}
}
