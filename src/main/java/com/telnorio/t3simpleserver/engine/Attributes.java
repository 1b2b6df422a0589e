/*
 * Key-value access to objects attached to an engine; AbstractEngine implements it over a HashMap.
 */
package com.telnorio.t3simpleserver.engine;

public interface Attributes {
	void setAttribute(String key, Object attr);
	Object getAttribute(String key);
	boolean hasAttribute(String key);
	void removeAttribute(String key);
}
