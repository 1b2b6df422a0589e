/*
 * Lists every job held in the shared JobScheduleManager's job store as a table. Column names go
 * under COLUMN and one row per job goes under TABLEDATA, both written back into the caller's
 * parameter map. configure fetches the manager from the information container, so it must run
 * before work. Each store entry holds a JobDetail at index 0 and a CronTrigger at index 1. work
 * can filter entries by job key, and it asks the live Quartz scheduler whether each job is still
 * registered there.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetJobWorker extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(GetJobWorker.class);
	private JobScheduleManager jobScheduleManager;

	private static final String RESULT_KEY_TABLEDATA = "TABLEDATA"; 
	private static final String RESULT_KEY_COLUMN = "COLUMN";
	
	public void configure(Map<String,?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
		if(informationContainer!=null){
			this.jobScheduleManager = (JobScheduleManager)informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String,Object> parameter) {
		Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");
		String searchJobKey = (String) messageContents.get("JOB_KEY");

		Scheduler scheduler = jobScheduleManager.getScheduler();

		// The order of these names must match the order in which each row's values are added
		// below; changing one list means changing the other.
		List<Object> columnNames = new ArrayList<Object>();
		columnNames.add("JOB_GROUP");
		columnNames.add("JOB_KEY");
		columnNames.add("JOB_PATTERN");
		columnNames.add("JOB_STARTTIME");
		columnNames.add("JOB_ENDTIME");
		columnNames.add("JOB_DESC");
		columnNames.add("JOB_FINAL_FIRE_TIME");
		columnNames.add("JOB_AFTER_FIRE_TIME");//다음에 실행될 시간
		columnNames.add("JOB_PRIOTY");
		columnNames.add("JOB_EXIST_STATUS");//quarz.checkJobExists
		columnNames.add("JOB_SERVER_ID");
		columnNames.add("JOB_SERVICE_ID");

		List<List<Object>> rows = new ArrayList<List<Object>>();
		Object[] jobInfo = null;
		Date now = new Date();
		
		Map<String, Object[]> jobStore = jobScheduleManager.getJobStore();
		for(Map.Entry<String, Object[]> entry : jobStore.entrySet()){
			String key = entry.getKey();
			jobInfo = entry.getValue();
			
			// The filter is a case-insensitive substring match: a search of "back" keeps the key
			// "DailyBackup". A null JOB_KEY lists every job.
			if(searchJobKey!=null && !key.toUpperCase().contains(searchJobKey.toUpperCase())){
				continue;
			}
			
			JobDetail jobDetail = (JobDetail) jobInfo[0];
			JobDataMap jobDataMap = jobDetail.getJobDataMap();
			Map<String, Object> data = (Map<String, Object>) jobDataMap.get("request-information");
			
			// Assumes every stored trigger is a CronTrigger, as RegisterJobWorker builds them.
			CronTrigger trigger = (CronTrigger) jobInfo[1];
			String cronExpression = trigger.getCronExpression();
			Date startTime = trigger.getStartTime();
			Date endTime = trigger.getEndTime();
			String description = trigger.getDescription();
			// The final fire time comes from the job data map, not the trigger, so it is null
			// until something puts FINAL_FIRE_TIME there.
			Date finalFireTime = (Date) jobDataMap.get("FINAL_FIRE_TIME");
			// This is the next fire time strictly after now, or null when the trigger will not
			// fire again.
			Date fireTimeAfter = trigger.getFireTimeAfter(now);
			int priority = trigger.getPriority();

			
			boolean checkExists = false;
			JobKey jobKey = trigger.getJobKey();
			String group = trigger.getKey().getGroup();

			// A null scheduler or a SchedulerException reports the job as absent instead of
			// failing the whole listing.
			try {
				if(scheduler!=null){
					checkExists = scheduler.checkExists(jobKey);
				}
			} catch (SchedulerException e) {
				checkExists = false;
			}

			List<Object> row = new ArrayList<Object>();
			row.add(group);				//JOB_GROUP
			row.add(key);				//JOB_KEY
			row.add(cronExpression);	//JOB_PATTERN
			row.add(startTime); 		//JOB_STARTTIME
			row.add(endTime);			//JOB_ENDTIME
			row.add(description);		//JOB_DESC
			row.add(finalFireTime);	//JOB_FINAL_FIRE_TIME
			// Fills the JOB_AFTER_FIRE_TIME column.
			row.add(fireTimeAfter);	
			row.add(priority);			//JOB_PRIOTY
			row.add(checkExists);		//JOB_EXIST_STATUS
			// Jobs without request-information, such as internal-service jobs from
			// RegisterJobWorker, get empty strings for both ids.
			if(data!=null){
				row.add(data.get("server-id"));	//JOB_SERVER_ID
				row.add(data.get("service-id"));//JOB_SERVICE_ID
			}else{
				row.add("");//JOB_SERVER_ID
				row.add("");//JOB_SERVICE_ID
			}
			rows.add(row);
			logger.info(" job schedule : [{}]",row);
		}

		parameter.put(RESULT_KEY_COLUMN, columnNames);
		parameter.put(RESULT_KEY_TABLEDATA, rows);

		// Success is reported even when no rows match.
		setSuccess(true);
		setResultCode("SUCCESS");		
		return parameter;
	}

	@Override
	public WorkerInterface createWorker() {
		return new GetJobWorker();
	}
}
