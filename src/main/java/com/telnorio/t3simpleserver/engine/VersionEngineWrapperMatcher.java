/*
 * Chooses at most one engine for a request, keyed by the optional VERSION_ID entry in contents.
 * Three stages run in order, and each returns on its first hit: an engine whose version id equals
 * the requested one, then the first engine iterated that has no version id, then the engine with
 * the smallest positive version time. The last two stages stamp the requested id onto the chosen
 * engine, so a later request with that id matches in the first stage. Null contents, or no hit in
 * any stage, falls back to the first engine iterated.
 */
package com.telnorio.t3simpleserver.engine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VersionEngineWrapperMatcher implements EngineMatcher {
	private final static String VERSION_ID = "VERSION_ID";

	@Override
	public Set<AbstractEngine> match(EngineContainer engineContainer, Map<Object, Object> contents) {
		Set<AbstractEngine> foundEngines = new HashSet<AbstractEngine>();
		Set<AbstractEngine> engines = engineContainer.getEngines();

		if (contents != null) {
			boolean hasRequestVersionId = contents.containsKey(VERSION_ID);
			String versionId = "";
			if (hasRequestVersionId) {
				versionId = (String) contents.get(VERSION_ID);
			}

			// search Version Id
			if (hasRequestVersionId) {
				for (AbstractEngine engineWrapper : engines) {
					if (engineWrapper.hasVersionId() && engineWrapper.getVersionId().equals(versionId)) {
						foundEngines.add(engineWrapper);
						return foundEngines;
					}
				}
			}

			// no Version ID
			if (foundEngines.isEmpty()) {
				for (AbstractEngine engineWrapper : engines) {
					if (!engineWrapper.hasVersionId()) {
						if (hasRequestVersionId)
							engineWrapper.setVersionId(versionId);
						foundEngines.add(engineWrapper);
						return foundEngines;
					}
				}
			}

			// search oldest
			if (foundEngines.isEmpty()) {
				AbstractEngine oldestEngineWrapper = null;
				for (AbstractEngine engineWrapper : engines) {
					long versionTime = engineWrapper.getVersionTimeInMillis();
					// Zero or negative times are skipped; if every time is skipped, control falls
					// to the any-engine fallback.
					if (versionTime <= 0)
						continue;
					
					// Strict less-than keeps the first engine seen on a tie.
					if (oldestEngineWrapper == null || engineWrapper.getVersionTimeInMillis() < oldestEngineWrapper.getVersionTimeInMillis())
						oldestEngineWrapper = engineWrapper;
				}
				
				if (oldestEngineWrapper != null) {
					if (hasRequestVersionId)
						oldestEngineWrapper.setVersionId(versionId);
					foundEngines.add(oldestEngineWrapper);
					return foundEngines;
				}
			}
		}

		// return any engine object
		if (!engines.isEmpty())
			foundEngines.add(engines.iterator().next());

		return foundEngines;
	}
}
