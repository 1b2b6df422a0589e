/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;

public class FileUtil {
	private FileUtil() {
	}

	/**
	 * The files the filter accepts in the folder and in its sub-folders, depth levels deep in all.
	 */
	public static Collection<File> listFiles(File dir, int depth, FileFilter filter) {
		Collection<File> found = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files == null || depth <= 0) {
			return found;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				found.addAll(listFiles(file, depth - 1, filter));
			} else if (filter.accept(file)) {
				found.add(file);
			}
		}
		return found;
	}
}
