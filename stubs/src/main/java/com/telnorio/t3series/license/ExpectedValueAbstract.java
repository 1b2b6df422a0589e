/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.license;

import java.io.IOException;
import java.util.List;

/**
 * The licence values a program expects to hold.
 */
public abstract class ExpectedValueAbstract {
	public abstract List<LicenseItem> getFixedLicenseItemValues();

	public List<LicenseItem> getExpectedValues() throws IOException {
		return getFixedLicenseItemValues();
	}
}
