package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3series.util.JobScheduleManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

/**
 * Schedule jobs from the configuration and the job services, run behind the licence check. Quartz
 * shares a scheduler by name within the JVM, so job ids are this class's own and it stops its
 * schedule at the end.
 */
class JobScheduleTest {
	static final String CONFIGURED = "JobScheduleTest-cfg";
	static T3SimpleServer server;

	@BeforeAll
	static void startServer() {
		server = TestServers.start("J1", TestServers.configFolder(TestServers.NO_PLATFORM,
				"<services><service id=\"Mark\"><workers><worker id=\"ValueExtractor\" step=\"1\">"
						+ "<value id=\"A\" to=\"X\"/><value id=\"KEY\" to=\"X\"/></worker></workers>"
						+ "<output><result-provider id=\"ResultTypeIMProvider\"><parameters><parameter data-keys=\"X\"/>"
						+ "</parameters></result-provider></output></service></services>"
						+ "<schedule-jobs><schedule-job id=\"JobScheduleTest-none\"/></schedule-jobs>"
						+ "<schedule-jobs><schedule-job id=\"" + CONFIGURED + "\" pattern=\"* * * * * ?\"><request service-id=\"Mark\">"
						+ "<parameters><parameter key=\"A\" value=\"cfg\"/></parameters></request></schedule-job>"
						+ "<schedule-job id=\"JobScheduleTest-bad\" pattern=\"no cron\"><request service-id=\"Mark\"/></schedule-job>"
						+ "<schedule-job id=\"JobScheduleTest-never\" pattern=\"0 0 0 1 1 ? 2000\"><request service-id=\"Mark\"/></schedule-job>"
						+ "</schedule-jobs>"),
				TestServers.freePort());
	}

	@AfterAll
	static void stopSchedule() {
		run("TerminateJobSchedule", Map.of());
	}

	static JobScheduleManager manager() {
		return (JobScheduleManager) server.getInformationContainer().getInformation("JOB_SCHEDULE_MANAGER");
	}

	static Map<String, Object> run(String service, Map<String, Object> contents) {
		return TestServers.runBehindCheck(server, service, contents);
	}

	/** The service results of the next runs of a job, as ServiceExecutingJob hands them to Quartz. */
	static BlockingQueue<Object> results(String jobId) throws Exception {
		BlockingQueue<Object> results = new LinkedBlockingQueue<>();
		String name = "JobScheduleTest-" + System.nanoTime();
		manager().getScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
				results.add(context.getResult());
			}
		}, KeyMatcher.keyEquals(new JobKey(jobId)));
		return results;
	}

	@SuppressWarnings("unchecked")
	static List<Object> listed(String jobId) {
		for (List<Object> row : (List<List<Object>>) run("GetJob", Map.of()).get("TABLEDATA")) {
			if (row.get(1).equals(jobId)) {
				return row;
			}
		}
		return null;
	}

	static Object mapData(BlockingQueue<Object> results) throws InterruptedException {
		return ((Map<?, ?>) results.poll(5, TimeUnit.SECONDS)).get("MAPDATA");
	}

	/**
	 * configure() starts the schedule only after 20 s; TerminateJobSchedule stops it and
	 * InitializeJobSchedule schedules the kept jobs again and starts at once, so the wait stays short.
	 * A job with a bad or no pattern, or one Quartz refuses, is skipped, its sibling and the later
	 * group are kept.
	 */
	@Test
	void configuredJobRunsItsServiceOnceTheScheduleIsInitialized() throws Exception {
		assertEquals(true, listed(CONFIGURED).get(9), "JOB_EXIST_STATUS");
		assertNull(listed("JobScheduleTest-bad"));
		assertNull(listed("JobScheduleTest-never"));
		run("TerminateJobSchedule", Map.of());
		assertEquals(false, listed(CONFIGURED).get(9), "JOB_EXIST_STATUS");

		assertEquals(true, ((Map<?, ?>) run("InitializeJobSchedule", Map.of()).get("INFO")).get("RESULT_SUCCESS"));
		assertEquals(Map.of("X", "cfg"), mapData(results(CONFIGURED)));
	}

	@Test
	void registeredJobRunsAndIsListedPausedResumedAndRemoved() throws Exception {
		String id = "JobScheduleTest-reg";
		run("RegisterJob", Map.of("JOB_KEY", id, "PATTERN", "* * * * * ?", "SERVICE_ID", "Mark"));
		assertEquals(Map.of("X", new TriggerKey(id, "Custom")), mapData(results(id)));
		List<Object> row = listed(id);
		assertEquals(List.of("Custom", id, "* * * * * ?"), row.subList(0, 3));
		assertNotNull(row.get(6), "JOB_FINAL_FIRE_TIME");
		assertEquals(true, row.get(9), "JOB_EXIST_STATUS");

		Scheduler scheduler = manager().getScheduler();
		run("PauseJob", Map.of("JOB_KEY", id));
		assertFalse(scheduler.checkExists(new JobKey(id)));
		assertEquals(false, listed(id).get(9));
		run("ResumeJob", Map.of("JOB_KEYS", List.of(id)));
		assertTrue(scheduler.checkExists(new JobKey(id)));
		run("RemoveJob", Map.of("checked", List.of(Map.of("JOB_KEY", id))));
		assertFalse(scheduler.checkExists(new JobKey(id)));
		assertNull(listed(id));
	}

	/** Registering a key again replaces its job in the store and in Quartz; GetJob finds it by part of its key. A job Quartz refuses fails and is not kept. */
	@Test
	void registeringAKeyAgainReplacesItsJob() throws Exception {
		String id = "JobScheduleTest-again";
		run("RegisterJob", Map.of("JOB_KEY", id, "PATTERN", "0 0 1 * * ?", "SERVICE_ID", "Mark"));
		run("RegisterJob", Map.of("JOB_KEY", id, "PATTERN", "0 0 2 * * ?", "SERVICE_ID", "Mark"));
		assertEquals("0 0 2 * * ?", listed(id).get(2));
		assertEquals(1, ((List<?>) run("GetJob", Map.of("JOB_KEY", "-AGAIN")).get("TABLEDATA")).size());
		assertEquals("0 0 2 * * ?", ((CronTrigger) manager().getScheduler().getTrigger(new TriggerKey(id, "Custom"))).getCronExpression());
		assertEquals(false, ((Map<?, ?>) run("RegisterJob", Map.of("JOB_KEY", id, "PATTERN", "0 0 0 1 1 ? 2000", "SERVICE_ID", "Mark")).get("INFO")).get("RESULT_SUCCESS"));
		assertNull(listed(id));
	}
}
