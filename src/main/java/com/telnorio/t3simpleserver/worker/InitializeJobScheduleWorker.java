/*
 * Rebuilds the Quartz schedule from the manager's job store. It stops a schedule that is already
 * initialised, creates a new scheduler from the Quartz properties file, schedules every stored job
 * and trigger pair, and then starts it. Any exception marks the worker failed with the exception
 * text. Jobs after the failing one are then left unscheduled, and the schedule is not started.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;
import com.telnorio.t3simpleserver.common.ApplicationConstants;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeJobScheduleWorker extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(InitializeJobScheduleWorker.class);

	private JobScheduleManager jobScheduleManager;

	public WorkerInterface createWorker() {
		return new InitializeJobScheduleWorker();
	}
	
	public void configure(Map<String,?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);

		if(informationContainer!=null){
			this.jobScheduleManager = (JobScheduleManager)informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
		}
	}
	
	public Map<String, Object> work(Map<String, Object> workParams) {
		try {
			if(jobScheduleManager.isInitialized()){
				jobScheduleManager.stopSchedule();
			}
			
			String filePath = ApplicationConstants.getQuearzPropertiesFilePath();
			Scheduler scheduler = jobScheduleManager.createScheduler(filePath);
			
			Map<String, Object[]> jobStore = jobScheduleManager.getJobStore();
			Object[] value = null;
			for(Map.Entry<String, Object[]> entry : jobStore.entrySet()){
				String jobKey = entry.getKey();
				value = entry.getValue();
				// Store values use the same layout GetJobWorker reads: JobDetail at index 0,
				// Trigger at index 1.
				scheduler.scheduleJob((JobDetail) value[0], (Trigger)value[1]);
				logger.info("initialize job schedule : [{}]",jobKey);
			}
			// Starts only after all jobs have been added, so none fire while the store is being
			// replayed.
			jobScheduleManager.startSchedule();
			setSuccess(true);
			setResultMessage("SUCCESS");
		} catch (Exception e) {
			setSuccess(false);
			setResultMessage(e+": "+e.getMessage());
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
		// workParams comes back unchanged; the outcome is carried only by the success flag and the
		// result message.
		return workParams;
	}
	

}
