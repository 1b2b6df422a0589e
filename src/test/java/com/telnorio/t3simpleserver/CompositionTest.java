/*
 * Starts one T3SimpleServer from an XML configuration assembled by the string helpers below, then
 * drives its services to check what each worker and result provider produces. The port, the config
 * folder and the server are static and shared by every test. A test that changes configuration,
 * such as the reload test writing 2.xml, or that changes the licence status therefore affects what
 * the others see. Requests are flat key/value maps built by run, and replies are read through
 * their INFO, MAPDATA, COLUMNS_1 and TABLEDATA keys. Two tests build servers of their own: one
 * with a silent platform port to force a timeout, and one that is only configured so its service
 * ordering can be inspected.
 */
package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3series.util.JobScheduleManager;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.service.Service;
import com.telnorio.t3simpleserver.util.Environments;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/** Composition workers, result providers, licence init and configuration reload, as the server joins them. */
class CompositionTest {
	/**
	 * Serves as the only worker of services whose behaviour comes from their result provider
	 * alone.
	 */
	static final String NOOP = "<worker id=\"ValueExtractor\"/>";
	/** Parameters without a step are tried in the order given; the first matches nothing here. */
	static final String ITC1 = provider("ResultTypeITC1Provider", "column-data=\"N\" table-data=\"T\"/><parameter column-data=\"C\" table-data=\"T\"", "");
	/**
	 * Reads the worker output from M_COLUMN and M_TABLEDATA, which is the master data-key M plus
	 * the column and table suffixes.
	 */
	static final String MASTER = provider("ResultTypeITC1Provider", "column-data=\"M_COLUMN\" table-data=\"M_TABLEDATA\"", "");
	/**
	 * Pivot settings shared by X12 and X121: rows are grouped by REGION, each distinct DAY and N
	 * pair becomes a column, and QTY fills the cells.
	 */
	static final String ITC1TO2 = "<itc1to2><data-keys>REGION</data-keys><group-columns>REGION</group-columns><group-rows>DAY,N</group-rows>"
			+ "<group-type>horizontal</group-type><group-values>QTY</group-values></itc1to2>";
	/**
	 * A single port for the whole class; the shared server stays bound to it for all tests.
	 */
	static int port = TestServers.freePort();
	static Path folder;
	static T3SimpleServer server;

	/**
	 * An empty providers string yields a service with an empty output element.
	 */
	static String service(String id, String workers, String providers) {
		return "<service id=\"" + id + "\"><workers>" + workers + "</workers><output>" + providers + "</output></service>";
	}

	/**
	 * parameters is spliced inside one parameter tag, so a caller can close it and open further
	 * parameter elements, as ITC1 does. more is placed after the parameters element, inside the
	 * provider.
	 */
	static String provider(String id, String parameters, String more) {
		return "<result-provider id=\"" + id + "\"><parameters><parameter " + parameters + "/></parameters>" + more + "</result-provider>";
	}

	/**
	 * The worker copies the request value id to the key to, as Inner turns A=1 into X=1;
	 * attributes carries step and flag attributes.
	 */
	static String extract(String id, String to, String attributes) {
		return "<worker id=\"ValueExtractor\" " + attributes + "><value id=\"" + id + "\" to=\"" + to + "\"/></worker>";
	}

	/**
	 * The master table sits under data-key M, keyed by ID, and the secondary under S, keyed by
	 * SID; more adds elements inside secondary.
	 */
	static String tc1(String worker, String more) {
		return "<worker id=\"" + worker + "\"><master><data-key>M</data-key><key-columns>ID</key-columns></master>"
				+ "<secondary><data-key>S</data-key><key-columns>SID</key-columns>" + more + "</secondary></worker>";
	}

