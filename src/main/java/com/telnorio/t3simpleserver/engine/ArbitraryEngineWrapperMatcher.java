/*
 * Picks one engine without looking at the header: the first one the container's engine set yields,
 * or an empty set when nothing is registered.
 */
package com.telnorio.t3simpleserver.engine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArbitraryEngineWrapperMatcher implements EngineMatcher {
	
	/**
	 * match any one of the registered engines
	 */
	@Override
	public Set<AbstractEngine> match(EngineContainer engineContainer, Map<Object, Object> header) {
		Set<AbstractEngine> engines = engineContainer.getEngines();

		if (!engines.isEmpty()) {
			Set<AbstractEngine> foundEngines = new HashSet<>();
			foundEngines.add(engines.iterator().next());
			return foundEngines;
		}
		return Collections.emptySet();
	}
}
