/*
 * Lookup strategy that answers every request with one fixed External entry built from the
 * constructor's address. It ignores both the resolved entry and the name, and holds no registry.
 */
package com.telnorio.t3platform.registry;

public class IndirectModeLookupSupporter extends LookupSupporter {

	private RegistryEntry serviceBusEntry;

	public IndirectModeLookupSupporter(String host, int port, String contextPath, String protocol) {
		super(null);
		this.serviceBusEntry = RegistryEntryOperator.create(RegistryEntry.EntryType.External.name(), "ANONYMOUS", host, port, contextPath, protocol);
	}

	@Override
	public RegistryEntry lookup(RegistryEntry engine, String to) {
		return this.serviceBusEntry;
	}

}
