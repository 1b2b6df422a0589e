/* Stand-in for the platform (REGISTRY, LicenseServer and the service bus), a server that cannot be had:
 * a small program of its own, written from this project's callers. Its licence server always refuses. */
package com.telnorio.t3platform.standin;

import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RegistryEntry;
import com.telnorio.t3platform.registry.RegistryEntryOperator;
import com.telnorio.t3platform.registry.RemoteEntry;
import com.telnorio.t3simpleserver.T3ClientSync;
import com.telnorio.t3simpleserver.T3SimpleServerMain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started with the HTTP port as its argument. Messages to REGISTRY or LicenseServer are the
 * platform's own services; any other message is forwarded to the registered server named in KEY_TO.
 */
public class PlatformStandIn implements ServerHandlerInterface {
	private static final Logger logger = LoggerFactory.getLogger(PlatformStandIn.class);
	private final Registry registry = new Registry();

	public static void main(String[] args) {
		T3SimpleServerMain.serve(new PlatformStandIn(), Integer.parseInt(args[0])).onDispose().block();
	}

	@Override
	public Map<String, Object> handle(Map<String, Object> message) {
		String[] to = MessageOperator.getTo(message);
		String target = to.length == 0 ? "" : to[0];
		if (!"REGISTRY".equals(target) && !"LicenseServer".equals(target)) {
			Map<String, Object> reply = new Forwarder(registry).doService(message);
			logger.info("{} from {} to {}: {}", MessageOperator.getService(message), MessageOperator.getFrom(message), target,
					MessageOperator.getContents(reply));
			return reply;
		}
		Object contents = MessageOperator.getContents(message);
		return MessageOperator.makeResponseMessage(target, message,
				platformService(MessageOperator.getService(message), contents instanceof Map ? (Map<String, Object>) contents : Map.of()));
	}

	private synchronized Map<String, Object> platformService(String service, Map<String, Object> contents) {
		String server = (String) contents.get("server");
		switch (service) {
		case Registry.SERVICE_REGISTER:
			RegistryEntry entry = RegistryEntryOperator.create(contents);
			if (entry == null) {
				return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL", "invalid registration " + contents);
			}
			String code = UUID.randomUUID().toString();
			registry.register(entry);
			registry.setRegistrationCode(server, code);
			logger.info("registered {}: {}", server, entry);
			return ServiceResultContentOperator.createIMTypeContent(true, "RESULT_CODE_SUCCESS", "registered",
					Map.of("SERVER_REGISTRATION_CODE", code));
		case Registry.SERVICE_UNREGISTER:
			boolean known = registry.unregister(server);
			logger.info("unregistered {}", server);
			return ServiceResultContentOperator.createITypeContent(known, known ? "RESULT_CODE_SUCCESS" : "RESULT_CODE_MISSING_TARGET", server);
		case Registry.SERVICE_GETADDRESS:
			List<List<Object>> rows = new ArrayList<>();
			for (String id : registry.getEntryIds()) {
				RemoteEntry remote = (RemoteEntry) registry.lookup(id);
				rows.add(List.of(id, remote.getHost(), remote.getPort()));
			}
			return ServiceResultContentOperator.createITC1TypeContent(true, "RESULT_CODE_SUCCESS", "",
					List.of("SERVER", "HOST", "PORT"), rows);
		case Registry.SERVICE_GETLICENSEVALUE:
			return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_LICENSE_INVALID",
					"the platform stand-in grants no licence");
		default:
			return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_MISSING_SERVICE", service + " is no platform service");
		}
	}

	/**
	 * A server that does not answer is a connection failure, on which the sender retries
	 * (KEY_REPEAT_CNT).
	 */
	private static class Forwarder extends T3ClientSync {
		Forwarder(Registry registry) {
			super(registry);
		}

		@Override
		protected Map<String, Object> createErrorResult(Map<String, Object> message, Exception e) {
			return MessageOperator.makeResponseMessage("PLATFORM", message,
					ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_CONNECTION_FAIL", String.valueOf(e.getMessage())));
		}
	}
}
