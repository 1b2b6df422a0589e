/*
 * Pauses jobs by unscheduling their trigger in the running Quartz scheduler. Job keys are gathered
 * from a JOB_KEYS list, a single JOB_KEY and the JOB_KEY of each "checked" row. The manager's job
 * store is not touched, so GetJobWorker still lists paused jobs and InitializeJobScheduleWorker
 * schedules them again.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PauseJobWorker extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(PauseJobWorker.class);
	private JobScheduleManager jobScheduleManager;

	private static final String JOB_KEYS = "JOB_KEYS";
	private static final String JOB_KEY = "JOB_KEY";


	@Override
	public WorkerInterface createWorker() {
		return new PauseJobWorker();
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


		// Keys are not de-duplicated; a key given in several places is processed once per
		// occurrence.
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
			// Returns early without setting success or a message, so the caller sees whatever
			// flags the worker already held.
			if(scheduler==null || !scheduler.isStarted()){
				logger.warn("job scheduler is not started");
				return workParams;
			}
			
			for(String key : targetKeys){
				// A JobKey built from the name alone uses the default group, which matches
				// RegisterJobWorker's job identity. Its trigger is in group Custom but is found
				// through the job instead.
				JobKey jobKey = new JobKey(key);
				if(!scheduler.checkExists(jobKey)){
					logger.warn("cannot find executing job in scheduler [{}]",jobKey);
					continue;
				}

				// RegisterJobWorker attaches one trigger per job, so the first trigger is the only
				// one.
				Trigger trigger = scheduler.getTriggersOfJob(jobKey).get(0);
				scheduler.unscheduleJob(trigger.getKey());
				logger.info("this job is paused. [{}]",jobKey);
			}

			// Keys not found in the scheduler are only logged; the worker still reports success.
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
