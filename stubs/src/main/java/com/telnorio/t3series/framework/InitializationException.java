/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework;

public class InitializationException extends Exception {
	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
