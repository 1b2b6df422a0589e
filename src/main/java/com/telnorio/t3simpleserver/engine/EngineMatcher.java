/*
 * Strategy that EngineContainer uses to choose candidate engines from its registered set based on
 * message contents.
 */
package com.telnorio.t3simpleserver.engine;

import java.util.Map;
import java.util.Set;

public interface EngineMatcher {
	Set<AbstractEngine> match(EngineContainer engineContainer, Map<Object, Object> header);
}
