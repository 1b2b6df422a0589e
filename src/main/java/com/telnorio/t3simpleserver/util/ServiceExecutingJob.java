/*
 * Implements a Quartz job that runs a scheduled service call using objects stored in its
 * JobDataMap. If an external-service worker is present, it normalizes the request information into
 * a list and calls that worker with the platform adapter. Otherwise it runs one internal service
 * by id. The worker's result map becomes the job's result, and the fire time is written to the
 * data map before either branch runs.
 */
package com.telnorio.t3simpleserver.util;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3simpleserver.worker.ExternalServiceRunWorker;
import com.telnorio.t3simpleserver.worker.InternalServiceRunWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceExecutingJob implements Job {

	protected static final Logger logger = LoggerFactory.getLogger(ServiceExecutingJob.class);
	
	/**
	 * These are the job data keys read by execute; whoever builds the job must store its values
	 * under these names.
	 */
	public static final String WORKER_PARAMETER = "worker-parameter";
	public static final String EXTERNAL_SERVICE_RUN_WORKER = "externalServiceRunWorker";
	public static final String PLATFORM_ADAPTER = "platform-adapter";
	public static final String REQUEST_INFORMATION = "request-information";
	
	public static final String INTERNAL_SERVICE_RUN_WORKER = "internalServiceRunWorker";
	public static final String INTERNAL_SERVICE_ID = "internal-service-id";
	public static final String INTERNAL_CONFIG_PARAM = "internal-config-param";
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		JobDataMap data = context.getJobDetail().getJobDataMap();
		String jobName = context.getTrigger().getJobKey().getName();
		// Writes the current time into the job detail's data map on every firing, before either
		// branch runs.
		data.put("FINAL_FIRE_TIME", new Date());

        // extract dependency parameters from job data map
        @SuppressWarnings("unchecked")
        Map<String, Object> workParams = (Map<String, Object>) data.get(WORKER_PARAMETER);		

        // The presence of the external worker key alone selects this branch, and the internal keys
        // are then ignored.
        if (data.containsKey(EXTERNAL_SERVICE_RUN_WORKER)) {
    		ExternalServiceRunWorker externalServiceRunWorker = (ExternalServiceRunWorker)data.get(EXTERNAL_SERVICE_RUN_WORKER);
    		PlatformAdaptorAbstract serverAdapter = (PlatformAdaptorAbstract)data.get(PLATFORM_ADAPTER);
    		Object information = data.get(REQUEST_INFORMATION);
    		
    		List<Map<String, Object>> requests = null;

    		// A single Map becomes a one-element list, and a List is used as it is. Any other
    		// value, including null, leaves requests null, and that null is what the worker
    		// receives.
    		if (information instanceof Map) {
    			@SuppressWarnings("unchecked")
				Map<String, Object> request = (Map<String, Object>)information;
    			requests = new ArrayList<Map<String, Object>>();
    			requests.add(request);
    		}else if (information instanceof List){
    			@SuppressWarnings("unchecked")
				List<Map<String, Object>> list = (List<Map<String, Object>>)information;
    			requests = list;
    		}

    		logger.info("ServiceExecutingJob execute: {}, request: {}", jobName, requests);
    		Map<String, Object> result = externalServiceRunWorker.runExternalServices(serverAdapter, requests, workParams);
    		context.setResult(result);
        } else {
        	// This branch expects INTERNAL_SERVICE_RUN_WORKER; without it the worker is null and
        	// the call below throws NullPointerException.
        	InternalServiceRunWorker internalServiceRunWorker = (InternalServiceRunWorker)data.get(INTERNAL_SERVICE_RUN_WORKER);  
        	
        	// JobDataMap.getString casts the stored value, so the service id has to be stored as a
        	// String.
        	String serviceId = data.getString(INTERNAL_SERVICE_ID);
        	@SuppressWarnings("unchecked")
			Map<String, ?> configParams = (Map<String, ?>)data.get(INTERNAL_CONFIG_PARAM);
        	
    		logger.info("ServiceExecutingJob execute: {}, service id: {}", jobName, serviceId);
    		// Passes null as the second argument; configParams and workParams go through
    		// unchanged, and either may be null if its key was absent.
    		Map<String, Object> result = 	internalServiceRunWorker.runInteranlService(serviceId, null, configParams, workParams);
    		context.setResult(result);
        }
	}

}
