/*
 * Implements a Future that holds a result computed before construction, used when a service ran
 * synchronously.
 */
package com.telnorio.t3simpleserver.service;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class T3Future implements Future<Map<String, Object>> {

	private final Map<String, Object> data;
	
	public T3Future(Map<String, Object> data) {
		this.data = data;
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public Map<String, Object> get() throws InterruptedException, ExecutionException {
		return data;
	}

	@Override
	public Map<String, Object> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
		return data;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}
}
