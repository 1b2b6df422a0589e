/*
 * Builds a chain of workers and result providers for one service id and runs them in order on a
 * request. The private constructor asks the ServiceManager for a factory for each sorted worker
 * entry and configures each instance with merged parameters. Unless the service is built as pure,
 * it puts the manager's license worker first when the service needs a license check. doService
 * copies the base work parameters, adds the request contents, and hands the map to doWork, which
 * passes each worker's output map to the next worker. The outcome of the last worker that ran goes
 * through makeServiceResult, where a success may be reshaped by the first applicable result
 * provider, and stopService sets a shared flag that makes doWork skip the remaining workers.
 */
package com.telnorio.t3simpleserver.service;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.Configurable2;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderFactoryInterface;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderInterface;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Service
{    
	private final Logger logger = LoggerFactory.getLogger(Service.class.getName());
	public static final String        SERVICE_CONFIG         = "SERVICE_CONFIG";
	public static final String        INIT_PARAMETER         = "init-parameter";

	private ServiceManager              serviceManager                    ;

	private final String          serviceId             ;

	/**
	 * Set by stopService and never cleared in this class; once true, every later doWork call skips
	 * all workers and reports RESULT_CODE_STOP_CALLED. AtomicBoolean makes a set from another
	 * thread visible to a loop already running.
	 */
	private AtomicBoolean         isServiceStop          = new AtomicBoolean(false);

	/**
	 * Ordered worker chain filled by the constructor; an empty array means construction stopped
	 * because the license worker or a worker factory was missing.
	 */
	private                 WorkerInterface[] activeWorkers               ; 

	/**
	 * Stays null when no result provider entries were given, which lets successful results pass
	 * through unchanged; an empty array comes from a missing provider factory and turns every
	 * success into RESULT_CODE_FAIL.
	 */
	private ServiceResultProviderInterface[] serviceResultProviders   ;

	/**
	 * Base parameters copied into a new map on every doService call, so changes that workers make
	 * to the per-call map do not reach this field.
	 */
	private Map<String, Object>             workParameter                    ;
	/**
	 * Class simple names whose progress is logged at debug level instead of info, so the license
	 * steps do not appear in the info log.
	 */
	private Set<String>                     essentialWorkers          = new HashSet<>(Arrays.asList("LicenseEvaluationWorker", "LicenseWorker", "LicenseValidateWorker", "LicenseValidationResultProvider"));
	

	public static Service makeService(String serviceId
			                          , SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo
			                          , SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProvidersInfo
			                          , ServiceManager manager
			                          , Map<String, ?> configParameter
			                          , Map<String, Object> workParameter) {
		// Non-pure: the license worker is placed first when the service holder reports that this
		// service needs a license check.
		return new Service(serviceId, workersInfo, resultProvidersInfo, manager, false, configParameter, workParameter);
	}

	static Service makePureService(String serviceId
	                          , SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo
	                          , SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProvidersInfo
	                          , ServiceManager manager
	                          , Map<String, ?> configParameter
	                          , Map<String, Object> workParameter) {
		// The pure variant skips the license check entirely, so the chain holds only the
		// configured workers.
		return new Service(serviceId, workersInfo, resultProvidersInfo, manager, true, configParameter, workParameter);
	}

	public static Service makeInitService(String serviceId
			                          , SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo
			                          , ServiceManager manager
			                          , Map<String, Object> configParameter
			                          , Map<String, Object> workParameter) {
		// Passes an empty result provider map, so serviceResultProviders stays null and successful
		// results are returned without reshaping.
		return new Service(serviceId, workersInfo, new TreeMap<>(), manager, false, configParameter, workParameter);
	}
	
	
	/**
         * @param idx 넣어야 할 activeWorkers array index
         * @param worker 넣어야 할 worker
         * @param present 현재 activeWorkers
         * @return worker를 넣은, 한 칸 늘어난 activeWorkers array
         */
        private WorkerInterface[] makeActiveWorkers(int idx, WorkerInterface worker, WorkerInterface[] present) {
            // Copies only the first idx entries of present and puts worker at idx; the new array
            // is one slot longer, and the slots after idx stay null for the caller to fill. With
            // idx 0 and three configured workers, the result has length 4, the license worker at
            // slot 0, and slots 1 to 3 empty.
            WorkerInterface[] neoActiveWorkers = new WorkerInterface[present.length + 1];
            
            if(idx >= 0) {
                System.arraycopy(present, 0, neoActiveWorkers, 0, idx);
            }
            
            neoActiveWorkers[idx] = worker;
            
            return neoActiveWorkers;
        }
        
	
	
	@SuppressWarnings("unchecked")
	private Service(String serviceId
					, SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo
					, SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProvidersInfo
					, ServiceManager manager
	                          , boolean pure
			                          , Map<String, ?> configParameter
			                          , Map<String, Object> workParameter)
	{
		this.serviceId = serviceId;
		this.serviceManager = manager;

		this.workParameter = workParameter;

		logger.debug("Service serviceId: {}", serviceId);
		logger.debug("Service workersInfo: {}", workersInfo);
                
                // Next free slot in activeWorkers; it becomes 1 instead of 0 when the license
                // worker is placed first.
                int idx                      = 0;

		// Sized for the configured workers only; the license branch below grows it by one slot.
		activeWorkers = new WorkerInterface[workersInfo.size()];
		//License 검사가 필요한 서비스는 license worker를 맨 앞에 둔다.
		if (!pure && serviceManager.getServiceHolder().needLicenseCheck(serviceId)) {
                    
                    WorkerInterface licenseWorker = serviceManager.getLicenseWorker();
                    
                    // With no license worker available, the service ends up with no workers, so
                    // doWork returns RESULT_CODE_SERVICE_WITH_NO_WORKER, and no result providers
                    // are created.
                    if (licenseWorker == null) {
                        activeWorkers = new WorkerInterface[0];
                        return;
                    }
                    
                    // The license worker gets only the service-wide configParameter, not any
                    // per-entry settings; a configuration failure is logged and the worker is
                    // still used.
                    try
                    {
                        licenseWorker.configure(configParameter);
                    }
                    catch (ConfigurationException e)
                    {
                        logger.warn(ExceptionUtils.getStackTrace(e));
                    }
                    
                    activeWorkers = makeActiveWorkers(idx, licenseWorker, activeWorkers);
                    
                    idx++;
		}


		

		//SORT된 workersInfo로 activeWorkers를 구성한다.
		for (Map.Entry<ServiceWorkerEntry, Map<String, Object>> entry : workersInfo.entrySet() ) {
		    
		    // Entries are visited in the sorted order of ServiceWorkerEntry, which fixes the order
		    // in which the workers run.
		    String workerId = entry.getKey().getWorkerId();
			
			WorkerFactoryInterface workerFactory = manager.getWorkerFactory(workerId);
				
			// One missing factory discards the whole chain, including a license worker already
			// placed, and leaves the result providers unbuilt.
			if (workerFactory == null) {
				logger.warn("cannot find Worker Factory: {}", workerId);
				activeWorkers = new WorkerInterface[0];
				return;
			}
			
			WorkerInterface worker = workerFactory.createWorker();
			
			// Entry-specific values override service-wide ones on duplicate keys; see configure.
			configure(worker,  configParameter, entry.getValue());
			
			activeWorkers[idx] = worker;
			
			idx++;
		}

		//지정된 ResultProviderFactory들 할당
		
		if (resultProvidersInfo!=null && !resultProvidersInfo.isEmpty())
		{
		    
		    // Built only for a non-empty map; for null or empty input the field stays null.
		    serviceResultProviders = new ServiceResultProviderInterface[resultProvidersInfo.size()];
		    int resultProviderIdx  = 0;
		
		    for (Map.Entry<ServiceWorkerEntry, Map<String, Object>> entry : resultProvidersInfo.entrySet() ) {
		        
		        String resultProviderId = entry.getKey().getWorkerId();
	                
	                ServiceResultProviderFactoryInterface serviceResultProviderFactory = manager.getServiceResultProviderFactory(resultProviderId);
	                	                		
	                // A missing factory leaves an empty provider array, which makeServiceResult
	                // treats as having no applicable provider, so successes become failures.
	                if (serviceResultProviderFactory == null) {
	                    logger.warn("cannot find ResultProvider Factory: {}", resultProviderId);
	                    serviceResultProviders = new ServiceResultProviderInterface[0];
	                    return;
	                }
	                	                
	                ServiceResultProviderInterface resultProvider = serviceResultProviderFactory.createServiceResultProvider();
	                	                		
	                configure(resultProvider, configParameter, entry.getValue());
	                	                
	                serviceResultProviders[resultProviderIdx] = resultProvider;
	                	                
	                resultProviderIdx++;
		    }
		}
	}
	
	
    private void configure(Configurable2 resultProvider, Map<String, ?> configParameter,
                           Map<String, Object> resultProviderInfo)
    {
        // Merge order matters: configParameter goes in first and the entry's own map second, so
        // for a key in both, the entry's value wins. A ConfigurationException is only logged, and
        // the caller still adds the object to its chain.
        Map<String, Object> parameter = new HashMap<>();
        parameter.putAll(configParameter);
        parameter.putAll(resultProviderInfo);
        try
        {
            resultProvider.configure(parameter);
        }
        catch (ConfigurationException e)
        {
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }
	
	
	
	
	public String getID()
	{
		return serviceId;
	}


	public void stopService()
	{
		logger.info("Stop service!");
		// Only sets the flag; a doWork loop already running sees it before its next worker.
		isServiceStop.set(true);
	}
	


	public Map<String, Object> doService(Object contents)
	{
	    if (logger.isInfoEnabled()) {
	        logger.info("Service [{}] starts with {}", getID(), Arrays.toString(activeWorkers));
	    }
	    
		// makeInitParameter gives each call its own map, so workers may change it without touching
		// the base parameters.
		return doWork(makeInitParameter(contents));
	}
	
	
	public Map<String, Object> doWork(Map<String, Object> workParameter)
	{
		// Covers a construction that stopped early; the failure result bypasses the result
		// providers.
		if(activeWorkers == null  || activeWorkers.length == 0) {
			return makeServiceResult(workParameter, false, "RESULT_CODE_SERVICE_WITH_NO_WORKER", "");
		}
		List<WorkerInterface> processWorkers = new ArrayList<>();

		WorkerInterface lastWorker = null;

		// Saved so it can be put back when a worker returns a map without it.
		Object initParams = workParameter.get(INIT_PARAMETER);

		for(WorkerInterface worker : activeWorkers)
		{
			//Abnormal Flow: Service중지요청된 경우는 남은 worker를 건너뛴다.
			if (isServiceStop.get()) {
				logger.info("stop sign found continue work: {}", worker.getClass().getSimpleName());
				// Continues instead of breaking, so each remaining worker is logged as skipped.
				continue;
			}

			//Abnormal Flow: worker가 null인 경우는 중단한다.
			if (worker == null) {
				logger.warn("service fail : worker is null");
				break;
			}

			// A worker runs when no worker has run yet, when the previous worker that ran
			// succeeded, or when it declares workOnFail. For example, after a failing worker, a
			// later worker with workOnFail false is skipped, one with true still runs, and
			// lastWorker then tracks that one.
			if (lastWorker == null || lastWorker.isServiceSucceed() || worker.workOnFail()) {

				// Restores the request contents if the previous worker's returned map dropped
				// them; skipped when the previous worker returned null.
				if (workParameter!=null && !workParameter.containsKey(INIT_PARAMETER)) {
					workParameter.put(INIT_PARAMETER, initParams);
				}

				if (essentialWorkers.contains(worker.getClass().getSimpleName())) {
				    logger.debug("Service [{}] {} works...", getID(), worker.getClass().getSimpleName());
				} else {
				    logger.info("Service [{}] {} works...", getID(), worker.getClass().getSimpleName());
				}

				processWorkers.add(worker);

				Map<String, Object> neoParameter = worker.work(workParameter);
				lastWorker = worker;
				// The returned map, even when null, becomes the input of the next worker and the
				// map later given to makeServiceResult.
				workParameter = neoParameter;

				// A worker that marks the service complete ends the chain at once, whether it
				// succeeded or not.
				if(worker.isServiceComplete()) {
				    if (essentialWorkers.contains(worker.getClass().getSimpleName())) {
				        logger.debug("Service [{}] {} works done. result is {}{}", getID(), worker.getClass().getSimpleName(), worker.isServiceSucceed(), worker.isServiceSucceed() ? "" : " msg:"+worker.getResultMessage());      
		            } else {
		                logger.info("Service [{}] {} works done. result is {}{}", getID(), worker.getClass().getSimpleName(), worker.isServiceSucceed(), worker.isServiceSucceed() ? "" : " msg:"+worker.getResultMessage());    
		            }
				    break;
				}

				// This check only chooses the log message; workParameter has already been
				// replaced.
				if (neoParameter == null) {
					logger.warn("{} returns null. will skip this worker's work.", worker.getClass().getSimpleName());
				} else {
                                    
                                    if (essentialWorkers.contains(worker.getClass().getSimpleName())) {
                                        logger.debug("Service [{}] {} works done. result is {}{}", getID(), worker.getClass().getSimpleName(), worker.isServiceSucceed(), worker.isServiceSucceed() ? "" : " msg:"+worker.getResultMessage());      
                                    } else {
                                        logger.info("Service [{}] {} works done. result is {}{}", getID(), worker.getClass().getSimpleName(), worker.isServiceSucceed(), worker.isServiceSucceed() ? "" : " msg:"+worker.getResultMessage());    
                                    }
				}
			}
		}

		// A stop request overrides any worker result, even when it arrived during the last worker.
		if (isServiceStop.get())
		{
			return makeServiceResult(workParameter, false, "RESULT_CODE_STOP_CALLED", "Detect stop sign");
		}
		else if (lastWorker == null)
		{
			// Reached when the loop broke on a null worker before any worker ran.
			return makeServiceResult(workParameter, false, "RESULT_CODE_INVALID_WORKER", "");
		}
		else
		{
			// Uses the outcome of the last worker that actually ran, not of the last one in the
			// array.
			return makeServiceResult(workParameter, lastWorker.isServiceSucceed(), lastWorker.getResultCode(), lastWorker.getResultMessage());
		}
	}

	private Map<String, Object> makeInitParameter(Object contents)
	{
		Map<String, Object> parameter = new HashMap<String, Object>();
		// Copies the service-wide base map; an INIT_PARAMETER already present there takes priority
		// over the request contents.
		parameter.putAll(workParameter);
		if (!parameter.containsKey(INIT_PARAMETER))
		{
			parameter.put(INIT_PARAMETER, contents);
		}

		return parameter;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> makeServiceResult(Map<String, Object> parameter, boolean success, String resultCode, String resultMessage)
	{
		// Failures bypass every result provider and are wrapped directly.
		if(!success) {
		    
		    return ServiceResultContentOperator.createITypeContent(success, resultCode, resultMessage);

		} else {

		    if (serviceResultProviders!=null)
		    {
	        	for (ServiceResultProviderInterface each : serviceResultProviders)
	        	{
	        		// Only the first provider, in sorted entry order, that accepts the parameters
	        		// produces the result; later providers are not consulted.
	        		if (each.appliable(parameter, success))
					{
                                if (essentialWorkers.contains(each.getClass().getSimpleName())) {
                                    logger.debug("Service [{}] {} works", getID(), each.getClass().getSimpleName());
                                } else {
                                    logger.info("Service [{}] {} works", getID(), each.getClass().getSimpleName());
                                }
                                
	    				Map<String, Object> serviceResult = each.getServiceResult(parameter, success, resultCode, resultMessage);
	    				
	    				if (essentialWorkers.contains(each.getClass().getSimpleName())) {
	                                    logger.debug("Service [{}] {} works done.", getID(), each.getClass().getSimpleName());
	                                } else {
	                                    logger.info("Service [{}] {} works done.", getID(), each.getClass().getSimpleName());
	                                }
	    				
	    				return serviceResult;
	    			}
	        	}
	        	
	        	// Either no provider accepted this success or the provider array is empty, so the
	        	// success is turned into RESULT_CODE_FAIL.
	        	String msg = "Service ["+getID() +"] result provider is not appliable.";
	        	logger.warn(msg);
	        	return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL", msg);
		    }
		    else
		    {
		    	// No providers configured: the worker's success flag, code and message are wrapped
		    	// as they are.
		    	return ServiceResultContentOperator.createITypeContent(success, resultCode, resultMessage);
		    }

		}
	}


	@Override
	public String toString()
	{
		return serviceId;
	}

	public String getWorkInfo () {
		// Lists the chain in run order, with the license worker first when present.
		return Arrays.toString(activeWorkers);
	}

	public String getServiceResultProviderInfo () {
		return Arrays.toString(serviceResultProviders);
	}
}
