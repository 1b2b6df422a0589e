/*
 * Re-schedules Quartz jobs named in an incoming message, but only those not already in the running
 * scheduler. configure takes a JobScheduleManager from the shared information container. work
 * collects job keys from the message contents. For each key that the scheduler does not hold, it
 * fetches the stored JobDetail and Trigger from the manager and schedules them. The outcome goes
 * to setSuccess and setResultMessage, and the work parameters are returned as received.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResumeJobWorker  extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(ResumeJobWorker.class);

	private static final String JOB_KEYS = "JOB_KEYS";
	private static final String JOB_KEY = "JOB_KEY";

	private JobScheduleManager jobScheduleManager;

	/* (non-Javadoc)
	 * @see com.telnorio.t3simpleserver.worker.WorkerFactoryInterface#createWorker()
	 */
	@Override
	public WorkerInterface createWorker() {
		return new ResumeJobWorker();
	}

	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);

		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
		if(informationContainer != null){
			// work calls the manager without a null check, so configure must have found a
			// container holding this entry first.
			jobScheduleManager = (JobScheduleManager)informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> workParams) {
		Map<Object, Object> contents = WorkerParameterUtil.getMessageContentsToMap(workParams);
		// Keys are gathered in this order: the JOB_KEYS list, then the single JOB_KEY, then the
		// JOB_KEY of each "checked" row. Duplicates are kept. For example, JOB_KEYS=[a,b] with
		// JOB_KEY=a gives a,b,a. The second a finds the job already scheduled and is skipped with
		// a warning.
		List<String> targetKeys = new ArrayList<String>();
		List<String> paramKeys = (List<String>)contents.get(JOB_KEYS);
		if(paramKeys != null){
			targetKeys.addAll(paramKeys);
		}

		String paramKey = (String)contents.get(JOB_KEY);
		if(paramKey != null){
			targetKeys.add(paramKey);
		}

		List<Map<String,Object>> checkedRows = (List<Map<String, Object>>) contents.get("checked");
		if(checkedRows != null){
			for(Map<String, Object> row: checkedRows){
				String key = (String)row.get("JOB_KEY");
				if(key != null){
					targetKeys.add(key);
				}
			}
		}

		try {
			Scheduler scheduler = jobScheduleManager.getScheduler();
			// This early return leaves the success flag and result message as they were; neither
			// is set here.
			if(scheduler == null || !scheduler.isStarted()){
				logger.warn("job scheduler is not started");
				return workParams;
			}

			for(String key: targetKeys){
				// A JobKey built from a name alone uses Quartz's default group, so only jobs in
				// that group are matched.
				JobKey jobKey = new JobKey(key);
				if(scheduler.checkExists(jobKey)){
					logger.warn("this job is already running [{}]", jobKey);
					continue;
				}

				Object[] jobInfos = jobScheduleManager.getJob(key);
				// An empty array means the manager has nothing stored under this key. Otherwise
				// index 0 holds the JobDetail and index 1 the Trigger.
				if(jobInfos.length == 0){
					logger.warn("this job is not registerd [{}]", jobKey);
					continue;
				}

				scheduler.scheduleJob((JobDetail)jobInfos[0], (Trigger)jobInfos[1]);
				logger.info("this job is resume [{}]", jobKey);
			}

			// Success is reported even when every key was skipped.
			this.setSuccess(true);
			this.setResultMessage("SUCCESS");
		} catch (SchedulerException e) {
			this.setSuccess(false);
			this.setResultMessage(e + ": " + e.getMessage());
			logger.warn(ExceptionUtils.getStackTrace(e));
		}


		return workParams;
	}

}
