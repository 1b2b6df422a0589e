/*
 * Sends a message over HTTP to the engine named as its first recipient and returns the engine's
 * reply map. The target is resolved through the shared Registry and must be a RemoteEntry; its
 * protocol, host, port and context path form the base URL. Subclasses submit runService to the
 * single-thread executor, so calls through one client run in submission order. A missing target or
 * a ServiceResultContentException becomes an error response message instead of an exception.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RemoteEntry;

import io.netty.handler.ssl.SslContextBuilder;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class T3ClientAbstract {
	
	private static final Logger logger = LoggerFactory.getLogger(T3ClientAbstract.class);

	/**
	 * Applied to each request on its own, so with retries the worst case is (repeatCount + 1) × 60
	 * minutes.
	 */
	private static final long TIMEOUT_MINS = 60l;
	
	private Registry registry;
	/**
	 * One thread per client, so calls on the same client run one after another. The thread ends
	 * when no call waits, so a client serves any number of calls and leaves no thread behind.
	 */
	protected final ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	public T3ClientAbstract(Registry registry) {
		this.registry = registry;
	}

	protected Map<String, Object> runService(Map<String, Object> msg) throws ServiceResultContentException {
		Map<String, Object> message = MessageOperator.validateMessage(msg);
		
		// Analysis of message information.
		String[] to = MessageOperator.getTo(message);
		// Only the first recipient is used. The cast expects the lookup supporter to return a
		// RemoteEntry or null.
		RemoteEntry find = (RemoteEntry)registry.lookup(to[0]);

		Map<String, Object> result = null;
		if (find == null) {
			// Target not found
			return MessageOperator.makeResponseMessage(
					MessageOperator.getFrom(message), message,
					ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_MISSING_TARGET", "cannot find destination : " + to[0])
			);
		}
		
		try {
			String baseUrl = createBaseUrl(find);
			
			// Remove the in-memory buffer limit for response bodies.
			ExchangeStrategies exchangeStrategies = 
					ExchangeStrategies.builder()
					.codecs(configurer -> configurer.defaultCodecs()
							.maxInMemorySize(-1))
					.build();
			
			// If building the client context throws SSLException, the error is only logged and no
			// context is set.
			HttpClient httpClient = HttpClient.create().secure(t -> {
				try {
					t.sslContext(
							SslContextBuilder.forClient()
							.build()
							);
				} catch (SSLException e) {
					logger.error("SSLException\n", e);
				}
			});
	        
			WebClient webClient = WebClient.builder()
					.baseUrl(baseUrl)
					.defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
					.exchangeStrategies(exchangeStrategies)
					.clientConnector(new ReactorClientHttpConnector(httpClient))
					.build();

			// Blocks the executor thread until the reply arrives or the timeout fires. HTTP error
			// statuses and timeouts are thrown rather than caught here, and reach the subclasses
			// as ExecutionException.
			result = webClient.post().uri("/engine/service")
						.bodyValue(message)
						.retrieve()
						.bodyToMono(Map.class)
						.timeout(Duration.ofMinutes(TIMEOUT_MINS))
						.block();

			// 연결오류가 발생하여 실패하는 경우 반복 재시도 수행. 연결오류 시점에서는 결과코드가 RESULT_CODE_CONNECTION_FAIL 로 고정
			Object contents = MessageOperator.getContents(result);
			// Retries only when the first reply is a standard failure with code
			// RESULT_CODE_CONNECTION_FAIL. Later attempts stop at the first standard success or
			// after repeatCount tries. Example: repeatCount 3 with every reply failing sends 4
			// requests and returns the last reply.
			if (isServiceFailed(contents)) {
				int repeatCount = MessageOperator.getRepeatCount(message);
				if (repeatCount > 0) {
					int count = 0;
					do {
						result = webClient.post().uri("/engine/service")
									.bodyValue(message)
									.retrieve()
									.bodyToMono(Map.class)
									.timeout(Duration.ofMinutes(TIMEOUT_MINS))
									.block();
						contents = MessageOperator.getContents(result);
						count++;
					} while (!isServiceSucceed(contents) && count < repeatCount);					
				}
			}
			
			return result;
		} catch (ServiceResultContentException e) {
			// internal error
			return createErrorResult(message, e);
		}				
	}

	protected Map<String, Object> createErrorResult(Map<String, Object> message, Exception e) {
		logger.error("An error occurred while requesting the service {}", e.getMessage());
		return MessageOperator.makeResponseMessage(
				MessageOperator.getFrom(message), message,
				ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL", "response is not received.")
		);		
	}
	
	private static String createBaseUrl(RemoteEntry entry) {
		String contextPath = entry.getContextPath();
		if (!"/".equals(contextPath) && !contextPath.isEmpty()) {
			return entry.getProtocol() + "://" + entry.getHost() + ":" + entry.getPort() + contextPath;
		}
		return entry.getProtocol() + "://" + entry.getHost() + ":" + entry.getPort();
	}
	
	/**
	 * Only connection failures count here; other failure codes are returned without a retry.
	 */
	private static boolean isServiceFailed(Object contents) throws ServiceResultContentException {
		return 
				ServiceResultContentOperator.isStandardServiceResult(contents) 
				&& !ServiceResultContentOperator.isStandardServiceSuccess(contents)
				&& "RESULT_CODE_CONNECTION_FAIL".equals(ServiceResultContentOperator.getResultCode(contents));
	}
	
	private static boolean isServiceSucceed(Object contents) {
		return	ServiceResultContentOperator.isStandardServiceResult(contents)
				&& ServiceResultContentOperator.isStandardServiceSuccess(contents);
	}
}
