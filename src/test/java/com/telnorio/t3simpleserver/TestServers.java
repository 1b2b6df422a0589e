package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3simpleserver.worker.InternalServiceRunWorker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reactor.netty.DisposableServer;

/**
 * Test helper: configuration folders, servers joined as T3SimpleServerMain joins them, and messages
 * sent with the project's own client.
 */
class TestServers {
	/** A client section whose platform is a closed port on this machine. */
	static final String NO_PLATFORM = "<client><connections platform=\"PLATFORM\"><connection id=\"PLATFORM\">"
			+ "<host>localhost</host><port>" + freePort() + "</port></connection></connections></client>";

	/** Writes each text as the root's children of its own XML file, in order, and a non-XML file. */
	static Path configFolder(String... xmlBodies) {
		try {
			Path folder = Files.createTempDirectory("t3configs");
			for (int i = 0; i < xmlBodies.length; i++) {
				Files.writeString(folder.resolve(i + ".xml"), "<properties>" + xmlBodies[i] + "</properties>");
			}
			Files.writeString(folder.resolve("server.attr"), "not XML");
			return folder;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Configures, initializes and binds a server; start() is left to the test. */
	static T3SimpleServer start(String id, Path folder, int port) {
		T3SimpleServer server = new T3SimpleServer(folder.toString() + "/", id, port);
		server.configure();
		server.initialize();
		DisposableServer http = T3SimpleServerMain.serve(server::doService, port);
		Runtime.getRuntime().addShutdownHook(new Thread(http::disposeNow));
		return server;
	}

	/** Posts a request to the server on this machine's port and gives the reply. */
	static Map<String, Object> send(int port, String service, Object contents) {
		return send(port, MessageOperator.makeMessage("request", "tester", "target", service, "", contents));
	}

	static Map<String, Object> send(int port, Map<String, Object> message) {
		Map<String, Object> entry = new HashMap<>();
		entry.put("type", "External");
		entry.put("server", "target");
		entry.put("attributes", List.of("host", "port"));
		entry.put("host", "localhost");
		entry.put("port", port);
		return new T3ClientSync(new Registry(Map.of("target", entry))).doService(message);
	}

	/** Runs a service as InternalServiceRunner runs it: a pure service, behind the licence check. */
	static Map<String, Object> runBehindCheck(T3SimpleServer server, String service, Map<String, Object> contents) {
		return new InternalServiceRunWorker().runInteranlService(service, null, server.configParameter, contents);
	}
}
