/*
 * Starts one server, S1, on a free port. Its configuration folder points the platform at a port
 * that was free when chosen, and defines two services. Gated runs a ValueExtractor and then a
 * work-on-fail command worker. Extract, reachable through its aliases, copies values A and B to X
 * and Y. The static fields are set once in startServer before any test runs. The tests send
 * messages over HTTP through TestServers.send, or call a service directly, and check the INFO and
 * MAPDATA parts of the reply contents.
 */
package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.message.MessageOperator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {
	static int port = TestServers.freePort();
	static T3SimpleServer server;
	static Path script;

	@BeforeAll
	static void startServer() throws Exception {
		// The script touches a file named after itself plus ".ran", so a run leaves a marker that
		// the licence test can look for.
		script = Files.writeString(Files.createTempFile("t3touch", ".sh"), "#!/bin/sh\ntouch \"$0.ran\"\n");
		// Marked executable so that the command worker can run the script path given as
		// engine-path.
		script.toFile().setExecutable(true);
		server = TestServers.start("S1", TestServers.configFolder(TestServers.NO_PLATFORM,
				"<services><service id=\"Gated\"><workers><worker id=\"ValueExtractor\" step=\"1\"/>"
						+ "<worker id=\"CommandRuntimeWorker\" step=\"2\" work-on-fail=\"true\"><engine-path>" + script + "</engine-path></worker>"
						+ "</workers></service><service id=\"Extract\" aliases=\"ex; ex2\"><workers>"
						+ "<worker id=\"ValueExtractor\" step=\"1\"><value id=\"A\" to=\"X\"/><value id=\"B\" to=\"Y\"/></worker>"
						+ "</workers><output><result-provider id=\"ResultTypeIMProvider\"><parameters>"
						+ "<parameter data-keys=\"X,Y\"/></parameters></result-provider></output></service></services>"),
				port);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> info(Map<String, Object> reply) {
		// The contents of a reply are a map; its INFO entry holds RESULT_SUCCESS, RESULT_CODE and
		// RESULT_MESSAGE.
		return (Map<String, Object>) ((Map<String, Object>) MessageOperator.getContents(reply)).get("INFO");
	}

	@Test
	void getLicenseValuesAnswersTheServersValues() {
		Map<String, Object> reply = TestServers.send(port, "GetLicenseValues", new HashMap<>());
		assertEquals(true, info(reply).get("RESULT_SUCCESS"));
		assertEquals(Map.of("ServerId", "S1", "Product", "Undefined", "Version", "Undefined"),
				((Map<?, ?>) MessageOperator.getContents(reply)).get("MAPDATA"));
	}

	@Test
	void unknownServiceIsMissing() {
		assertEquals("RESULT_CODE_MISSING_SERVICE", info(TestServers.send(port, "NoSuchService", new HashMap<>())).get("RESULT_CODE"));
	}

	@Test
	void licensedServiceIsRefusedWhenTheLicenceServerCannotBeReached() {
		// GetJob is not declared in this configuration, while Gated is; both must give the same
		// refusal.
		for (String service : new String[] {"GetJob", "Gated"}) {
			Map<String, Object> info = info(TestServers.send(port, service, new HashMap<>()));
			assertEquals(false, info.get("RESULT_SUCCESS"));
			assertEquals("RESULT_CODE_LICENSE_INVALID", info.get("RESULT_CODE"));
			assertTrue(((String) info.get("RESULT_MESSAGE")).startsWith("S1 License Validation : Failed"));
		}
		// If the marker is absent, step 2 of Gated did not run, even though it is set to work on
		// fail.
		assertFalse(Files.exists(Path.of(script + ".ran")), "a work-on-fail worker ran behind the refusal");
	}

	/** Files of a folder merge; attributes, repeated children and aliases reach the service. */
	@Test
	void configurationFolderBuildsServices() {
		// Calls the service through its second alias, without HTTP. Contents {in: {A: 1, B: 2}}
		// become X=1 and Y=2, which the result provider returns under MAPDATA because of data-keys
		// X,Y.
		Map<String, Object> result = TestServers.runBehindCheck(server, "ex2", Map.of("in", Map.of("A", 1, "B", 2)));
		assertEquals(Map.of("X", 1, "Y", 2), result.get("MAPDATA"));
	}
}
