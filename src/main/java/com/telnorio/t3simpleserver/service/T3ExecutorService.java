/*
 * Runs a service on the message's KEY_CONTENTS map, either on the caller's thread or on one
 * background thread, and returns a Future in both cases.
 */
package com.telnorio.t3simpleserver.service;

import com.telnorio.t3platform.message.MessageOperator;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T3ExecutorService {

	private static final Logger logger = LoggerFactory.getLogger(T3ExecutorService.class);
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	@SuppressWarnings("unchecked")
	public Future<Map<String, Object>> submit(final Service service, Map<String, Object> message) {
		
		final Map<String, Object> contents = (Map<String, Object>) message.get("KEY_CONTENTS");
		long timeout = MessageOperator.getTimeoutSec(message);
		// A timeout of zero or less runs the service on the caller's thread and wraps the finished
		// result in a T3Future. Otherwise the work is queued on the single-thread executor, so
		// such calls run one at a time in submission order. submit does not apply the timeout
		// value itself.
		if (timeout <= 0) {
			Map<String, Object> result = service.doService(contents);
			return new T3Future(result);
		} else {
			return executor.submit(new Callable<Map<String, Object>>() {
				@Override
				public Map<String, Object> call() throws Exception {
					logger.info("timeout excuter call");
					return service.doService(contents);
				}
			});
		}
	}
	
	/**
	 * Stops accepting new work; calls already queued still run.
	 */
	public void shutdown() {
		executor.shutdown();
	}
}
