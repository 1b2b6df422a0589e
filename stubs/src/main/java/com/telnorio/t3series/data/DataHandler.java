/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

import java.util.Map;

/**
 * A source of data known by its id.
 */
public interface DataHandler {
	String getId();

	Map<String, Object> getDataSourceInformation();
}
