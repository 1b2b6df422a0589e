/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ArrayUtil {
	private ArrayUtil() {
	}

	public static List<List<Object>> asListOfList(List<Object[]> rows) {
		List<List<Object>> lists = new ArrayList<>();
		for (Object[] row : rows) {
			lists.add(new ArrayList<>(Arrays.asList(row)));
		}
		return lists;
	}

	/**
	 * A new array of the same component type with the element appended.
	 */
	public static Object[] appendOf(Object[] array, Object element) {
		Object[] appended = Arrays.copyOf(array, array.length + 1);
		appended[array.length] = element;
		return appended;
	}

	public static boolean contains(Object[] array, Object element) {
		return array != null && Arrays.stream(array).anyMatch(item -> Objects.equals(item, element));
	}

	public static String join(Object[] array, String delimiter) {
		return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(delimiter));
	}

	public static String join(String element, int count, String delimiter) {
		return String.join(delimiter, Collections.nCopies(count, element));
	}
}
