/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.license;

/**
 * A licence item whose value must be among those the licence holds.
 */
public class IntersectionLicenseItem implements LicenseItem {
	private final String key;
	private final String value;

	public IntersectionLicenseItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
