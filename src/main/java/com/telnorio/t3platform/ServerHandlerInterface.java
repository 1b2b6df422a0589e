/*
 * Server-side callback that turns a request message into the reply message to send back.
 */
package com.telnorio.t3platform;

import java.util.Map;

@FunctionalInterface
public interface ServerHandlerInterface {
	Map<String, Object> handle(Map<String, Object> message);
}
