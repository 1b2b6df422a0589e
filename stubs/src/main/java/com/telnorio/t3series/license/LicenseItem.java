/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.license;

public interface LicenseItem {
	String getKey();

	Object getValue();
}
