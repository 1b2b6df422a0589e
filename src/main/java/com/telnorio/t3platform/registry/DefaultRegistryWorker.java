/*
 * Worker that accepts registry messages and does nothing with them.
 */
package com.telnorio.t3platform.registry;

import java.util.Map;

class DefaultRegistryWorker extends RegistryWorker {

	public DefaultRegistryWorker(Registry engineRegistry) {
		super(engineRegistry);
	}

	@Override
	public void work(Map<String, Object> message) {
	}

}
