/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework;

import java.util.Map;

public interface Configurable2 {
	void configure(Map<String, ?> configParams) throws ConfigurationException;
}
