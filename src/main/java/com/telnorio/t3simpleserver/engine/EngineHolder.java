/*
 * Read-only view of an engine: identity, version, liveness, attributes and the wrapped engine
 * object.
 */
package com.telnorio.t3simpleserver.engine;

public interface EngineHolder {
	String getId();
	String getVersionId();
	String getGroupId();
	boolean hasVersionId();
	boolean isAlive();
	
	Attributes getAttributes();
	Object getEngine();
}
