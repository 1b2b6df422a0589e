/*
 * Boots a T3SimpleServer from the command line and exposes its message handler over HTTP with
 * Reactor Netty. main configures and initializes the server before binding the port, registers a
 * shutdown hook that stops the server and then disposes the HTTP server, starts the server, and
 * then blocks until the HTTP server is disposed.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3simpleserver.common.ServiceUri;

import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Starts a server: arguments are the server id and the HTTP port.
 */
public class T3SimpleServerMain {
	/**
	 * Type token that makes the request body decode as a JSON object map.
	 */
	private static final ParameterizedTypeReference<Map<String, Object>> MESSAGE = new ParameterizedTypeReference<>() {};

	public static void main(String[] args) {
		// A missing or non-numeric port argument throws here, before anything is built.
		int port = Integer.parseInt(args[1]);
		T3SimpleServer server = new T3SimpleServer(null, args[0], port);
		server.configure();
		server.initialize();
		DisposableServer http = serve(server::doService, port);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop();
			http.disposeNow();
		}));
		server.start();
		http.onDispose().block();
	}

	/**
	 * Answers each JSON message posted to ServiceUri.T3SERIES_SERVICE with the handler's reply.
	 */
	public static DisposableServer serve(ServerHandlerInterface handler, int port) {
		// Only POST requests to the service path are routed. handle runs on the bounded elastic
		// scheduler, so a blocking call does not occupy a Netty event-loop thread.
		return HttpServer.create().port(port).handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(
				RouterFunctions.route(RequestPredicates.POST(ServiceUri.T3SERIES_SERVICE), request -> request.bodyToMono(MESSAGE)
						.publishOn(Schedulers.boundedElastic()).map(handler::handle)
						.flatMap(reply -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(reply))))))
				.bindNow();
	}
}