	@BeforeAll
	static void startServer() {
		// All services live in one file. Outer runs Inner internally. Lost, NoServer and
		// NoServiceId each carry a missing service, server id or service id. The trailing reread
		// call adds the Reread schedule job to the same configuration.
		folder = TestServers.configFolder(TestServers.NO_PLATFORM, "<services>"
				+ service("Inner", extract("A", "X", ""), provider("ResultTypeIMProvider", "data-keys=\"X\"", ""))
				+ service("Outer", "<worker id=\"InternalServiceRunner\"><service-id to=\"R\">Inner</service-id></worker>",
						provider("ResultTypeIMProvider", "data-keys=\"R\"", ""))
				+ service("Lost", "<worker id=\"InternalServiceRunner\"><service-id>Nowhere</service-id></worker>", "")
				+ service("NoServer", "<worker id=\"ExternalSingleServiceRunner\"><server-id/><service-id>Inner</service-id></worker>", "")
				+ service("NoServiceId", "<worker id=\"ExternalSingleServiceRunner\"><server-id>C1</server-id><service-id/></worker>", "")
				+ service("Merge", tc1("TC1MergenceWorker", "<append-columns>NAME</append-columns><append-columns-to>M_NAME</append-columns-to>"), MASTER)
				+ service("Merge2", tc1("TC1MergenceWorker", "").replace("ID</key-columns></master>", "ID,QTY</key-columns></master>")
						.replace("SID<", "SID, SQTY<"), MASTER)
				+ service("Minus", tc1("TC1MinusWorker", ""), MASTER)
				+ service("Intersect", tc1("TC1IntersectWorker", ""), MASTER)
				+ service("Union", "<worker id=\"TC1UnionWorker\"><union-data>A, B</union-data></worker>",
						provider("ResultTypeITC1Provider", "column-data=\"COLUMN_NAME\" table-data=\"DATA\"", ""))
				+ service("IM", NOOP, provider("ResultTypeIMProvider", "map-key=\"NONE\"/><parameter map-key=\"MAP\"", ""))
				+ service("ITC1", NOOP, ITC1)
				+ service("ITC1S", NOOP, provider("ResultTypeITC1SProvider", "name=\"first\" column-data=\"R||COLUMNS_1\" table-data=\"R||TABLEDATA\"", ""))
				+ service("IMTC1", NOOP, provider("ResultTypeIMTC1Provider", "column-data=\"C\" table-data=\"T\" data-keys=\"K\"", ""))
				+ service("X11", NOOP, provider("ResultTypeITC1toITC1CrosstabDataProvider", "column-data=\"C\" table-data=\"T\"",
						"<itc1to1 type=\"ISO8601\"><group-key>DAY</group-key><group-value>QTY</group-value><date-format>YYYY-'W'ww</date-format></itc1to1>"))
				+ service("X12", NOOP, provider("ResultTypeITC1toITC2CrosstabDataProvider", "column-data=\"C\" table-data=\"T\"", ITC1TO2))
				+ service("X121", NOOP, provider("ResultTypeITC1toITC2toITC1CrosstabDataProvider", "column-data=\"C\" table-data=\"T\"",
						ITC1TO2.replace("<group-columns>REGION<", "<group-columns>REGION:Region<")
						+ "<itc2to1 type=\"BASE.SUNDAY\" delimiter=\"|\"><date-format>YYYY-'W'ww</date-format><number-format>0.0</number-format>"
						+ "<prefix-rowname>true</prefix-rowname></itc2to1>"))
				// after a failure only work-on-fail workers run; a success with stop-on-success ends the chain
				+ service("Chain", "<worker id=\"TC1UnionWorker\" step=\"1\"><union-data>A</union-data></worker>" + extract("A", "Y", "step=\"2\"")
						+ extract("B", "Z", "step=\"3\" work-on-fail=\"true\" stop-on-success=\"true\"") + extract("C", "W", "step=\"4\" work-on-fail=\"true\""),
						provider("ResultTypeIMProvider", "data-keys=\"Y\" step=\"1\"/><parameter data-keys=\"W\" step=\"2\"/><parameter data-keys=\"Z\" step=\"3\"", ""))
				// the first applicable provider in step order answers
				+ service("Steps", NOOP, "<result-provider id=\"ResultTypeIMProvider\" step=\"2\"><parameters><parameter data-keys=\"C\"/></parameters></result-provider>"
						+ ITC1.replace("ITC1Provider\"", "ITC1Provider\" step=\"1\""))
				+ "</services>", reread("0 0 0 1 1 ? 2098", ""));
		// C1 is also the server id that NoServiceId names, so in that service only the empty
		// service id is at fault.
		server = TestServers.start("C1", folder, port);
	}

