/*
 * Runs each message through runService on the client's executor and returns the reply to the
 * waiting caller.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.SyncClientInterface;
import com.telnorio.t3platform.registry.Registry;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class T3ClientSync extends T3ClientAbstract implements SyncClientInterface {

	public T3ClientSync(Registry registry) {
		super(registry);
	}

	@Override
	public Map<String, Object> doService(Map<String, Object> message) {
		// Run service.
		Future<Map<String, Object>> resultFuture = executor.submit(() -> runService(message));
		
		// Wait for the result.
		Map<String, Object> result = null;
		try {
			result = resultFuture.get();
		} catch (InterruptedException e) {
			// An interrupt yields an error response and restores the thread's interrupt flag, so
			// callers can still see it.
			result = createErrorResult(message, e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			result = createErrorResult(message, e);
		}
		
		// Return result.
		return result;
	}

}
