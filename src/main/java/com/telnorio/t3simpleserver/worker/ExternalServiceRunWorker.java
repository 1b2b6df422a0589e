/*
 * Calls other services through the platform adapter and stores each reply's contents in the work
 * parameters. configure takes the adapter from the shared information container and keeps every
 * request element. work builds one request message per valid element, registering async ones as
 * adapter jobs and collecting sync ones in a map. The async jobs are started before the sync
 * requests are sent one by one, and the call waits for the async run to finish before returning.
 * Both paths feed organizeResult, which writes replies into workParams and the shared resultKeys
 * array.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.CollectionUtil;
import com.telnorio.t3series.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 외부 서버에 서비스를 요청하는 기능을 가진 Worker.
 */
public class ExternalServiceRunWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(ExternalServiceRunWorker.class);
	
	public static final String ELEMENT_REQUEST = "request", 
								ELEMENT_PARAMETERS = "parameters", 
								ELEMENT_PARAMETER = "parameter", 
								ATTRIBUTE_SERVER_ID = "server-id", 
								ATTRIBUTE_SERVICE_ID = "service-id", 
								ATTRIBUTE_REPEAT_COUNT = "repeat",
								ATTRIBUTE_TO = "to",
								ATTRIBUTE_USE_ASYNC = "async", 
								ATTRIBUTE_PARAMETER_KEY = "key", 
								ATTRIBUTE_PARAMETER_DEFAULTVALUE = "default-value", 
								ATTRIBUTE_PARAMETER_VALUE = "value";
	public static final String DELIMITER = "#";
	
	private PlatformAdaptorAbstract adapter;
	private List<Map<String,Object>> requestInformation;
	
	/**
	 * Stays null until the first reply is organized, and the async handlers' handled() checks it.
	 */
	private String[] resultKeys = null;
	
	@Override
	public WorkerInterface createWorker() {
		return new ExternalServiceRunWorker();
	}
	
	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {

		super.configure(configParams);
		
		SingleInformationContainer informationContainer =  ConfigParameterUtil.getInformationContainer(configParams);

		if ( informationContainer != null ) {
			adapter = (PlatformAdaptorAbstract) informationContainer.getInformation("PLATFORM_ADPTER");
		}
		
		requestInformation = new ArrayList<Map<String,Object>>();
		
		for ( Object requestObj : Configuration.ConfigurationMapUtil.children(configParams, ELEMENT_REQUEST) ) {
			requestInformation.add((Map<String,Object>)requestObj);
		}
	}

	@Override
	public Map<String, Object> work(Map<String, Object> workParams) {
		
		// configure always assigns requestInformation, so null here means configure has not run.
		if ( requestInformation == null ) {
			return null;
		}
		
		return runExternalServices(adapter, requestInformation, workParams);
	}
	
	
	/**
	 * 구성 정보에 정의된 외부 서비스들을 요청한다.
	 * 외부 서비스를 요청하기 위한 각종 옵션과 파라미터는 구성 정보에 의해 정의된다.
	 * @param adapter 플랫폼 어댑터
	 * @param requestInformation 외부 서비스 요청 정보. 구성 정보로 부터 생성된다.
	 * @param workParams 작업에 필요한 데이터
	 * @return 서비스 결과가 추가된 작업 데이터
	 */
	public Map<String, Object> runExternalServices(PlatformAdaptorAbstract adapter, List<Map<String,Object>> requestInformation, Map<String, Object> workParams) {
		Map<String, Object> message;
		// Async handlers write results from their own threads while the sync loop writes them too.
		Map<String,Object> result = Collections.synchronizedMap(new HashMap<String,Object>());
		
		Map<String,Map<String,Object>> syncJobs = new HashMap<String,Map<String,Object>>();
		
		for ( Map<String,Object> requestMap : requestInformation ) {
			String serverId = (String) requestMap.get(ATTRIBUTE_SERVER_ID), 
					serviceId = (String) requestMap.get(ATTRIBUTE_SERVICE_ID);
			Object to = requestMap.get(ATTRIBUTE_TO);
			// repeat defaults to -1 when absent and is passed into the request message.
			int repeat = ObjectUtil.toInteger(requestMap.get(ATTRIBUTE_REPEAT_COUNT), -1);
			String async = (String) requestMap.get(ATTRIBUTE_USE_ASYNC);
			
			// Requests without a non-blank server-id and service-id are skipped without any log or
			// failure.
			if ( serviceId == null || serverId == null || "".equals(serviceId.trim()) || "".equals(serverId.trim()) )
				continue;
			
			// This is the key under which the reply contents land in workParams: the to attribute
			// if given, else serverId#serviceId.
			final String serviceItem = makeServiceIdentity(serverId, serviceId, to);
			
			logger.info("configure external service from [{}]", serviceItem);
			
			Map<Object,Object> contents = new HashMap<Object,Object>();
			
			// Each request starts from a copy of the current message contents, and configured
			// parameters then overwrite matching keys.
			Map<Object,Object> messageContentsToMap = WorkerParameterUtil.getMessageContentsToMap(workParams);

			if ( messageContentsToMap != null && !messageContentsToMap.isEmpty() ) {
				contents.putAll(messageContentsToMap);
			}

			if ( requestMap.containsKey(ELEMENT_PARAMETERS) ) {
				
				Map<String,Object> parameterMap = (Map<String,Object>)requestMap.get(ELEMENT_PARAMETERS);
				
				for ( Object parameter : parameterMap.values() ) {
					
					for ( Map<String,Object> paramMap : CollectionUtil.getIterations(parameter) ) {
						
						String paramKey = paramMap.get(ATTRIBUTE_PARAMETER_KEY).toString();
						
						Object paramValue = paramMap.get(ATTRIBUTE_PARAMETER_VALUE);
						
						// Without a literal value, the parameter is read from the message contents
						// by its key, falling back to default-value or an empty string.
						if ( paramValue == null ) {
							Object defaultValue = paramMap.get(ATTRIBUTE_PARAMETER_DEFAULTVALUE);
							paramValue = WorkerParameterUtil.getMessageContentValue(workParams, paramKey, defaultValue != null ? defaultValue.toString() : "");
						}
						
						contents.put(paramKey, paramValue);
					}
				}
			}
			
			message = MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(), adapter.getId(), serverId,
					serviceId, "", -1, repeat, contents);
			
			// Only the exact string yes selects async. Any other value, or none, sends the request
			// synchronously.
			if ( "yes".equals(async) ) {
				ClientHandlerInterface clientHandler = new ClientHandlerInterface() {
					
					@Override
					public void handle(Map<String,Object> message) {
						logger.debug("async service {} makes result..", serviceId);
						
						if ( message != null ) {
							organizeResult(message, serviceItem, workParams);
							
							result.putAll(message);
						}
					}
					
					@Override 
					public boolean handled() {
						return resultKeys != null;
					}
				};
				
				logger.info("register async job: {}", serviceItem);
				
				adapter.addAsyncServiceJob(this, message, clientHandler);
			}
			else {
				// Sync requests are keyed by service identity, so of two requests with the same
				// identity only the later one runs.
				syncJobs.put(serviceItem, message);
			}
		}
		
		// Started before the sync loop, so async requests run while the sync ones are sent and
		// awaited in turn.
		Future<Boolean> future = adapter.doAsyncService(this);
		
		Set<Map.Entry<String,Map<String,Object>>> entrySet = syncJobs.entrySet();
		
		for ( Map.Entry<String,Map<String,Object>> job : entrySet ) {
			String key = job.getKey();
			
			Map<String, Object> syncResult = adapter.doSyncService(job.getValue());
			// No reply (the adapter's client is not configured) fails the work; the other requests
			// still run.
			if ( syncResult == null ) {
				setSuccess(false);
				setResultCode("RESULT_CODE_FAIL");
				setResultMessage("no reply from " + key);
				continue;
			}
			organizeResult(syncResult, key, workParams);
			result.putAll(syncResult);
		}
		
		/**
		 * 비동기 서비스 실행이 끝날 때 까지 기다린다.
		 */
		try {
			// Blocks until the async run ends. An ExecutionException marks failure, while an
			// interrupt only restores the thread's interrupt flag.
			future.get();
		} catch (ExecutionException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			setSuccess(false);
			setResultCode("RESULT_CODE_FAIL");
			setResultMessage(e.getMessage());
		} catch (InterruptedException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			Thread.currentThread().interrupt();
		}
		
		return workParams;
	}
	
	/**
	 * Synchronized: async replies are organized on their own threads while the sync loop runs.
	 */
	private synchronized void organizeResult(Map<String, Object> result, final String serviceKey, Map<String, Object> workParams) {
		// Stores the reply's KEY_CONTENTS, possibly null, under serviceKey in workParams and adds
		// serviceKey to resultKeys. For example, server s1 and service svc with no to put the
		// contents under s1#svc.
		Map<String, Object> cont = (Map<String, Object>) result.get("KEY_CONTENTS");
		
		workParams.put(serviceKey, cont);
		
		if ( resultKeys == null ) {
			resultKeys = new String[0];
		}		
		resultKeys = (String[]) ArrayUtil.appendOf(resultKeys, serviceKey);
	}

	/**
	 * A non-null to is used as a String and replaces the serverId#serviceId form entirely.
	 */
	public String makeServiceIdentity(String serverId, String serviceId, Object to) {
		if ( to == null ) {
			return serverId + DELIMITER + serviceId;
		}
		else {
			return (String)to;
		}		
	}
}
