/*
 * Base for handlers that Registry.doRegistryWorks passes registry messages to.
 */
package com.telnorio.t3platform.registry;

import java.util.Map;

public abstract class RegistryWorker {

	protected final Registry registry;
	
	public RegistryWorker(Registry registry) {
		this.registry = registry;
	}
	
	public abstract void work(Map<String, Object> message);
	
	

}