	/**
	 * Returns a growable ArrayList rather than the fixed-size view that Arrays.asList gives.
	 */
	static List<Object> row(Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	@SafeVarargs
	static List<List<Object>> rows(List<Object>... rows) {
		return new ArrayList<>(Arrays.asList(rows));
	}

	/**
	 * Pairs alternate key then value. An odd count throws ArrayIndexOutOfBoundsException, a
	 * non-String key throws ClassCastException, and a repeated key keeps its last value.
	 */
	static Map<String, Object> run(String service, Object... keyValues) {
		Map<String, Object> contents = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			contents.put((String) keyValues[i], keyValues[i + 1]);
		}
		return TestServers.runBehindCheck(server, service, contents);
	}

	/**
	 * Wraps a table in the COLUMNS_1/TABLEDATA shape of ITC1 results, so a whole table can be
	 * passed as one value or compared at once.
	 */
	static Map<String, Object> itc1(List<Object> columns, List<List<Object>> rows) {
		return Map.of("COLUMNS_1", columns, "TABLEDATA", rows);
	}

	@Test
	void timeoutThatRunsOutAnswersTimeout() throws Exception {
		// A bound socket that listens but never answers takes the platform's port, so the
		// forwarded request waits out its timeout.
		try (ServerSocket silentPlatform = new ServerSocket(0)) {
			int timeoutPort = TestServers.freePort();
			// The NO_PLATFORM configuration is reused with its port replaced by the silent
			// socket's port.
			TestServers.start("T1", TestServers.configFolder(TestServers.NO_PLATFORM.replaceAll("<port>\\d+", "<port>" + silentPlatform.getLocalPort())), timeoutPort);
			// The argument 1 is the timeout that the reply's message reports as 1sec.
			Map<String, Object> reply = TestServers.send(timeoutPort, MessageOperator.makeMessage("request", "tester", "target", "GetJob", "", 1, Map.of()));
			assertEquals("RESULT_CODE_TIMEOUT", ServerTest.info(reply).get("RESULT_CODE"));
			assertEquals("time out : 1sec", ServerTest.info(reply).get("RESULT_MESSAGE"));
		}
	}

	@Test
	void initializeLicenseClearsAFailedCheckAndRerunsInitServices() {
		// This is the same status object that LicenseWorker locks, read straight from the server's
		// information container.
		ServerLicenseStatus status = (ServerLicenseStatus) server.getInformationContainer().getInformation("SERVER_LICENSE_STATUS");
		// ReadConfiguration is a licensed service here: it is refused with the licence code, and
		// the refusal leaves the shared status invalid.
		assertEquals("RESULT_CODE_LICENSE_INVALID", ServerTest.info(TestServers.send(port, "ReadConfiguration", Map.of())).get("RESULT_CODE"));
		assertTrue(status.isInvalid());
		// The current manager is kept so the test can show that InitializeLicense reruns the init
		// services, which replace it.
		Object dataSources = ConfigParameterUtil.getDataSourceManager(server.configParameter);
		Map<String, Object> info = ServerTest.info(TestServers.send(port, "InitializeLicense", Map.of()));
		assertEquals(List.of(true, "SUCCESS"), List.of(info.get("RESULT_SUCCESS"), info.get("RESULT_MESSAGE")));
		// A cleared status means the next licensed request checks the licence again.
		assertFalse(status.isLicenseChecked());
		assertNotSame(dataSources, ConfigParameterUtil.getDataSourceManager(server.configParameter));
	}

	/**
	 * Builds the Reread job, which requests IM on the given cron pattern, plus a services element.
	 * The same helper writes the first configuration and the 2.xml added by the reload test.
	 */
	static String reread(String pattern, String services) {
		return "<schedule-jobs><schedule-job id=\"Reread\" pattern=\"" + pattern + "\"><request service-id=\"IM\"/></schedule-job></schedule-jobs>"
				+ "<services>" + services + "</services>";
	}

