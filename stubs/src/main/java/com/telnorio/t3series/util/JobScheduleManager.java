/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * Keeps the jobs registered by id as [JobDetail, Trigger] beside the current Quartz scheduler.
 */
public class JobScheduleManager {
	private final Map<String, Object[]> jobStore = new LinkedHashMap<>();
	private Scheduler scheduler;

	public void setConfigPath(String configPath) {
		// The scheduler takes its settings from the properties file given to createScheduler.
	}

	/**
	 * A scheduler from the Quartz properties file (Quartz's defaults when it is missing); it becomes
	 * the current one. Quartz runs a copy of each job, so what a run puts into its data map (such as
	 * FINAL_FIRE_TIME) is carried back to the job kept in the store.
	 */
	public Scheduler createScheduler(String quartzPropertiesPath) throws SchedulerException {
		StdSchedulerFactory factory = new File(quartzPropertiesPath).isFile()
				? new StdSchedulerFactory(quartzPropertiesPath) : new StdSchedulerFactory();
		scheduler = factory.getScheduler();
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "JobScheduleManager@" + System.identityHashCode(JobScheduleManager.this);
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
				Object[] entry = jobStore.get(context.getJobDetail().getKey().getName());
				if (entry != null) {
					((JobDetail) entry[0]).getJobDataMap().putAll(context.getJobDetail().getJobDataMap());
				}
			}
		});
		return scheduler;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public boolean isInitialized() throws SchedulerException {
		return scheduler != null && !scheduler.isShutdown();
	}

	public void startSchedule() throws SchedulerException {
		scheduler.start();
	}

	public void stopSchedule() throws SchedulerException {
		if (isInitialized()) {
			scheduler.shutdown();
		}
		scheduler = null;
	}

	public void registerJob(String id, JobDetail job, Trigger trigger) {
		jobStore.put(id, new Object[] { job, trigger });
	}

	/**
	 * Drops the entry and deletes its job from the scheduler.
	 */
	public void removeJob(String id) throws SchedulerException {
		Object[] entry = jobStore.remove(id);
		if (entry != null && scheduler != null) {
			scheduler.deleteJob(((JobDetail) entry[0]).getKey());
		}
	}

	public Object[] getJob(String id) {
		Object[] entry = jobStore.get(id);
		return entry == null ? new Object[0] : entry;
	}

	public Map<String, Object[]> getJobStore() {
		return jobStore;
	}

	public boolean hasJobStore() {
		return !jobStore.isEmpty();
	}
}
