/*
 * Chooses engines from message contents in three steps: the engine whose id equals "ENGINE_ID",
 * then every engine whose group equals "ENGINE_GROUP_ID", and otherwise any single registered
 * engine. The returned set is empty only when the container holds no engines.
 */
package com.telnorio.t3simpleserver.engine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * find engine adapter from engine container using engine holder's id and engine holder's group id.
 *
 */
public class SimpleEngineWrapperMatcher implements EngineMatcher {
	private static Logger logger = LoggerFactory.getLogger(SimpleEngineWrapperMatcher.class);

	@Override
	public Set<AbstractEngine> match(EngineContainer engineContainer, Map<Object, Object> contents) {
		Set<AbstractEngine> foundEngines = new HashSet<>();
		Set<AbstractEngine> engines = engineContainer.getEngines();

		if (contents != null) {
			// An id with no matching engine falls through to the group check instead of returning
			// nothing.
			if (contents.containsKey("ENGINE_ID")) {
				String engineId = (String) contents.get("ENGINE_ID");
				for (AbstractEngine engineWrapper : engines) {
					// equals is called on each engine's id, so registered engines must have
					// non-null ids.
					if (engineWrapper.getId().equals(engineId)) {
						foundEngines.add(engineWrapper);
						return foundEngines;
					}
				}
			}

			if(contents.containsKey("ENGINE_GROUP_ID")) {
				String engineGrpId = (String) contents.get("ENGINE_GROUP_ID");
				for(AbstractEngine engineWrapper : engines) {
					if (engineWrapper.getGroupId().equals(engineGrpId)) {
						foundEngines.add(engineWrapper);
					}
				}
				if(!foundEngines.isEmpty()) {
					return foundEngines;
				}
			}
		} else {
			logger.warn("Message contents do not have any engine information."); //$NON-NLS-1$
		}
		
		// This fallback also covers null contents and unmatched ids or groups; an empty container
		// gives an empty set.
		if (!engines.isEmpty()) { // return any one
			foundEngines.add(engines.iterator().next());
		}
		return foundEngines;
	}
}