	@Test
	void readConfigurationRebuildsServicesAndScheduleJobs() throws Exception {
		// 2.xml stays in the shared folder, so every later reload also sees the Added service and
		// the new pattern.
		Files.writeString(folder.resolve("2.xml"), "<properties>" + reread("0 0 0 1 1 ? 2099", service("Added", NOOP,
				provider("ResultTypeIMProvider", "map-key=\"MAP\"", ""))) + "</properties>");
		// Before the reload the Added service is unknown, and run returns null.
		assertNull(run("Added", "MAP", Map.of("a", 1)));
		assertEquals(true, info(run("ReadConfiguration")).get("RESULT_SUCCESS"));
		assertEquals(Map.of("a", 1), run("Added", "MAP", Map.of("a", 1)).get("MAPDATA"));
		Scheduler scheduler = ((JobScheduleManager) server.getInformationContainer().getInformation("JOB_SCHEDULE_MANAGER")).getScheduler();
		// The trigger keeps the id Reread in the DEFAULT group; its expression is now the one from
		// 2.xml, not the one given at start.
		assertEquals("0 0 0 1 1 ? 2099", ((CronTrigger) scheduler.getTrigger(new TriggerKey("Reread", "DEFAULT"))).getCronExpression());
	}

	@Test
	void internalServiceRunnerPutsTheServiceResultUnderTo() {
		// Outer's runner stores Inner's whole reply, INFO included, under R, and Outer's provider
		// then returns R inside MAPDATA.
		Map<?, ?> inner = (Map<?, ?>) ((Map<?, ?>) run("Outer", "A", 1).get("MAPDATA")).get("R");
		assertEquals(Map.of("X", 1), inner.get("MAPDATA"));
		assertEquals("RESULT_TYPE_IM", ((Map<?, ?>) inner.get("INFO")).get("RESULT_TYPE"));
	}

	/** A runner with a missing service or id answers a failure with its message. */
	@Test
	void runnersReportWhatTheyMiss() {
		// Each case pairs a service with the failure message its runner gives.
		for (String[] expected : new String[][] {{"Lost", "service is not defined: Nowhere"}, {"NoServer", "server Id is not normal"},
				{"NoServiceId", "service Id is not normal"}}) {
			Map<?, ?> info = info(run(expected[0]));
			assertEquals(List.of(false, expected[1]), List.of(info.get("RESULT_SUCCESS"), info.get("RESULT_MESSAGE")));
		}
	}

	/**
	 * The master M holds IDs 1 to 3. The secondary arrives as flat S_COLUMN and S_TABLEDATA keys,
	 * in reverse order and without ID 3.
	 */
	static Object[] masterAndSecondary() {
		return new Object[] {"M", itc1(List.of("ID", "QTY"), rows(row(1, 10), row(2, 20), row(3, 30))),
				"S_COLUMN", List.of("SID", "NAME"), "S_TABLEDATA", rows(row(2, "b"), row(1, "a"))};
	}

	@Test
	void mergenceAppendsSecondaryColumnsByKey() {
		Map<String, Object> result = run("Merge", masterAndSecondary());
		assertEquals(List.of("ID", "QTY", "M_NAME"), result.get("COLUMNS_1"));
		// Rows keep the master's order; ID 3 has no secondary row, so its appended M_NAME is null.
		assertEquals(rows(row(1, 10, "a"), row(2, 20, "b"), row(3, 30, null)), result.get("TABLEDATA"));
		// without append-columns every non-key column is appended; key names may have spaces after the commas
		result = run("Merge2", "M", itc1(List.of("ID", "QTY"), rows(row(1, 10), row(2, 20))), "S_COLUMN", List.of("SID", "SQTY", "NAME"),
				"S_TABLEDATA", rows(row(2, 20, "b"), row(1, 99, "a")));
		// Keys pair ID with SID and QTY with SQTY, so only (2, 20) finds its match and gets b. (1,
		// 10) meets (1, 99), so its NAME is null.
		assertEquals(itc1(List.of("ID", "QTY", "NAME"), rows(row(1, 10, null), row(2, 20, "b"))), Map.of("COLUMNS_1", result.get("COLUMNS_1"), "TABLEDATA", result.get("TABLEDATA")));
		// a key the secondary lacks leaves the master as it is
		assertEquals(rows(row(1, 10)), run("Merge2", "M", itc1(List.of("ID", "QTY"), rows(row(1, 10))), "S_COLUMN", List.of("SID", "Q", "NAME"),
				"S_TABLEDATA", rows(row(1, 10, "a"))).get("TABLEDATA"));
	}

