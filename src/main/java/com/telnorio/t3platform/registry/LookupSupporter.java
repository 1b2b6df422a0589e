/*
 * Base for strategies that choose the final entry after Registry has resolved a name.
 */
package com.telnorio.t3platform.registry;

public abstract class LookupSupporter {

	protected final Registry registry;
	
	public LookupSupporter(Registry registry) {
		this.registry = registry;
	}
	
	public abstract RegistryEntry lookup(RegistryEntry engine, String to);

}
