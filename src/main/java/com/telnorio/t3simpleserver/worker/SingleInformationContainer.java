/*
 * A string-keyed map of shared objects that workers read during configure and work, such as the
 * schedule manager and SCRIPT_VALUES maps. A key with no entry yields null.
 */
package com.telnorio.t3simpleserver.worker;

import java.util.HashMap;
import java.util.Map;

public class SingleInformationContainer {
	public static final String INFORMATION_CONTAINER = "INFORMATION_CONTAINER";
	
	private Map<String, Object> information = new HashMap<String, Object>();
	
	public void addInformation(String key, Object info) {
		this.information.put(key, info);
	}
	
	public Object getInformation(String key) {
		return this.information.get(key);
	}
	
	public boolean contains(String key) {
		return this.information.containsKey(key);
	}
	
	public void removeInformation(String key) {
		if(contains(key)) {
			// Removing a key with no entry does nothing.
			this.information.remove(key);
		}
	}
}