	@Test
	void minusAndIntersectKeepRowsWithoutAndWithAMatch() {
		// With IDs 1 and 2 in the secondary, Minus keeps the master row for ID 3 and Intersect
		// keeps rows 1 and 2 in master order.
		assertEquals(rows(row(3, 30)), run("Minus", masterAndSecondary()).get("TABLEDATA"));
		assertEquals(rows(row(1, 10), row(2, 20)), run("Intersect", masterAndSecondary()).get("TABLEDATA"));
	}

	@Test
	void unionAppendsRowsOfTablesWithTheSameColumns() {
		// Only A and B are named in union-data and share the column X; C is not listed, and its
		// row 3 does not appear.
		Map<String, Object> result = run("Union", "A_COLUMN", List.of("X"), "A_TABLEDATA", rows(row(1)), "B_COLUMN", List.of("X"),
				"B_TABLEDATA", rows(row(2)), "C_COLUMN", List.of("Y"), "C_TABLEDATA", rows(row(3)));
		assertEquals(itc1(List.of("X"), rows(row(1), row(2))), Map.of("COLUMNS_1", result.get("COLUMNS_1"), "TABLEDATA", result.get("TABLEDATA")));
	}

	static Map<?, ?> info(Map<String, Object> result) {
		return (Map<?, ?>) result.get("INFO");
	}

	static Object type(Map<String, Object> result) {
		return info(result).get("RESULT_TYPE");
	}

	@Test
	void resultProvidersBuildTheirContentTypes() {
		// NONE, the first map-key, is absent from the request, so the MAP parameter supplies
		// MAPDATA.
		Map<String, Object> result = run("IM", "MAP", Map.of("a", 1));
		assertEquals(List.of("RESULT_TYPE_IM", Map.of("a", 1)), List.of(type(result), result.get("MAPDATA")));
		result = run("ITC1", "C", List.of("a"), "T", rows(row(1)));
		assertEquals(List.of("RESULT_TYPE_ITC_1", List.of("a"), rows(row(1))), List.of(type(result), result.get("COLUMNS_1"), result.get("TABLEDATA")));
		// The ITC1S provider reads R||COLUMNS_1 and R||TABLEDATA, the entries inside the map at R,
		// files that table under its name first, and lists first in ITC1S_NAMES.
		result = run("ITC1S", "R", itc1(List.of("a"), rows(row(1))));
		assertEquals(List.of("RESULT_TYPE_ITC_1S", List.of("first"), itc1(List.of("a"), rows(row(1)))),
				List.of(type(result), result.get("ITC1S_NAMES"), result.get("first")));
		// IMTC1 puts the K entry in MAPDATA alongside the table read from C and T.
		result = run("IMTC1", "C", List.of("a"), "T", rows(row(1)), "K", 5);
		assertEquals(List.of("RESULT_TYPE_IMTC_1", Map.of("K", 5), List.of("a")), List.of(type(result), result.get("MAPDATA"), result.get("COLUMNS_1")));
	}

	@SuppressWarnings("deprecation")
	@Test
	void crosstabProvidersPivotAndFormatHeaders() {
		// The deprecated constructor offsets the year by 1900 and counts months from 0. The
		// headers asserted below show that the two days fall on either side of a week boundary.
		Date friday = new Date(121, 0, 1), monday = new Date(121, 0, 4);
		// The row lists are rebuilt before each run rather than shared between runs.
		Object[] table = {"C", List.of("REGION", "DAY", "N", "QTY"), "T", null};
		table[3] = rows(row("EAST", friday, 1, 5), row("EAST", monday, 2, 6), row("WEST", friday, 1, 7));
		Map<String, Object> result = run("X11", table);
		// X11 keeps REGION and N as row keys and makes one column per ISO week of DAY, filled from
		// QTY; a week with no row for that key stays null.
		assertEquals(List.of("REGION", "N", "2020-W53", "2021-W01"), result.get("COLUMNS_1"));
		assertEquals(rows(row("EAST", 1, 5, null), row("EAST", 2, null, 6), row("WEST", 1, 7, null)), result.get("TABLEDATA"));

		table[3] = rows(row("EAST", friday, 1, 5), row("EAST", monday, 2, 6), row("WEST", friday, 1, 7));
		result = run("X12", table);
		// X12 answers ITC2: the first COLUMNS_2 level holds the row-group column, and each further
		// level holds one DAY and N pair.
		assertEquals(List.of("RESULT_TYPE_ITC_2", List.of(List.of("REGION"), List.of(friday, 1), List.of(monday, 2))),
				List.of(type(result), result.get("COLUMNS_2")));
		assertEquals(rows(row("EAST", 5, 6), row("WEST", 7, null)), result.get("TABLEDATA"));
		assertFalse(result.containsKey("COLUMNS_1"));

		table[3] = rows(row("EAST", friday, 1, 5), row("EAST", monday, 2, 6), row("WEST", friday, 1, 7));
		// X121 flattens the ITC2 result back to ITC1. Its headers join the DAY and N parts with
		// the | delimiter, show dates as weeks counted from Sunday, and format numbers as 0.0.
		result = run("X121", table);
		// the aliased group column keeps its header bare
		assertEquals(List.of("RESULT_TYPE_ITC_1", List.of("Region", "DAY_2021-W01|N_1.0", "DAY_2021-W02|N_2.0")),
				List.of(type(result), result.get("COLUMNS_1")));
		assertEquals(rows(row("EAST", 5, 6), row("WEST", 7, null)), result.get("TABLEDATA"));
	}

