/*
 * Lookup strategy that returns the registry's resolved entry unchanged and ignores the requested
 * name.
 */
package com.telnorio.t3platform.registry;

class DefaultLookupSupporter extends LookupSupporter {

	public DefaultLookupSupporter(Registry registry) {
		super(registry);
	}

	@Override
	public RegistryEntry lookup(RegistryEntry engine, String to) {
		return engine;
	}

}
