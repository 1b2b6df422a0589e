/*
 * Runs each message through runService on the client's executor and hands the reply to the handler
 * set with setHandler. The calling thread waits for the reply. An interrupt or an execution
 * failure becomes an error response, which is still delivered.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.AsyncClientInterface;
import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.registry.Registry;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class T3ClientAsync extends T3ClientAbstract implements AsyncClientInterface {

	protected ClientHandlerInterface handler;

	public T3ClientAsync(Registry registry) {
		super(registry);
	}

	@Override
	public void setHandler(ClientHandlerInterface handler) {
		this.handler = handler;
	}

	/**
	 * The handler must be set before the first call.
	 */
	@Override
	public void doService(Map<String, Object> message) {
		// Run service.
		Future<Map<String, Object>> resultFuture = executor.submit(() -> runService(message));
		
		// Wait for the result.
		Map<String, Object> result = null;
		try {
			result = resultFuture.get();
		} catch (InterruptedException e) {
			result = createErrorResult(message, e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			result = createErrorResult(message, e);
		}

		// Deliver the result to the handler.
		handler.handle(result);
	}
}
