/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

/**
 * Names a connection that a handler keeps open between calls.
 */
public interface ConnectionKey {
}
