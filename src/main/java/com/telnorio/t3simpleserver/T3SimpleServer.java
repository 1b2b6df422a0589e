/*
 * Configures and runs a server on top of its abstract base. On configuration it builds a platform
 * adapter, swaps in a new job schedule manager in the shared information container, reads mail
 * servers and schedules cron jobs through Quartz. initializeOther, start and stop only act on the
 * adapter that configureOther stored in the adaptor field. Each scheduled job carries one of two
 * payloads: an external worker with the adapter and request map, or an internal worker with the
 * service id, configParameter and a prebuilt parameter map. Starting registers the server with the
 * adapter and then runs the license worker.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.notification.EmailSender;
import com.telnorio.t3series.util.CollectionUtil;
import com.telnorio.t3series.util.JobScheduleManager;
import com.telnorio.t3simpleserver.common.ApplicationConstants;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.util.ServiceExecutingJob;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.ExternalServiceRunWorker;
import com.telnorio.t3simpleserver.worker.InternalServiceRunWorker;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class T3SimpleServer extends T3SimpleServerAbstract {
	public static final String		PLATFORM_ADPTER					= "PLATFORM_ADPTER";
	public static final String		LICENSE_VALUES					= "LICENSE_VALUES";
	private static final String		UNDEFINED_SERVER				= "Undefined";
	
	public static enum ReservedService {
		InitializeLicense, GetLicenseValues, InitDatasource
	}

	/**
	 * Holds the names of the three ReservedService values, filled in the constructor;
	 * needLicenseCheck returns false only for these ids.
	 */
	private Set<String>				reservedServices				= new HashSet<String>();

	/**
	 * Null until configureOther produces a configured adapter, and reset to null when a later
	 * configuration is not valid.
	 */
	private T3SimpleServerAdapter		adaptor;
	
	private int serverPort;

	public T3SimpleServer(String configPath, String serverId, int serverPort) {
		super(configPath, serverId);

		this.serverPort = serverPort;

		reservedServices.add(ReservedService.InitializeLicense.name());
		reservedServices.add(ReservedService.GetLicenseValues.name());
		reservedServices.add(ReservedService.InitDatasource.name());
	}
	
	public int getPort() {
		return serverPort;
	}

	@Override
	protected void configureOther(Configuration configuration) {
		T3SimpleServerConfig.getInstance().configureSimpleServer(getServiceManager(), configuration);
		
		T3SimpleServerAdapter newAdaptor = new T3SimpleServerAdapter(this);
		newAdaptor.configure(configuration);

		// An adapter that fails its own configuration is dropped, so start, stop and
		// initializeOther then only log a warning.
		if (!newAdaptor.isConfigured()) {
			logger.warn("apator configuration information is not valid");
			newAdaptor = null;
		}

		// Properties carry over from the old adapter only when both the old and new adapters
		// exist, so a reconfiguration keeps them.
		if (adaptor != null && newAdaptor != null) {
			newAdaptor.importProperties(adaptor);
		}

		adaptor = newAdaptor;
		
		SingleInformationContainer informationContainer = getInformationContainer();
		// The previous manager's scheduler stops, so that its jobs can be registered again.
		try {
			JobScheduleManager previousManager = (JobScheduleManager) informationContainer.getInformation("JOB_SCHEDULE_MANAGER");
			if (previousManager != null) {
				previousManager.stopSchedule();
			}
		} catch (Exception e) {
			logger.warn("Job schedule cannot stop: {}", e.getMessage());
		}
		
		// The new manager is stored under the same key that the previous manager was read from,
		// replacing it for later reconfigurations.
		JobScheduleManager jobScheduleManager = new JobScheduleManager();
		informationContainer.addInformation("JOB_SCHEDULE_MANAGER", jobScheduleManager);

		configureMailServer(configuration);
		configureJobSchedule(configuration, jobScheduleManager);
	}

	@Override
	protected void initializeOther(Map<String, Object> configParameter, Map<String, Object> workParameter) {
		if (adaptor != null) {
			// adaptor 존재 시 SingleInformationContainer에 추가
			SingleInformationContainer informationContainer = (SingleInformationContainer) configParameter.get("INFORMATION_CONTAINER");
			if (informationContainer != null) {
				informationContainer.addInformation(T3SimpleServer.PLATFORM_ADPTER, adaptor);
				
				// 라이센스 정보 추출
				ServerLicenseValue licenseValue = getLicenseValue();
				// Without a license value the adapter is still in the container, but
				// LICENSE_VALUES is not added.
				if (licenseValue == null) {
					logger.warn("cannot find license Value");
					return;
				}
				
				// The license value takes the adapter's id as its server id before it is shared.
				licenseValue.setServerId(adaptor.getId());
				informationContainer.addInformation(T3SimpleServer.LICENSE_VALUES, licenseValue);
			}
		} else {
			logger.warn("adator is not prepared for initializing");
		}
	}
	
	private void configureMailServer(Configuration configuration) {
		Configuration mailServersConfig = configuration.getChild("mail-servers");
		if(mailServersConfig == null) {
			return;
		}

		// One EmailSender per mail-server child, keyed by its id; a later child with the same id
		// replaces the earlier one. Missing attributes fall back to defaults, so a child with only
		// host-name gets id "gmail", port 465, and SSL and STARTTLS both on.
		Map<String, EmailSender> mailServerMap = new HashMap<String, EmailSender>();
		Configuration[]	mailServerConfigs = mailServersConfig.getChildren("mail-server");
		for(Configuration mailConfig : mailServerConfigs) {
			String			mailServerId = mailConfig.getAttribute("id", "gmail");
			String			hostName = mailConfig.getAttribute("host-name", "smtp.gmail.com");
			int				smtpPort = mailConfig.getAttributeAsInteger("smpt-port", 465);
			boolean			sslConnect = mailConfig.getAttributeAsBoolean("ssl-connect", true);
			boolean			startTls = mailConfig.getAttributeAsBoolean("start-tls", true);
			mailServerMap.put(mailServerId, new EmailSender(hostName, smtpPort, sslConnect, startTls));
		}
		
		ConfigParameterUtil.setMailServers(configParameter, mailServerMap);
	}
	/**
	 * job 스케줄 설정을 수행함
	 */
	private void configureJobSchedule(Configuration configuration, JobScheduleManager jobScheduleManager) {
		// Each schedule-jobs element gets its own scheduler, built from the Quartz properties
		// file; an element with no schedule-job children creates none. A failure in one job is
		// logged and the loop continues, while an error outside the inner loop ends the whole
		// method.
		try {
			jobScheduleManager.stopSchedule();
			jobScheduleManager.setConfigPath(getConfigPath());

			Configuration[]	scheduleJobsConfigurations = configuration.getChildren("schedule-jobs");
			if(scheduleJobsConfigurations == null) {
				return;
			}
			for(Configuration	scheduleJobsConfiguration : scheduleJobsConfigurations) {
				Configuration[]	children = scheduleJobsConfiguration.getChildren("schedule-job");
				if(children.length == 0)
					continue;
				// quartz 설정 파일을 적용해서 스케줄러 생성
				Scheduler	scheduler = jobScheduleManager.createScheduler(ApplicationConstants.getQuearzPropertiesFilePath());
				for (Configuration scheduleJobConfiguration : children) {
					try {
						String id = scheduleJobConfiguration.getAttribute("id", null);
						String pattern = scheduleJobConfiguration.getAttribute("pattern", null);
						String group = scheduleJobConfiguration.getAttribute("group", "DEFAULT");
						Map<String, Object> scheduleJobMap = scheduleJobConfiguration.toMap();
						Object requestObj = Configuration.ConfigurationMapUtil.firstChild(scheduleJobMap, "request");

						logger.info("configure job schedule: [{}]", id);
						// The trigger key pairs the id with the group, which defaults to
						// "DEFAULT"; the job key uses the id alone.
						TriggerKey triggerKey = new TriggerKey(id, group);
						
						JobDetail job = JobBuilder.newJob(ServiceExecutingJob.class).withIdentity(id).build();
						CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
								.withSchedule(CronScheduleBuilder.cronSchedule(pattern)).withDescription("").build();
						// Normalizes the request so that parameters.parameter is always a list
						// before the parameters are read below.
						Map<String, Object> requestMap = makeIdentityValueInRequestInfo(requestObj);
						String serviceId = (String) requestMap.get("service-id");
						String serverId = (String) requestMap.get("server-id");
						
						// A non-empty server-id sends the run to another server through the
						// adapter; a null or empty one runs service-id locally.
						boolean isExternalService = serverId != null && !"".equals(serverId);
						
						JobDataMap jobDataMap = job.getJobDataMap();
						if(isExternalService) {
							jobDataMap.put("externalServiceRunWorker", new ExternalServiceRunWorker());
							jobDataMap.put("platform-adapter", adaptor);
							jobDataMap.put("request-information", requestMap);
							jobDataMap.put("worker-parameter", new HashMap<String, String>());
						} else {
							jobDataMap.put("internalServiceRunWorker", new InternalServiceRunWorker());
							jobDataMap.put("internal-service-id", serviceId);
							jobDataMap.put("internal-config-param", configParameter);
							// 미리 파라미터를 만들어 놓음 
							Map<String, Object> workParams = new HashMap<String, Object>();
							if (requestMap.containsKey("parameters")) {
								Map<String, Object> parameterMap = (Map<String, Object>) requestMap.get("parameters");

								// Each entry's value is used as it stands. A null value falls back
								// to default-value as a string, and then to "". For example, key
								// "a" with value null and default-value 5 gives a -> "5".
								for (Object parameter : parameterMap.values())
									for (Map<String, Object> paramMap : CollectionUtil.getIterations(parameter))
										workParams.put(paramMap.get("key").toString(),
											paramMap.get("value") == null
												? (paramMap.get("default-value") != null
													? paramMap.get("default-value").toString() : "")
												: paramMap.get("value"));
							}
							jobDataMap.put("worker-parameter", workParams);
						}

						// Kept only once Quartz has taken it, so a refused job is not listed or
						// scheduled again by InitializeJobSchedule.
						scheduler.scheduleJob(job, trigger);
						jobScheduleManager.registerJob(id, job, trigger);
					} catch (Exception e) {
						logger.warn("Job schedule configuration is not valid: {}", e.getMessage());
					}
				}
				// 등록된 job이 있을 때만 스케줄러를 시작함
				if (!jobScheduleManager.hasJobStore()) {
					logger.info("Job schedule cannot start because registerd job is not exist");
					continue;
				}
				
				// Quartz startDelayed takes seconds, so jobs begin firing no earlier than 20
				// seconds after this call.
				scheduler.startDelayed(20);
			}

		} catch (Exception e) {
			logger.warn("Job schedule configuration is not valid: {}", e.getMessage());
		}
	}

	/**
	 * Changes the given map in place and returns it. A "parameters" map is added if it is absent.
	 * A single "parameter" map is wrapped in a one-element list, a missing entry becomes an empty
	 * list, and a list is left unchanged. This lets callers iterate the parameters the same way in
	 * every case.
	 */
	private Map<String, Object> makeIdentityValueInRequestInfo(Object requestObject) {
		Map<String, Object> requestInformation = (Map<String, Object>) requestObject;
		Map<String, Object> elementParameters = null;

		if (requestInformation.containsKey("parameters")) {
			elementParameters = (Map<String, Object>) requestInformation.get("parameters");
		} else {
			elementParameters = new HashMap<String, Object>();
			requestInformation.put("parameters", elementParameters);
		}

		if (elementParameters.containsKey("parameter")) {
			Object elementParameterObj = elementParameters.get("parameter");
			if (elementParameterObj instanceof Map) {
				List<Map<String, Object>> elementParameter = new ArrayList<Map<String, Object>>();
				elementParameter.add((Map<String, Object>) elementParameterObj);

				elementParameters.put("parameter", elementParameter);
			}
		} else {
			// Collections.emptyList is immutable, so nothing may be added to this entry later.
			elementParameters.put("parameter", Collections.emptyList());
		}

		return requestInformation;
	}

	@Override
	public void start() {
		logger.info("Server start");

		if (adaptor != null) {
			adaptor.registerMe(this);

			// Runs only after the adapter has registered this server; license failures are logged,
			// not thrown, so start still returns normally.
			checkLicense();
		} else {
			logger.warn("apator is not prepared for starting");
		}
	}

	@Override
	public void stop() {
		logger.info("Server stop");

		if (adaptor != null) {
			// Skipped when configuration left no adapter, which mirrors the null check in start.
			adaptor.unregisterMe();
		} else {
			logger.warn("apator is not prepared for stopping");
		}
	}

	@Override
	protected ServerLicenseValue createLocalLicenseValue() {
		// Both constructor arguments use the "Undefined" placeholder.
		return new ServerLicenseValue(UNDEFINED_SERVER, UNDEFINED_SERVER);
	}

	@Override
	public final boolean needLicenseCheck(String serviceId) {
		// The method is final, so subclasses cannot change which services skip the license check.
		return !reservedServices.contains(serviceId);
	}

	@Override
	protected final void registerHiddenServices(ServiceManager manager) {
		// Nothing
	}

	/**
	 * Gets the license worker from the service manager, configures it with configParameter and
	 * runs it with workParameter. Any exception, including a NullPointerException from a missing
	 * worker, is caught and logged as a full stack trace.
	 */
	private void checkLicense() {
		try {
			ServiceManager manager = getServiceManager();
			WorkerInterface licenseWorker = manager.getLicenseWorker();

			licenseWorker.configure(configParameter);
			licenseWorker.work(workParameter);
		} catch (Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
	}
}
