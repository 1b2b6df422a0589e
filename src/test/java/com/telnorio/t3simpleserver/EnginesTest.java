/*
 * Starts one server whose configuration puts engine E1 in group G1 and engines E2, E3 and E4 in
 * group G2, and declares two workers built from the nested classes. Engine reads its settings in
 * configure, then createEngine runs its init-services and stores their output as an attribute.
 * SingleWorker reports one engine's id, greeting and INIT attribute, and MultiWorker reports the
 * sorted ids of the engines it reached. The first two tests run services through the licence check
 * and compare the reply maps. The last test calls the matchers directly on
 * EngineContainer.getInstance(), so it relies on the engines that the shared server registered at
 * startup.
 */
package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.engine.AbstractEngine;
import com.telnorio.t3simpleserver.engine.ArbitraryEngineWrapperMatcher;
import com.telnorio.t3simpleserver.engine.EngineContainer;
import com.telnorio.t3simpleserver.engine.EngineHolder;
import com.telnorio.t3simpleserver.engine.EngineMatcher;
import com.telnorio.t3simpleserver.engine.EngineResult;
import com.telnorio.t3simpleserver.engine.SimpleEngineWrapperMatcher;
import com.telnorio.t3simpleserver.engine.VersionEngineWrapperMatcher;
import com.telnorio.t3simpleserver.worker.AbstractMultipleEngineWorker;
import com.telnorio.t3simpleserver.worker.AbstractSingleEngineWorker;
import com.telnorio.t3simpleserver.worker.EngineWorkerResult;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Engines handed in by the deployer through factory-class, as a test supplies them. */
class EnginesTest {
	/**
	 * Started once in startServer and shared by every test; the matcher test reads the engine
	 * container that this startup filled.
	 */
	static T3SimpleServer server;

	/** An engine that takes a greeting from a referenced element and runs its init-services when created. */
	public static class Engine extends AbstractEngine {
		/**
		 * Becomes the engine object returned by getEngine, which SingleWorker reports as GREETING.
		 */
		private String greeting;
		/**
		 * Makes createEngine throw; E4 sets it.
		 */
		private boolean fail;
		/**
		 * Set only at the end of a createEngine that did not throw, and cleared by destroyEngine.
		 */
		private boolean alive;

		@Override
		public void configure(Configuration configuration, SingleInformationContainer informationContainer) {
			// E1 references the top-level greetings element, and the first test expects this to
			// give "hello" for E1.
			greeting = configuration.getChild("greetings").getAttribute("text", null);
			// Only whether the attribute is present matters, so fail="no" would also make the
			// engine fail.
			fail = configuration.getAttribute("fail") != null;
		}

		@Override
		public void createEngine() {
			// The throw comes before alive is set, so the engine never reports itself alive.
			if (fail) {
				throw new IllegalStateException("cannot start");
			}
			// The copy is mutable because the init services write into it, and Map.of alone is
			// immutable. For E1, EngineInit's ValueExtractor copies seed into INIT, so INIT
			// becomes "E1".
			Map<String, Object> workParams = new HashMap<>(Map.of("seed", getId()));
			runEngineInitServices(workParams);
			// Kept as an engine attribute so that a worker can read it later through
			// EngineHolder.getAttributes().
			setAttribute("INIT", workParams.get("INIT"));
			alive = true;
		}

		@Override
		public void destroyEngine() {
			alive = false;
		}

		@Override
		public boolean isAlive() {
			return alive;
		}

		@Override
		public Object getEngine() {
			return greeting;
		}
	}

	/**
	 * Acts as its own factory: the configuration names this class as factory-class and
	 * createWorker returns a new instance.
	 */
	public static class SingleWorker extends AbstractSingleEngineWorker implements WorkerFactoryInterface {
		@Override
		public WorkerInterface createWorker() {
			return new SingleWorker();
		}

		@Override
		public EngineResult doRequest(EngineHolder engine, Map<String, Object> workParams) {
			// String.valueOf turns a missing INIT into the text "null", because Map.of rejects
			// null values; the im output keeps these three keys as MAPDATA.
			return new EngineWorkerResult(true, "", "RESULT_CODE_SUCCESS", Map.of("ENGINE", engine.getId(),
					"GREETING", engine.getEngine(), "INIT", String.valueOf(engine.getAttributes().getAttribute("INIT"))));
		}

		@Override
		public boolean isWriteModeRequest() {
			return false;
		}
	}

	/**
	 * Runs doRequest against each matched engine and then merges the per-engine results in
	 * doMultiResult.
	 */
	public static class MultiWorker extends AbstractMultipleEngineWorker implements WorkerFactoryInterface {
		@Override
		public WorkerInterface createWorker() {
			return new MultiWorker();
		}

		@Override
		public EngineResult doRequest(EngineHolder engine, Map<String, Object> workParams) {
			return new EngineWorkerResult(true, "", "RESULT_CODE_SUCCESS", Map.of());
		}

		@Override
		public boolean isWriteModeRequest() {
			return true;
		}

