/*
 * Stops the job schedule when run. configure takes the JobScheduleManager from the information
 * container in the configuration, and work calls stopSchedule and sets the success flag and result
 * message from the outcome.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminateJobScheduleWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger  = LoggerFactory.getLogger(TerminateJobScheduleWorker.class);

	private JobScheduleManager jobScheduleManager;
	
	@Override
	public WorkerInterface createWorker() {
		return new TerminateJobScheduleWorker();
	}
	
	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
		
		// Without a container the manager stays null. work then throws NullPointerException, which
		// the catch turns into a failure result.
		if(informationContainer != null){
			jobScheduleManager = (JobScheduleManager) informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
		}
		
	}


	@Override
	public Map<String, Object> work(Map<String, Object> workParams) {
		try {
			jobScheduleManager.stopSchedule();
			
			this.setSuccess(true);
			super.setResultMessage("SUCCESS");
		} catch (Exception e) {
			this.setSuccess(false);
			// The message joins the exception's string form with its message, as
			// "java.lang.IllegalStateException: x: x".
			super.setResultMessage(e + ": " + e.getMessage());
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
		return workParams;
	}
	
}