	@Test
	void environmentsMainPrintsNoCloudHere() {
		// System.out is swapped for a buffer and restored in finally, so a throwing main cannot
		// leave output redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Environments.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Trimming drops the line break that the printed value ends with.
		assertEquals("false", printed.toString().trim());
	}

	@Test
	void aliasesAndInitStepsFollowRegistrationOrder() {
		// A separate configuration, not the shared server's. P2 and P1 both claim the alias two,
		// P2 also lists P1 as an alias, and Q has the compound init-step -1:3.
		Path rules = TestServers.configFolder("<services>" + service("P2", NOOP, "").replace("id=\"P2\"", "id=\"P2\" init-step=\"2\" aliases=\"P1; two\"")
				+ service("P1", NOOP, "").replace("id=\"P1\"", "id=\"P1\" init-step=\"1\" aliases=\"two\"")
				+ service("P3", NOOP, "").replace("id=\"P3\"", "id=\"P3\" init-step=\"1\"")
				+ service("Q", NOOP, "").replace("id=\"Q\"", "id=\"Q\" init-step=\"-1:3\"") + "</services>");
		// Only configured, never initialized or started, so port 0 is never bound.
		T3SimpleServer rulesServer = new T3SimpleServer(rules + "/", "R1", 0);
		rulesServer.configure();
		// P1 and P2 come in init-step order, followed by InitDatasource. P3, also at step 1, does
		// not appear in this list.
		assertEquals(List.of("P1", "P2", "InitDatasource"), rulesServer.getServiceManager().getInitServices(rulesServer.configParameter, rulesServer.configParameter).stream().map(Service::getID).toList());
		// Of the four services, only Q is listed by getInitServices2.
		assertEquals(List.of("Q"), rulesServer.getServiceManager().getInitServices2(rulesServer.configParameter, rulesServer.configParameter).stream().map(Service::getID).toList());
		// The id P1 resolves to P1 itself, not to P2, whose aliases name P1. The alias two,
		// claimed by both, resolves to P2, which was registered first.
		assertEquals("P1", rulesServer.getServiceManager().getService("P1", Map.of(), Map.of(), null).getID());
		assertEquals("P2", rulesServer.getServiceManager().getService("two", Map.of(), Map.of(), null).getID());
	}

	@Test
	void workOnFailAndStopOnSuccessSteerTheChain() {
		// Step 1 finds no A_COLUMN or A_TABLEDATA and fails, so step 2 never sets Y. Step 3 copies
		// B into Z and stops the chain, so step 4 never sets W. The Y and W providers find
		// nothing, and the Z provider answers {Z=2}.
		assertEquals(Map.of("Z", 2), run("Chain", "A", 1, "B", 2, "C", 3).get("MAPDATA"));
	}

	@Test
	void firstApplicableProviderInStepOrderAnswers() {
		// With both C and T present, the step 1 ITC1 provider answers. With only C it does not
		// apply, and the step 2 IM provider returns C.
		assertEquals("RESULT_TYPE_ITC_1", type(run("Steps", "C", List.of("a"), "T", rows(row(1)))));
		assertEquals("RESULT_TYPE_IM", type(run("Steps", "C", List.of("a"))));
	}
}