		@Override
		protected EngineWorkerResult doMultiResult(Map<EngineHolder, EngineResult> engineResults, Map<String, ?> configParams,
				Map<String, Object> workParams) {
			// Sorting keeps the list independent of map iteration order; for group G2 the test
			// expects exactly ["E2", "E3"], so the failed E4 is not among the keys.
			workParams.put("ENGINES", engineResults.keySet().stream().map(EngineHolder::getId).sorted().toList());
			// Returns the request's own workParams as the data, and the AllEngines output picks
			// only ENGINES from it.
			return new EngineWorkerResult(true, "", "RESULT_CODE_SUCCESS", workParams);
		}
	}

	/**
	 * keys is a comma-separated list of data keys for ResultTypeIMProvider to keep.
	 */
	static String im(String keys) {
		return "<output><result-provider id=\"ResultTypeIMProvider\"><parameters><parameter data-keys=\"" + keys
				+ "\"/></parameters></result-provider></output>";
	}

	@BeforeAll
	static void startServer() {
		// The trailing space lets each use append its own id and attributes.
		String engine = "<engine factory-class=\"" + Engine.class.getName() + "\" ";
		server = TestServers.start("E1", TestServers.configFolder(TestServers.NO_PLATFORM,
				"<container matcher-class=\"com.telnorio.t3simpleserver.engine.SimpleEngineWrapperMatcher\"><engine-groups>"
						+ "<engine-group id=\"G1\">" + engine + "id=\"E1\" init-services=\"EngineInit\"><references><reference refer=\"greetings\"/></references></engine></engine-group>"
						+ "<engine-group id=\"G2\">" + engine + "id=\"E2\"/>" + engine + "id=\"E3\"/>" + engine + "id=\"E4\" fail=\"yes\"/></engine-group>"
						+ "</engine-groups></container><greetings text=\"hello\"/>"
						+ "<workers><worker id=\"One\" factory-class=\"" + SingleWorker.class.getName() + "\"/>"
						+ "<worker id=\"All\" factory-class=\"" + MultiWorker.class.getName() + "\"/></workers>"
						+ "<services><service id=\"EngineInit\"><worker id=\"ValueExtractor\"><value id=\"seed\" to=\"INIT\"/></worker></service>"
						+ "<service id=\"OneEngine\"><worker id=\"One\"/>" + im("ENGINE,GREETING,INIT") + "</service>"
						+ "<service id=\"AllEngines\"><worker id=\"All\"/>" + im("ENGINES") + "</service></services>"),
				TestServers.freePort());
	}

	static Map<String, Object> run(String service, String key, String value) {
		// A mutable map, because services may write into the request contents.
		return TestServers.runBehindCheck(server, service, new HashMap<>(Map.of(key, value)));
	}

	static Set<String> ids(Set<AbstractEngine> engines) {
		// A set, so the comparisons ignore the order in which a matcher returns engines.
		return engines.stream().map(AbstractEngine::getId).collect(Collectors.toSet());
	}

	@Test
	void engineWorkersReachTheConfiguredEngines() {
		// OneEngine with ENGINE_ID E1 reaches SingleWorker, which reports greeting "hello" and an
		// INIT equal to the seed "E1".
		assertEquals(Map.of("ENGINE", "E1", "GREETING", "hello", "INIT", "E1"), run("OneEngine", "ENGINE_ID", "E1").get("MAPDATA"));
		assertEquals(Map.of("ENGINES", List.of("E2", "E3")), run("AllEngines", "ENGINE_GROUP_ID", "G2").get("MAPDATA"));
	}

	@Test
	void anEngineThatCannotStartLeavesTheDummyEngine() {
		// E4 threw in createEngine, so no engine wrapper matches and the reply fails with this
		// message.
		Map<?, ?> info = (Map<?, ?>) run("OneEngine", "ENGINE_ID", "E4").get("INFO");
		assertEquals(List.of(false, "cannot find matched engine wrapper"), List.of(info.get("RESULT_SUCCESS"), info.get("RESULT_MESSAGE")));
	}

	@Test
	void matchersChooseByIdGroupVersionOrAny() {
		EngineContainer container = EngineContainer.getInstance();
		EngineMatcher simple = new SimpleEngineWrapperMatcher();
		// When the id exists it wins over the group, so only E3 is chosen.
		assertEquals(Set.of("E3"), ids(simple.match(container, Map.of("ENGINE_ID", "E3", "ENGINE_GROUP_ID", "G2"))));
		// An unknown id falls back to the whole group, and that group still includes E4 although
		// E4 failed to start.
		assertEquals(Set.of("E2", "E3", "E4"), ids(simple.match(container, Map.of("ENGINE_ID", "none", "ENGINE_GROUP_ID", "G2"))));
		// An unknown group still yields exactly one engine.
		assertEquals(1, simple.match(container, Map.of("ENGINE_GROUP_ID", "none")).size());
		EngineMatcher version = new VersionEngineWrapperMatcher();
		// The same VERSION_ID must give the same engines on repeated calls, and a different one a
		// different set.
		Set<String> first = ids(version.match(container, Map.of("VERSION_ID", "v1")));
		assertEquals(first, ids(version.match(container, Map.of("VERSION_ID", "v1"))));
		assertNotEquals(first, ids(version.match(container, Map.of("VERSION_ID", "v2"))));
		// Given no parameters, the arbitrary matcher returns exactly one engine.
		assertEquals(1, new ArbitraryEngineWrapperMatcher().match(container, Map.of()).size());
	}
}
