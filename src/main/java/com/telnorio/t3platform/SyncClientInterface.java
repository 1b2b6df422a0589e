/*
 * Synchronous client that sends a message and returns the reply message to the caller.
 */
package com.telnorio.t3platform;

import java.util.Map;

public interface SyncClientInterface {
	Map<String, Object> doService(final Map<String, Object> message);
}
