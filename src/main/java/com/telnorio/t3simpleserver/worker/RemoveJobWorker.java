/*
 * Removes jobs through JobScheduleManager.removeJob. Job keys are collected from a JOB_KEYS list,
 * a single JOB_KEY and the JOB_KEY of each "checked" row, as in PauseJobWorker. Unlike pausing,
 * which unschedules in Quartz only, this goes through the manager, which RegisterJobWorker also
 * calls to drop a job before registering it again.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveJobWorker extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(RemoveJobWorker.class);
	private JobScheduleManager jobScheduleManager;

	private static final String JOB_KEYS = "JOB_KEYS";
	private static final String JOB_KEY = "JOB_KEY";


	@Override
	public WorkerInterface createWorker() {
		return new RemoveJobWorker();
	}

	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		SingleInformationContainer informationContainer =  ConfigParameterUtil.getInformationContainer(configParams);
		
		if(informationContainer!=null){
			this.jobScheduleManager = (JobScheduleManager)informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> workParams) {
		Map<Object, Object> contents = WorkerParameterUtil.getMessageContentsToMap(workParams);


		// Keys are not de-duplicated or checked for existence before removal.
		List<String> targetKeys = new ArrayList<String>();

		List<String> paramKeys = (List<String>)contents.get(JOB_KEYS);
		if(paramKeys!=null){
			targetKeys.addAll(paramKeys);
		}
		String paramKey = (String)contents.get(JOB_KEY);
		if(paramKey!=null){
			targetKeys.add(paramKey);
		}
		List<Map<String,Object>> info = (List<Map<String,Object>>) contents.get("checked");
		if(info!=null){
			for(Map<String, Object> row : info){
				String key = (String)row.get(JOB_KEY);
				if(key!=null){
					targetKeys.add(key);
				}
			}		
		}
		try {
			Scheduler scheduler = jobScheduleManager.getScheduler();
			// When the scheduler is missing or not started, nothing is removed and no result flags
			// are set.
			if(scheduler==null || !scheduler.isStarted()){
				logger.warn("job scheduler is not started");
				return workParams;
			}
			
			for(String jobKey : targetKeys){
				// A SchedulerException here ends the loop, so later keys stay registered and the
				// worker reports failure.
				jobScheduleManager.removeJob(jobKey);
				logger.info("this job is remove. [{}]",jobKey);
			}

			// Success means every collected key was passed to removeJob without an exception.
			setSuccess(true);
			setResultMessage("SUCCESS");

		} catch (SchedulerException e) {
			setSuccess(false);
			setResultMessage(e+": "+e.getMessage());
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
		
		return workParams;
	}
}
