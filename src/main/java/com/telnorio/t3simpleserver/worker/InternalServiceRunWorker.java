/*
 * Runs a service looked up by id through the ServiceManager held in the config params, then copies
 * the service's own success, result code and message into this worker. configure reads the
 * service-id element and its "to" attribute, and work passes them on to runInteranlService.
 * RegisterJobWorker also stores new instances in Quartz job data so that scheduled jobs can run
 * local services. With a result key, the service result is stored in workParams and workParams is
 * returned. Without one, the raw service result is returned.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.service.Service;
import com.telnorio.t3simpleserver.service.ServiceDispatcher;
import com.telnorio.t3simpleserver.service.ServiceManager;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalServiceRunWorker extends AbstractWorker implements ServiceDispatcher, WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(InternalServiceRunWorker.class);
    
	/**
	 * Text of the service-id configuration element.
	 */
	private String serviceId;
	/**
	 * The "to" attribute of service-id; when it is null or empty, the raw service result is
	 * returned instead of workParams.
	 */
	private String resultKey;
/**
 * 
 * method	 : runInteranlService 
 * @param serviceId
 * @param resultKey
 * @param configParams
 * @param workParams
 * @return
 * method 설명 : 내부 서비스 호출하기이다. 
 */
	public Map<String, Object> runInteranlService(String serviceId, String resultKey, Map<String,?> configParams, Map<String, Object> workParams){
		
		Map<String, Object> result = null;
		
		// Returns null and reports failure when the id, the service manager or the service is
		// missing, so callers can receive null instead of a map.
		ServiceManager sm = ConfigParameterUtil.getServiceManager(configParams);
		if(serviceId == null){
			logger.warn("service id is not specified.");
			setSuccess(false);
			setResultMessage("service id is not specified.");
			return null;
		}
		
		if(sm == null){
			logger.warn("service manager is invalid.");
			setSuccess(false);
			setResultMessage("service manager is invalid.");
			return null;
		}
		
		// The worker passes itself as the ServiceDispatcher.
		Service service = sm.getService(serviceId, configParams, workParams, this);
		if(service == null){
			logger.warn("service is not defined: {}",serviceId);
			setSuccess(false);
			setResultMessage("service is not defined: " + serviceId);
			return null;
		}
		
		result = service.doService(workParams);
		// Each field is copied only when the result's info section carries it, so absent fields
		// keep earlier worker state. For example, a result with a code but no success flag leaves
		// success untouched.
		try {
			if(ServiceResultContentOperator.hasInfo(result)){
				Map<String, Object> info = ServiceResultContentOperator.getInfo(result);
				if(ServiceResultContentOperator.hasResultSuccess(result)){
					setSuccess(ServiceResultContentOperator.isStandardServiceSuccess(result));
				}
				
				if(ServiceResultContentOperator.hasResultCode(result)){
					setResultCode(ServiceResultContentOperator.getResultCodeFromInfo(info));
				}
				
				if(ServiceResultContentOperator.hasResultMessage(result)){
					setResultMessage(ServiceResultContentOperator.getResultMessageFromInfo(info));
				}
			}
		} catch (ServiceResultContentException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			return result;
		}
		
		if(resultKey==null || resultKey.isEmpty()){
			return result;
		}else{
			// With resultKey "svcResult", the service map is stored as workParams["svcResult"],
			// and the whole workParams is returned.
			workParams.put(resultKey, result);
		}
			
		return workParams;
	}

	public Map<String, Object> work(Map<String, Object> parameter) {
		// configParams here is the inherited field, not a method parameter.
		return runInteranlService(serviceId, resultKey, configParams, parameter);
	}

	public WorkerInterface createWorker() {
		return new InternalServiceRunWorker();
	}

	@Override
	public void configure(Map<String,?> configParams) throws ConfigurationException {

		super.configure(configParams);
		
		Object serviceIdObj;
		
		String serviceIdElement = "service-id";
		// Only the first service-id child is used; its text gives the id and its "to" attribute
		// gives the result key.
		serviceIdObj = Configuration.ConfigurationMapUtil.firstChild(configParams,serviceIdElement);
		serviceId = Configuration.ConfigurationMapUtil.value(serviceIdObj,serviceIdElement);
		resultKey = Configuration.ConfigurationMapUtil.attribute(serviceIdObj,new String[]{"to"});
	}


}
