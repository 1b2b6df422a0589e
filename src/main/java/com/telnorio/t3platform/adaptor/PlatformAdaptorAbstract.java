/*
 * Links a server to the platform: it reads the "client" configuration into a Registry of
 * connections, registers with REGISTRY to obtain a registration code, and sends messages through
 * sync or async clients built fresh for each call. Before any send, the registration code is added
 * to the message contents, the destination is rewritten through server aliases, and the registry
 * works run. Until configure has produced a registry, service calls log a warning and send
 * nothing. Async jobs can be queued per owner object and sent together; the returned Future waits
 * on the owner's monitor until every job's handler has run. Subclasses supply the config file path
 * and the reply handler.
 */
package com.telnorio.t3platform.adaptor;

import com.telnorio.t3platform.AsyncClientFactoryInterface;
import com.telnorio.t3platform.AsyncClientInterface;
import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.SyncClientFactoryInterface;
import com.telnorio.t3platform.SyncClientInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.IndirectModeLookupSupporter;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RegistryEntry;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.configuration.ConfigurationBuilder;
import com.telnorio.t3series.util.NetworkUtil;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3simpleserver.T3ClientAsync;
import com.telnorio.t3simpleserver.T3ClientSync;
import com.telnorio.t3simpleserver.T3SimpleServerAbstract;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlatformAdaptorAbstract {
	protected final Logger logger = LoggerFactory.getLogger(PlatformAdaptorAbstract.class);
	
	/**
	 * Used as the sender of outgoing messages and as the server name in registration info; it must
	 * be set before configure, because DIRECT mode hands the current value to RegistryUpdator.
	 */
	private String id;
	private int port;

	/**
	 * Default client factories. configureClient nulls both on any error, and nothing in this class
	 * sets them again, so the adaptor then stays unconfigured.
	 */
	private AsyncClientFactoryInterface asyncClientFactory = (registry)->new T3ClientAsync(registry);
	private SyncClientFactoryInterface syncClientFactory = (registry)->new T3ClientSync(registry);
	private Registry registry;
	
	private String registrationCode;
	/**
	 * Destination rewrites from the server-aliases config, keyed by the original name. The map is
	 * never cleared, so entries from earlier configure calls remain.
	 */
	private Map<String, String> serverAliases = new HashMap<>();
	/**
	 * Keyed by owner identity, not equals, so two equal owners keep separate job lists; all access
	 * locks on this map.
	 */
	private Map<Object, List<AsyncJob>> asyncJobs = new IdentityHashMap<>();
	/**
	 * Attributes of the connections element, for example the "platform" attribute; it stays null
	 * until configureClient reaches that element.
	 */
	private Map<String, String> reservedServers;
	
	public PlatformAdaptorAbstract() {}
	
	/**
	 * Replaces the registry on every call, even with null. Errors are logged and not thrown, so
	 * callers must check isConfigured afterwards.
	 */
	public void configure(Configuration configuration) {
		try {
			this.registry = configureClient(configuration);
			if (isClientConfigured() == false) {
				logger.warn("cannot find registry");
			}
		} catch(Exception e) {
			logger.warn("configure fails : {}", e.getMessage());
		}
	}
	
	public String getId() {
		return this.id;
	}
	
	protected void setId(String id) {
		this.id = id;
	}
	
	protected void setPort(int port) {
		this.port = port;
	}

	protected Registry getRegistry() {
		return this.registry;
	}

    /**
     * All three must be set. After a failed configureClient the factories are null, so this
     * returns false even when a registry exists.
     */
    public boolean isClientConfigured() {
        return this.registry != null && this.syncClientFactory != null && this.asyncClientFactory != null;
    }

	public boolean isConfigured() {
		return isClientConfigured();
	}
	
	
	public String getRegistrationCode() {
		return this.registrationCode;
	}
	
	protected void setRegistrationCode(String registrationCode) {
		this.registrationCode = registrationCode;
	}
	
	/**
	 * A null on either side gives false, so two adaptors that both lack a code do not match.
	 */
	public boolean match(String registracionCode) {
		if (this.registrationCode == null || registracionCode == null) {
			return false;
		}
		return this.registrationCode.equals(registracionCode);
	}
	
	/**
	 * Copies only the registration code; id, port, registry and aliases stay as they are.
	 */
	public void importProperties(PlatformAdaptorAbstract adaptor) {
		this.registrationCode = adaptor.getRegistrationCode();
	}
	
	//Template method
	public abstract ClientHandlerInterface getClientHandler(PlatformAdaptorAbstract adaptor);
	
	public abstract String getConfigFilePath() ;
	
	private Registry configureClient(Configuration configuration) {
		try {
			// With no client element there is no registry, so every later service call is skipped
			// with a warning.
			if(!configuration.hasChild("client")) return null;
			
			Configuration root = configuration.getChild("client");
			Configuration communicationModeConfig = root.getChild("communication-mode");
			// A missing value falls back to INDIRECT. An invalid one, such as "direct", is logged
			// and also falls back to INDIRECT.
			String communicationModeString = communicationModeConfig.getValue(CommunicationMode.getDefault().toString());
			if (CommunicationMode.isValid(communicationModeString) == false) {
				logger.warn("{} is not a valid communication mode", communicationModeString);
			}
			CommunicationMode communicationMode = CommunicationMode.isValid(communicationModeString) ?
						CommunicationMode.valueOf(communicationModeString) :
						CommunicationMode.getDefault();
			Map<String, Object> registerInfo = new HashMap<>();
			Configuration engines = root.getChild("connections");
			reservedServers = engines.getAttributes();
			String platformKey = engines.getAttribute("platform");
			// Each connection becomes an External entry keyed by its id, mapping each child
			// element name to its text ("" when empty). For example, id="A" with host h and port
			// 80 gives {host=h, port=80, type=External, attributes=[...], server=A}. Those last
			// three are put after the children, so they override same-named children.
			for (Configuration engine : engines.getChildren("connection")) {
				String engineId = engine.getAttribute("id");
				Configuration[] properties = engine.getChildren();
				Map<String, Object> engineMap = new HashMap<>();
				for(Configuration property : properties) {
					String name = property.getName();
					String value = property.getValue("");
					engineMap.put(name, value);
				}
				engineMap.put("type", RegistryEntry.EntryType.External.name());
				engineMap.put("attributes", new String[] {"host","port","context-path","protocol"});
				engineMap.put("server", engineId);
				registerInfo.put(engineId, engineMap);
			}
			
			Configuration newServerAliases = root.getChild("server-aliases");
			if (newServerAliases != null) {
				// Aliases with a missing or empty from or to are skipped; for a repeated from, the
				// later alias wins.
				for (Configuration alias : newServerAliases.getChildren("alias")) {
					String from = alias.getAttribute("from");
					String to = alias.getAttribute("to");
					if (from != null && from.isEmpty() == false && to != null && to.isEmpty() == false) {
						serverAliases.put(from, to);
					}
				}
			}
			
			logger.info("platform adapter find communication mode is {}", communicationMode);
			Registry newRegistry = new Registry(registerInfo);
			// The platform connection is also found as REGISTRY and LicenseServer. That is where
			// registerMe, unregisterMe and the licence request send.
			newRegistry.setAlias(platformKey, "REGISTRY");
			newRegistry.setAlias(platformKey, "LicenseServer");
			Map<String, String> platformInfo = (Map)registerInfo.get(platformKey);
			// Without a platform connection, DIRECT still returns the registry, though with no
			// worker; INDIRECT returns null and leaves the client unconfigured.
			if (platformInfo == null) {
				logger.warn("{} is not exist ", "platform");
				return communicationMode == CommunicationMode.DIRECT ? newRegistry: null;
			}
			
			String platformHost = platformInfo.get("host");
			String platformPortStr = platformInfo.get("port");
			String platformContextPath = platformInfo.get("context-path");
			String platformProtocol = platformInfo.get("protocol");
			
			if (communicationMode == CommunicationMode.INDIRECT) {
				// INDIRECT hands lookups to the platform address taken from the platform
				// connection's entry.
				newRegistry.setLookupSupporter(new IndirectModeLookupSupporter(platformHost, NumberUtil.toInteger(platformPortStr), platformContextPath, platformProtocol));
			} 
			else if (communicationMode == CommunicationMode.DIRECT) {
				// DIRECT installs a worker that fetches the address table from REGISTRY; it
				// receives the id as it stands at this moment.
				newRegistry.setRegistryWorker(new RegistryUpdator(newRegistry, this.id, syncClientFactory));
			}
			
			return newRegistry;
		} catch (Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			// Nulling the factories marks the adaptor as permanently unconfigured; see
			// isClientConfigured.
			this.syncClientFactory = null;
			this.asyncClientFactory = null;
			return null;
		}
	}
	
	
	/**
	 * Reads the configuration from the subclass's path, using buildDir for a directory and build
	 * for a file.
	 */
	public void configure() {
		try {
			String configfilePath = getConfigFilePath();
			File file = new File(configfilePath);
			ConfigurationBuilder builder = new ConfigurationBuilder();
			Configuration configuration = null;
			if(file.isDirectory()) {
				configuration = builder.buildDir(configfilePath);
			} else {
				configuration = builder.build(configfilePath);
			}
			configure(configuration);
		} catch(Exception e) {
			logger.warn("[PlatformAdaptor configure fails ] : {}", e.getMessage());
			logger.warn(ExceptionUtils.getStackTrace(e));
			// Only when the configuration cannot be read. The DummyRegistry accepts registrations,
			// finds nothing on lookup and skips registry works; because the factories are intact,
			// isClientConfigured becomes true.
			if(registry == null) {
				registry = new DummyRegistry();
			}
		}
	}
	
	/**
	 * Describes this server as an External entry with host and port attributes; the port goes out
	 * as a string, so 8080 becomes "8080".
	 */
	public Map<String, Object> getRegistrationInfo() throws ParseException{
		Map<String, Object> registrationInfo = new HashMap<>();
		registrationInfo.put("type", RegistryEntry.EntryType.External.name());
		registrationInfo.put("attributes", new String[] {"host", "port"});
		registrationInfo.put("host", NetworkUtil.getLocalhostAddress());
		registrationInfo.put("server", this.id);
		registrationInfo.put("port", String.valueOf(port));
		return registrationInfo;
	}
	
	/**
	 * Returns at once if a code is already set. The code is taken from SERVER_REGISTRATION_CODE in
	 * the map data of a standard success result, and server.runInitServices2 then runs once, on
	 * the caller's thread.
	 */
	public void registerMe(T3SimpleServerAbstract server) {
		
		try {
			String[] to = new String[] {"REGISTRY"};
			String service = "Register";
			Map<String, Object> contents = getRegistrationInfo();
			String description = "";
			
			Map<String, Object> message
					= MessageOperator.makeMessage(
							MessageOperator.MessageType.request.toString(), 
							this.id, 
							to,
							service, 
							description, 
							contents);
			// Blocks the caller and retries every 5 seconds, with no limit, until REGISTRY returns
			// a code or the thread is interrupted.
			while(registrationCode == null) {
				try {
					Map<String, Object> result = doSyncService(message);
					Object resultContents = MessageOperator.getContents(result);
					
					if(ServiceResultContentOperator.hasInfo(resultContents)) {
						if(ServiceResultContentOperator.isStandardServiceSuccess(resultContents)) {
							if(ServiceResultContentOperator.hasMap(resultContents)) {
								Map<String, Object> mapData = ServiceResultContentOperator.getMapData(resultContents);
								Object code = mapData.get("SERVER_REGISTRATION_CODE");
								if(code != null) {
									setRegistrationCode(code.toString());
									server.runInitServices2();
								}
							}
						}
					}
					logger.info("register server[{}] to {} with {}", id, to[0], contents);
				} catch(Exception e) {
					logger.error(e.getMessage());
				}
				// Checked again because a successful attempt in this pass must not be followed by
				// a sleep.
				if(this.registrationCode == null) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		} catch(Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Sent fire-and-forget through the subclass handler; nothing waits for the reply.
	 */
	public void unregisterMe() {
		try {
			String[] to = new String[] {"REGISTRY"};
			String service = "Unregister";
			Map<String, String> contents = new HashMap<>();
			contents.put("server", this.id);
			String description = "";
			
			Map<String, Object> message
					= MessageOperator.makeMessage(
							MessageOperator.MessageType.request.toString(), 
							this.id, 
							to,
							service, 
							description, 
							contents);
			
			doAsyncService(message, getClientHandler(this));
		} catch(Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
	}
	
	
	/**
	 * Looks the name up among the connections element's attributes; it returns null before
	 * configuration gets that far.
	 */
	public String getTargetServerBy(String targetServer) {
		return reservedServers == null ? null : reservedServers.get(targetServer);
	}
	
	/**
	 * Only queues the job. Nothing is sent until doAsyncService(owner), and jobs for the same
	 * owner keep their order.
	 */
	public void addAsyncServiceJob(Object owner, Map<String, Object> message, ClientHandlerInterface clientHandler) {
		synchronized (asyncJobs) {
			asyncJobs.computeIfAbsent(owner, k -> new ArrayList<>())
					.add(new AsyncJob(owner, message, clientHandler));
		}
	}
	public void addAsyncServiceJob(Object owner, Map<String, Object> message) {
		addAsyncServiceJob(owner, message, getClientHandler(this));
	}
	/**
	 * The owner's list is removed under the lock, so each queued job is sent at most once. Each
	 * AsyncJob is passed as the handler, so it records completion for the future. An unknown
	 * owner, or one with no jobs, gets a future that is done at once.
	 */
	public Future<Boolean> doAsyncService(Object owner) {
		synchronized (asyncJobs) {
			List<AsyncJob> list = asyncJobs.remove(owner);
			if (list == null || list.isEmpty()) {
				return new AsyncJobsFuture(owner, Collections.emptyList());
			}
			for (AsyncJob handler : list) {
				doAsyncService(handler.message, handler);
			}
			return new AsyncJobsFuture(owner, list);
		}
	}
	
	
	/**
	 * Changes the contents map in place and keeps any code already there. It does nothing before
	 * registration or when the contents are not a Map.
	 */
	protected Map<String, Object> applyRegistrationCode(final Map<String, Object> message) {
		if (registrationCode != null) {
			Object object = message.get("KEY_CONTENTS");
			if (object instanceof Map) {
				Map map = (Map)object;
				if(map.containsKey("SERVER_REGISTRATION_CODE") == false) {
					map.put("SERVER_REGISTRATION_CODE", registrationCode);
				}
			}
		}
		return message;
	}
	
	
	/**
	 * Order per call: add the code, apply aliases, build a new client, attach the handler, run the
	 * registry works, then send.
	 */
	protected void doAsyncService(final Map<String, Object> message, ClientHandlerInterface clientHandler) {
		if (this.isClientConfigured() == false) {
			logger.warn("Async Client Factory not found");
			return;
		}
		applyRegistrationCode(message);
		applyDestinationAlias(message);
		AsyncClientInterface asyncClient = asyncClientFactory.create(this.registry);
		asyncClient.setHandler(clientHandler);
		registry.doRegistryWorks(message);
		asyncClient.doService(message);
	}
	
	
	/**
	 * Returns null when unconfigured. Retries happen only for a standard non-success result whose
	 * code is RESULT_CODE_CONNECTION_FAIL and only when the message's repeat count is above 0; the
	 * last result is returned whether or not it succeeded.
	 */
	public Map<String, Object> doSyncService(final Map<String, Object> message) {
		if (this.isClientConfigured() == false) {
			logger.warn("Sync Client Factory not found");
			return null;
		}
		applyRegistrationCode(message);
		applyDestinationAlias(message);
		SyncClientInterface syncClient = syncClientFactory.create(this.registry);
		registry.doRegistryWorks(message);
		Map<String, Object> result = syncClient.doService(message);
		Object contents = MessageOperator.getContents(result);
		
		try {
			if (ServiceResultContentOperator.isStandardServiceResult(contents) 
					&& !ServiceResultContentOperator.isStandardServiceSuccess(contents)
					&& "RESULT_CODE_CONNECTION_FAIL".equals(ServiceResultContentOperator.getResultCode(contents))) 
			{
				// The retry loop stops at the first standard success. Any other result, including
				// a different failure, uses up a retry.
				int repeatCount = MessageOperator.getRepeatCount(message);
				if (repeatCount > 0) {
					int count = 0;
					// With repeatCount 3, count runs 1..3, so there are up to 3 retries: 4 calls
					// in all.
					do {
						result = syncClient.doService(message);
						contents = MessageOperator.getContents(result);
					} while ((!ServiceResultContentOperator.isStandardServiceResult(contents) 
							|| !ServiceResultContentOperator.isStandardServiceSuccess(contents))
							&& ++count < repeatCount);
				}
			}
		} catch(ServiceResultContentException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * A single lookup, with no chaining: with A→B and B→C, A becomes B. A String[] destination is
	 * edited in place, so the caller's array changes.
	 */
	private Map<String, Object> applyDestinationAlias(Map<String, Object> message) {
		if (this.serverAliases != null) {
			Object object = message.get("KEY_TO");
			if (object instanceof String) {
				String to = (String)object;
				String alias = this.serverAliases.get(to);
				if (alias != null) {
					message.put("KEY_TO", alias);
				}
			} else if (object instanceof String[]) {
				String[] tos = (String[])object;
				for (int i = 0; i < tos.length; ++i) {
					String to = tos[i];
					String alias = this.serverAliases.get(to);
					if (alias != null) {
						tos[i] = alias;
					}
				}
			}
		}
		return message;
	}
	
	/**
	 * Used when the config file cannot be read: registering reports success, unregistering reports
	 * failure, and lookups return null.
	 */
	private final class DummyRegistry extends Registry {
		
		@Override
		public boolean register(RegistryEntry entry) {
			return true;
		}

		@Override
		public boolean unregister(String engine) {
			return false;
		}
		
		@Override
		public void doRegistryWorks(Map<String, Object> message) {
		}
		
		@Override
		public <T> void collect(RegistryEntryCollector<T> collector) {
		}

		@Override
		public RegistryEntry lookup(String to) {
			return null;
		}
	}
	
	
	/**
	 * Completes when every job's handler has run; it cannot be cancelled, and with no jobs it is
	 * done immediately.
	 */
	private static class AsyncJobsFuture implements Future<Boolean> {
		private Logger logger = LoggerFactory.getLogger(AsyncJobsFuture.class);
		private final Object owner;
		private final List<AsyncJob> jobs;
		public AsyncJobsFuture(Object owner, List<AsyncJob> jobs) {
			this.owner = owner;
			this.jobs = jobs;
		}
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			throw new UnsupportedOperationException("cannot cancel this future");
		}
		@Override
		public boolean isCancelled() {
			return false;
		}
		@Override
		public boolean isDone() {
			for (AsyncJob h : jobs) {
				if (h.handled() == false) {
					return false;
				}
			}
			return true;
		}

		@Override
		public Boolean get() throws InterruptedException, ExecutionException {
			try {
				return get(-1, TimeUnit.MILLISECONDS);
			} catch(TimeoutException e) {
				logger.warn("[AsyncJobsFuture.get exception caught] : {}", e.getMessage());
				logger.warn(ExceptionUtils.getStackTrace(e));
				return true;
			}
		}

		@Override
		public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
		{
			logger.debug("AsyncJobsFuture get called..");
			// A value of 0 or less means no limit. With 2 seconds, timeoutLocal is 2000; after
			// 1500 ms have passed, the next wait is 500 ms, and Math.max keeps it at least 1 so it
			// never becomes wait(0), which would mean forever.
			long timeoutLocal = unit.toMillis(timeout);
			long time = System.currentTimeMillis();
			boolean finish = false;
			// Locks the same monitor AsyncJob.handle notifies on, so a finish that happens between
			// the isDone check and the wait cannot be missed.
			synchronized (owner) {
				while (true) {
					finish = isDone();
					logger.debug("check finish...");
					if(finish == true) break;
					// The wait ends on a job's notify or, with a time limit, when the time left runs
					// out. On timeout this returns false rather than throwing; an interrupt is thrown.
					if(timeoutLocal > 0 && (System.currentTimeMillis() - time) > timeoutLocal) {
						break;
					}
					try {
						owner.wait(timeoutLocal > 0 ? Math.max(1, timeoutLocal - (System.currentTimeMillis() - time)) : 0);
					} catch (InterruptedException e) {
						throw e;
					}
				}
			}
			return finish;
		}
	}
	
	
	/**
	 * Wraps the caller's handler. handled reports this wrapper's own flag, not the inner handler's
	 * handled.
	 */
	private static class AsyncJob implements ClientHandlerInterface {
		private Logger logger = LoggerFactory.getLogger(AsyncJob.class);
		private final Object owner;
		private final Map<String, Object> message;
		private final ClientHandlerInterface handler;
		/**
		 * Volatile so that isDone, which also runs outside the owner lock, sees the write.
		 */
		private volatile boolean finish;
		public AsyncJob(Object owner, Map<String, Object> message, ClientHandlerInterface handler) {
			this.owner = owner;
			this.message = message;
			this.handler = handler;
		}
		@Override
		public void handle(Map<String, Object> message) {
			// Set once the handler has run, so isDone is true only after it. Both are in finally, so
			// waiters wake even if the handler throws.
			try {
			handler.handle(message);} finally
			{
				synchronized (owner) {
					finish = true;
					logger.debug("{} AsyncJob finish and call notifyAll...", message.get("KEY_SERVICE"));
					owner.notifyAll();
				}
			}
		}
		@Override
		public boolean handled() {
			return finish;
		}
	}
}
