/*
 * Registers cron jobs that run a service on a schedule through ServiceExecutingJob. A job runs
 * either on another server, through ExternalServiceRunWorker and the platform adapter, or locally,
 * through InternalServiceRunWorker. configure fetches the manager and caches a scheduler. work
 * takes either a batch table or a single job from init-parameter. register replaces any job with
 * the same key, schedules the new pair, records it in the manager's store and starts the
 * scheduler.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.JobScheduleManager;
import com.telnorio.t3simpleserver.common.ApplicationConstants;
import com.telnorio.t3simpleserver.util.ServiceExecutingJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterJobWorker extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(RegisterJobWorker.class);
	private JobScheduleManager jobScheduleManager;
	private PlatformAdaptorAbstract adaptor;
	private Scheduler scheduler;

	/**
	 * Group for triggers only; jobs keep the default group.
	 */
	private static final String JOB_GROUP = "Custom";

	public void configure(Map<String,?> configParams) throws ConfigurationException {
		
		super.configure(configParams);
		
		adaptor = ConfigParameterUtil.getServerAdapter(configParams);

		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
		if(informationContainer!=null){
			this.jobScheduleManager = (JobScheduleManager)informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
			// The scheduler is taken once here. When none exists, one is created from the Quartz
			// properties file; on a creation failure it stays null and work fails.
			scheduler = jobScheduleManager.getScheduler();
			if(scheduler==null){
				try {
					String filePath = ApplicationConstants.getQuearzPropertiesFilePath();
					scheduler = jobScheduleManager.createScheduler(filePath);
				} catch (SchedulerException e) {
					logger.warn(e.getMessage());
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String, Object> parameter) {

		if(scheduler==null){
			setSuccess(false);
			setResultCode("RESULT_CODE_FAIL");
			setResultMessage("job scheduler is not available");
			return parameter;
		}

		Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");
		
		// Batch rows find their columns by name in JOBS_COLUMN, so column order is free. With
		// columns [SERVICE_ID, JOB_KEY, PATTERN, SERVER_ID], JOB_KEY is read from index 1. Every
		// row must carry all four named columns.
		List<List<Object>> tableData = (List<List<Object>>)parameter.get("JOBS_TABLEDATA");
		List<Object> columnData = (List<Object>)parameter.get("JOBS_COLUMN");
		if(tableData!=null && !tableData.isEmpty()){
			
			String jobKey;
			String pattern;
			String serverId;
			String serviceId;
			for(List<Object> row : tableData){
				jobKey = (String)row.get(columnData.indexOf("JOB_KEY"));
				pattern = (String)row.get(columnData.indexOf("PATTERN"));
				serverId = (String)row.get(columnData.indexOf("SERVER_ID"));
				serviceId = (String)row.get(columnData.indexOf("SERVICE_ID"));
				register(jobKey,pattern,serverId,serviceId,null);
			}
		}else{
			// Single-job path, taken when the table is missing or empty.
			String jobKey = (String) messageContents.get("JOB_KEY");
			String pattern = (String) messageContents.get("PATTERN");
			String serverId = (String) messageContents.get("SERVER_ID");
			String serviceId = (String) messageContents.get("SERVICE_ID");
			register(jobKey,pattern,serverId,serviceId,null);
		}	
		return parameter;
	}

	private void register(String jobKeyId, String pattern, String serverId, String serviceId, Map<String, Object> param) {
		// The trigger key reuses the job id in group Custom, so registering the same id again
		// finds and removes the earlier trigger.
		TriggerKey triggerKey = new TriggerKey(jobKeyId, JOB_GROUP);
		JobDetail job = JobBuilder.newJob(ServiceExecutingJob.class).withIdentity(jobKeyId).build();
		// An unparseable cron pattern throws here, before the old job is removed, and the
		// exception leaves work, so later rows of a batch are not registered.
		CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).withSchedule(CronScheduleBuilder.cronSchedule(pattern)).withDescription("").build();

		try {
			// Failures while removing the old job are only logged; registration continues.
			jobScheduleManager.removeJob(jobKeyId);
			
			if(scheduler.checkExists(trigger.getKey())){
				scheduler.unscheduleJob(trigger.getKey());
			}
		} catch (SchedulerException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
				
		Map<String, Object> workerParams;
		// A null or empty serverId selects a local service; "" runs serviceId on this server.
		boolean isExternalService = serverId != null && !"".equals(serverId);
		
		workerParams = new HashMap<String, Object>();
		workerParams.put("KEY", triggerKey);
		// work always passes null, so workerParams holds only KEY.
		if(param != null) workerParams.putAll(param);
		
		JobDataMap jobDataMap = job.getJobDataMap();
		
		if(isExternalService){
			jobDataMap.put("externalServiceRunWorker", new ExternalServiceRunWorker());
			jobDataMap.put("platform-adapter", adaptor);
			
			// Stored under request-information, the key from which GetJobWorker reads server-id
			// and service-id.
			Map<String, Object> reqeustParams = new HashMap<>();
			reqeustParams.put("async", "no");
			reqeustParams.put("service-id", serviceId);
			reqeustParams.put("server-id", serverId);
			jobDataMap.put("request-information", reqeustParams);
			
		}else{
			jobDataMap.put("internalServiceRunWorker", new InternalServiceRunWorker());
			jobDataMap.put("internal-service-id", serviceId);
			// Passes this worker's config params because runInteranlService looks up the
			// ServiceManager in them.
			jobDataMap.put("internal-config-param", this.configParams);
		}

		jobDataMap.put("worker-parameter", workerParams);
		
		try {
			scheduler.scheduleJob(job, trigger);
			// Kept only once Quartz has taken it, so a refused job is neither listed nor scheduled
			// again by InitializeJobSchedule.
			jobScheduleManager.registerJob(jobKeyId, job, trigger);
			// start runs after every successful registration, so a batch starts the scheduler once
			// per row.
			scheduler.start();
		} catch (SchedulerException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			// One failed job marks the whole worker failed, even when other rows of a batch were
			// registered.
			setSuccess(false);
			setResultCode("RESULT_CODE_FAIL");
			setResultMessage(e.getMessage());
		}
	}

	public WorkerInterface createWorker() {
		return new RegisterJobWorker();
	}
}
