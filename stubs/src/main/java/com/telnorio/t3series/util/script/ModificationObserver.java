/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util.script;

/**
 * Watches a script file for changes; an executor that returns none watches nothing.
 */
public interface ModificationObserver {
}
