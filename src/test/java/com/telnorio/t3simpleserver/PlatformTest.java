/*
 * Serves a PlatformStandIn on a free port through T3SimpleServerMain.serve and records each
 * message it handles in platformTraffic. It then starts server B and two servers that call it, A
 * in INDIRECT mode and D in DIRECT mode, both reaching B by the alias Bee. The tests cover
 * registration and unregistration, an interrupted registration, licence refusal, single and
 * multiple external service runners, a scheduled job on A and a reported connection failure.
 * platformTraffic accumulates across all tests in this class, so each check filters it by service
 * or target. stopPlatform ends A's schedule and disposes the platform server.
 */
package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.standin.PlatformStandIn;
import com.telnorio.t3series.util.JobScheduleManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import reactor.netty.DisposableServer;

/** Servers A (INDIRECT) and D (DIRECT) reach server B through the platform stand-in. */
class PlatformTest {
	static int platformPort = TestServers.freePort();
	/**
	 * A thread-safe list, because the platform handler may add to it while the tests read it.
	 */
	static List<Map<String, Object>> platformTraffic = new CopyOnWriteArrayList<>();
	static PlatformStandIn standIn = new PlatformStandIn();
	static DisposableServer platform;
	static T3SimpleServer a, d;

	/**
	 * One connection P to the platform port, with the alias Bee for server B.
	 */
	static String client(String mode) {
		return "<client><communication-mode>" + mode + "</communication-mode><connections platform=\"P\"><connection id=\"P\">"
				+ "<host>localhost</host><port>" + platformPort + "</port></connection></connections>"
				+ "<server-aliases><alias from=\"Bee\" to=\"B\"/></server-aliases></client>";
	}

	/**
	 * providerParameter is either map-key, which keeps one map under MAPDATA, or data-keys, which
	 * picks several keys.
	 */
	static String service(String id, String workers, String providerParameter) {
		return "<services><service id=\"" + id + "\"><workers>" + workers + "</workers><output><result-provider id=\"ResultTypeIMProvider\">"
				+ "<parameters><parameter " + providerParameter + "/></parameters></result-provider></output></service></services>";
	}

	/**
	 * Single reaches B through the alias Bee, Multi sends B one sync request stored under "sync"
	 * and one async request stored under "B#GetLicenseValues", and ToGone targets server Gone. D
	 * receives only the first two.
	 */
	static final String[] SERVICES = {
			service("Single", "<worker id=\"ExternalSingleServiceRunner\"><server-id>Bee</server-id><service-id>GetLicenseValues</service-id></worker>",
					"map-key=\"MAPDATA\""),
			service("Multi", "<worker id=\"ExternalServiceRunner\"><request server-id=\"B\" service-id=\"GetLicenseValues\" to=\"sync\"/>"
					+ "<request server-id=\"B\" service-id=\"GetLicenseValues\" async=\"yes\"/></worker>", "data-keys=\"sync,B#GetLicenseValues\""),
			service("ToGone", "<worker id=\"ExternalSingleServiceRunner\"><server-id>Gone</server-id><service-id>GetLicenseValues</service-id></worker>",
					"map-key=\"MAPDATA\"") };

	@BeforeAll
	static void startPlatformAndServers() {
		// Each message is recorded before the PlatformStandIn answers it.
		platform = T3SimpleServerMain.serve(message -> {
			platformTraffic.add(message);
			return standIn.handle(message);
		}, platformPort);
		// B's reference is not kept; it only has to be registered so A and D can reach it.
		TestServers.start("B", TestServers.configFolder(client("INDIRECT")), TestServers.freePort()).start();
		a = TestServers.start("A", TestServers.configFolder(client("INDIRECT"), SERVICES[0], SERVICES[1], SERVICES[2],
				"<schedule-jobs><schedule-job id=\"PlatformTestJob\" pattern=\"* * * * * ?\">"
						+ "<request server-id=\"B\" service-id=\"GetLicenseValues\"/></schedule-job></schedule-jobs>"),
				TestServers.freePort());
		a.start();
		d = TestServers.start("D", TestServers.configFolder(client("DIRECT"), SERVICES[0], SERVICES[1]), TestServers.freePort());
		d.start();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		// Stops A's every-second job before the platform goes away.
		jobs(a).stopSchedule();
		platform.disposeNow();
	}

	static PlatformAdaptorAbstract adaptor(T3SimpleServer server) {
		return (PlatformAdaptorAbstract) server.getInformationContainer().getInformation(T3SimpleServer.PLATFORM_ADPTER);
	}

	static JobScheduleManager jobs(T3SimpleServer server) {
		return (JobScheduleManager) server.getInformationContainer().getInformation("JOB_SCHEDULE_MANAGER");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object contents, String key) {
		return (Map<String, Object>) ((Map<String, Object>) contents).get(key);
	}

	/**
	 * What B's GetLicenseValues reports, which every runner test compares against.
	 */
	static final Map<String, Object> B_VALUES = Map.of("ServerId", "B", "Product", "Undefined", "Version", "Undefined");

