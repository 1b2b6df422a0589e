/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Data handlers by id, and aliases for them by namespace.
 */
public class DataHandlerManager {
	private final Map<String, DataHandler> dataHandlers = new HashMap<>();
	private final Map<String, String> aliases = new HashMap<>();

	public void addDataHandler(DataHandler dataHandler) {
		dataHandlers.put(dataHandler.getId(), dataHandler);
	}

	public DataHandler lookup(String id) {
		return id == null ? null : dataHandlers.get(id);
	}

	public void setAlias(String id, String namespace, String alias) {
		aliases.put(namespace + "." + alias, id);
	}

	public DataHandler lookupWithAlias(String namespace, String alias) {
		return lookup(aliases.get(namespace + "." + alias));
	}

	public Map<String, ? extends DataHandler> getDataHandlers() {
		return dataHandlers;
	}

	public Iterable<String> getDataHandlerIds() {
		return dataHandlers.keySet();
	}
}
