/*
 * Reply callback for async calls: handle receives the reply, and handled tells whether that has
 * happened yet.
 */
package com.telnorio.t3platform;

import java.util.Map;

public interface ClientHandlerInterface {
	boolean handled();
	void handle(Map<String, Object> message);
}