	/** Registration gives a code, then runs init-services2; stop unregisters with that code. */
	@Test
	void startRegistersRunsInitServices2AndStopUnregisters() {
		Path folder = TestServers.configFolder(client("INDIRECT"));
		AtomicInteger initServices2Runs = new AtomicInteger();
		// This anonymous subclass checks that a registration code exists by the time
		// init-services2 runs; configure, initialize and start are called here by hand so that
		// this subclass is the one started.
		T3SimpleServer c = new T3SimpleServer(folder + "/", "C", TestServers.freePort()) {
			@Override
			public void runInitServices2() {
				assertNotNull(adaptor(this).getRegistrationCode());
				initServices2Runs.incrementAndGet();
			}
		};
		c.configure();
		c.initialize();
		c.start();
		String code = adaptor(c).getRegistrationCode();
		assertEquals(1, initServices2Runs.get());
		// Each server gets its own code, whether it runs in INDIRECT or DIRECT mode.
		assertNotEquals(adaptor(a).getRegistrationCode(), code);
		assertNotNull(adaptor(d).getRegistrationCode());

		c.stop();
		// Exactly one Unregister message must carry C's id and the same code; only this test stops
		// a server.
		assertEquals(List.of(Map.of("server", "C", "SERVER_REGISTRATION_CODE", code)), platformTraffic.stream()
				.filter(m -> "Unregister".equals(MessageOperator.getService(m))).map(MessageOperator::getContents).toList());
	}

	/** While the platform is down, an interrupt of the starting thread ends the registration retries. */
	@Test
	void interruptEndsRegistrationRetries() throws Exception {
		// Without a platform, start keeps retrying registration.
		T3SimpleServer down = TestServers.start("Down", TestServers.configFolder(TestServers.NO_PLATFORM), TestServers.freePort());
		Thread starting = new Thread(down::start);
		starting.start();
		// Gives the retries time to begin before the interrupt.
		Thread.sleep(300);
		starting.interrupt();
		starting.join(5000);
		assertFalse(starting.isAlive());
		// No registration ever succeeded, so no code is set.
		assertNull(adaptor(down).getRegistrationCode());
	}

	/** The licence server refuses, in both modes; its message reaches the reply. */
	@Test
	void licensedServiceIsRefusedByTheLicenceServer() {
		for (T3SimpleServer server : List.of(a, d)) {
			// Sent straight to the port without the licence check, so the refusal from the
			// platform reaches the reply.
			Map<String, Object> info = map(MessageOperator.getContents(TestServers.send(server.getPort(), "Single", Map.of())), "INFO");
			assertEquals("RESULT_CODE_LICENSE_INVALID", info.get("RESULT_CODE"));
			assertEquals(server.getId() + " License Validation : Failed \n(the platform stand-in grants no licence)", info.get("RESULT_MESSAGE"));
		}
	}

	/** Through the bus (A) and directly at the address from GetAddress (D), by the alias Bee. */
	@Test
	void singleServiceRunnerGetsTheOtherServersValues() {
		for (T3SimpleServer server : List.of(a, d)) {
			assertEquals(B_VALUES, TestServers.runBehindCheck(server, "Single", Map.of()).get("MAPDATA"), server.getId());
		}
	}

	/** A sync request under its "to", an async one under server#service, awaited before the reply. */
	@Test
	void serviceRunnerGetsSyncAndAsyncReplies() {
		for (T3SimpleServer server : List.of(a, d)) {
			// Each reply sits as a whole message under its key, so the assertions reach one level
			// further into MAPDATA.
			Map<String, Object> result = map(TestServers.runBehindCheck(server, "Multi", Map.of()), "MAPDATA");
			assertEquals(B_VALUES, map(result.get("sync"), "MAPDATA"), server.getId());
			assertEquals(B_VALUES, map(result.get("B#GetLicenseValues"), "MAPDATA"), server.getId());
		}
	}

	@Test
	void scheduleJobRequestsTheServerItNames() throws Exception {
		CompletableFuture<Object> jobResult = new CompletableFuture<>();
		// Listens only to PlatformTestJob and completes the future with the result of its first
		// run.
		jobs(a).getScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "PlatformTestJobListener";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				jobResult.complete(context.getResult());
			}
		}, KeyMatcher.keyEquals(JobKey.jobKey("PlatformTestJob")));
		jobs(a).startSchedule();
		// The job's result keys B's reply by server#service.
		assertEquals(B_VALUES, map(map(jobResult.get(30, TimeUnit.SECONDS), "B#GetLicenseValues"), "MAPDATA"));
	}

	/** The bus answers RESULT_CODE_CONNECTION_FAIL for a registered server that is down; the request is retried. */
	@Test
	void connectionFailureIsRetriedThenReported() {
		// Calls the PlatformStandIn directly, so this message is not recorded; Gone is registered
		// on a free port where nothing listens.
		standIn.handle(MessageOperator.makeMessage("request", "tester", "REGISTRY", "Register", "", Map.of("type", "External",
				"server", "Gone", "attributes", List.of("host", "port"), "host", "localhost", "port", TestServers.freePort())));
		Map<String, Object> info = map(TestServers.runBehindCheck(a, "ToGone", Map.of()), "INFO");
		assertEquals("RESULT_CODE_CONNECTION_FAIL", info.get("RESULT_CODE"));
		// KEY_REPEAT_CNT 1: the adaptor calls its client twice, and each call tries twice.
		assertEquals(4, platformTraffic.stream().filter(m -> "Gone".equals(MessageOperator.getTo(m)[0])).count());
	}
}
