/*
 * Asynchronous client; the adaptor sets the reply handler before calling doService to send a
 * message.
 */
package com.telnorio.t3platform;

import java.util.Map;

public interface AsyncClientInterface {
	void doService(Map<String, Object> message);
	void setHandler(ClientHandlerInterface handler);
}
