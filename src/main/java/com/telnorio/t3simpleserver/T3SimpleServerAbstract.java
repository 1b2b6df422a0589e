/*
 * Builds a message-driven server from a configuration directory: engines, worker factories,
 * result-provider factories and services are created from it, and incoming messages are dispatched
 * to those services. configure() must run before initialize(). configure() creates
 * configParameter, which holds the information container with the license status and the service
 * manager. initialize() creates workParameter and runs the first-stage init services. doService
 * looks up a service by the message's KEY_SERVICE, runs it on its own executor within the
 * message's timeout, and wraps the result or failure in a response carrying serverId. Subclasses
 * supply lifecycle, license and extra-configuration hooks; two inner worker factories let
 * configured services re-run configuration or init services.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.configuration.ConfigurationBuilder;
import com.telnorio.t3series.framework.configuration.MutableConfiguration;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3series.util.ObjectUtil;
import com.telnorio.t3simpleserver.common.ApplicationConstants;
import com.telnorio.t3simpleserver.engine.AbstractEngine;
import com.telnorio.t3simpleserver.engine.EngineContainer;
import com.telnorio.t3simpleserver.engine.EngineMatcher;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderFactoryInterface;
import com.telnorio.t3simpleserver.service.Service;
import com.telnorio.t3simpleserver.service.ServiceDispatcher;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.service.ServiceWorkerEntry;
import com.telnorio.t3simpleserver.service.T3ExecutorService;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class T3SimpleServerAbstract implements ServiceDispatcher {
	protected static final Logger logger = LoggerFactory.getLogger(T3SimpleServerAbstract.class);

	/**
	 * Shared map built by configure(); it holds the INFORMATION_CONTAINER and SERVICE_MANAGER
	 * entries and is handed to engines, services and init services. It stays null until
	 * configure() runs.
	 */
	protected Map<String, Object> configParameter;
	/**
	 * Created fresh by initialize(); the inner workers pass configParameter in its place when they
	 * re-run initialization.
	 */
	protected Map<String, Object> workParameter;
	/**
	 * Stays null when the constructor gets a null or empty id; it is passed to every response
	 * doService builds.
	 */
	protected String serverId;

	private ServerLicenseValue licenseValue;
	/**
	 * Created at field initialisation with this server as its dispatcher, so it exists before
	 * configure() runs.
	 */
	private ServiceManager serviceManager = new ServiceManager(this);
	/**
	 * A null constructor argument keeps this default; the value MISSING_CONFIGURATION makes
	 * getConfiguration return an empty configuration.
	 */
	private String configPath = ApplicationConstants.PATH_CONFIG;

	public T3SimpleServerAbstract(String configPath, String serverId) {
		if (configPath != null) {
			this.configPath = configPath;
		}
		if (serverId != null && !"".equals(serverId)) {
			this.serverId = serverId;
		}
	}

	/**
	 * The order matters: the information container and license status go into configParameter
	 * first, because configureEngineInformation reads the container from that map. Services are
	 * built before configureOther, so the subclass hook sees a populated service manager. Calling
	 * this again replaces configParameter with a new map.
	 */
	public void configure() {
		Configuration configuration = getConfiguration();
		configParameter = new HashMap<String, Object>();
		SingleInformationContainer informationContainer = new SingleInformationContainer();
		configParameter.put("INFORMATION_CONTAINER", informationContainer);
		ServerLicenseStatus serverLicenseStatus = new ServerLicenseStatus();
		informationContainer.addInformation("SERVER_LICENSE_STATUS", serverLicenseStatus);
		T3SimpleServerConfig.getInstance().configureDefault(this);
		configureEngineInformation(configuration, serverLicenseStatus); // engine information
		configureServiceInformation(configuration); // service information
		configureOther(configuration);
	}

	/**
	 * Needs configure() first, otherwise a null configParameter reaches the hooks. The subclass
	 * hook runs before the init services, so they see whatever it put into the two maps.
	 */
	public void initialize() {
		workParameter = new HashMap<String, Object>();
		initializeOther(configParameter, workParameter);
		runInitServices(configParameter, workParameter);
	}

	public String getId() {
		return serverId;
	}

	protected String getConfigPath() {
		return configPath;
	}

	/**
	 * Reads the container stored under INFORMATION_CONTAINER by configure().
	 */
	protected SingleInformationContainer getInformationContainer() {
		return ConfigParameterUtil.getInformationContainer(configParameter);
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/* abstract functions to implement in all subclasses */
	public abstract void start();
	public abstract void stop();
	public abstract boolean needLicenseCheck(String serviceId);
	protected abstract void configureOther(Configuration configuration);
	protected abstract void initializeOther(Map<String, Object> configParameter, Map<String, Object> workParameter);
	protected abstract ServerLicenseValue createLocalLicenseValue();
	protected abstract void registerHiddenServices(ServiceManager serviceManager);

	public void setLicenseValue(ServerLicenseValue licenseValue) {
		this.licenseValue = licenseValue;
	}

	public ServerLicenseValue getLicenseValue() {
		// Created lazily through the subclass hook on first use and cached, unless setLicenseValue
		// supplied a value first.
		if (licenseValue == null) {
			licenseValue = createLocalLicenseValue();
		}
		return licenseValue;
	}

	/* configuration functions */
	protected Configuration getConfiguration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		// The sentinel path yields an empty configuration without reading anything. Parse, IO and
		// configuration errors are logged and also give an empty configuration instead of
		// propagating.
		if ("MISSING_CONFIGURATION".equals(configPath)) {
			return builder.empty();
		}
		try {
			return builder.buildDir(configPath);
		} catch (JDOMException | IOException | ConfigurationException e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			return builder.empty();
		}
	}

	/* service functions */
	public Map<String, Object> doService(Map<String, Object> message) {
		logger.debug("handle message: {}", message);
		String serviceId = (String) message.get("KEY_SERVICE");
		// A null result means no service is registered under this id; the caller then gets a
		// RESULT_CODE_MISSING_SERVICE failure response.
		Service service = getServiceManager().getService(serviceId, configParameter, workParameter, this);
		if (service == null) {
			String msg = "service(" + serviceId + ") not found";
			logger.warn(msg);
			return MessageOperator.makeResponseMessage(serverId, message,
					ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_MISSING_SERVICE", msg));
		}

		// Each call gets its own executor, and the finally block shuts it down after every
		// outcome.
		T3ExecutorService executorService = new T3ExecutorService();
		Future<Map<String, Object>> future = executorService.submit(service, message);

		try {
			// Remaining time until the message's deadline; it is logged only when it is above -1
			// but passed to future.get in every case.
			long timeoutSec = MessageOperator.getTimeoutSecFromNow(message);
			if (timeoutSec > -1) {
				logger.debug("Timeout timeoutSec from now {}", timeoutSec);
			}

			Map<String, Object> result = future.get(timeoutSec, TimeUnit.SECONDS);
			return MessageOperator.makeResponseMessage(serverId, message, result);
		} catch (TimeoutException e) {
			logger.warn(e.getMessage());
			// The future is abandoned after a timeout, so the service is asked to stop. The reply
			// reports the message's full timeout, not the remaining time used for waiting.
			service.stopService(); // time out check => call stop service
			return makeExceptionMessage(message, "RESULT_CODE_TIMEOUT",
					"time out : " + MessageOperator.getTimeoutSec(message) + "sec");
		} catch (ExecutionException e) {
			logger.warn(e.getMessage());
			// The service itself threw; the wrapper's message becomes the failure text.
			return makeExceptionMessage(message, "RESULT_CODE_FAIL", e.getMessage());
		} catch (InterruptedException e) {
			logger.warn(e.getMessage());
			// Restores the interrupt flag that future.get cleared, so code further up the thread
			// still sees it.
			Thread.currentThread().interrupt();
			return makeExceptionMessage(message, "RESULT_CODE_STOP_CALLED", e.getMessage());
		} finally {
			executorService.shutdown();
		}
	}

	/**
	 * Builds a failure I-type content (success flag false) with the given code and text, wrapped
	 * like a normal reply.
	 */
	private Map<String, Object> makeExceptionMessage(Map<String, Object> requestMessage, String code, String message) {
		// The error response comes from this server, as the success response does.
		Map<String, Object> serviceResultTypeIInformation = ServiceResultContentOperator.createITypeContent(false, code, message);
		return MessageOperator.makeResponseMessage(serverId, requestMessage, serviceResultTypeIInformation);
	}

	/* service work function */
	protected void runInitServices(Map<String, Object> configParameter, Map<String, Object> workParameter) {
		// First stage, run from initialize(); the second stage runs later through
		// runInitServices2.
		logger.info("init-services runs : {}", getId());
		runInitServicesLocal(false, configParameter, workParameter);
		logger.info("init-services runs done : {}", getId());
	}

	protected void runInitServices2(Map<String, Object> configParameter, Map<String, Object> workParameter) {
		logger.info("init-services2 runs : {}", getId());
		runInitServicesLocal(true, configParameter, workParameter);
		logger.info("init-services2 runs done : {}", getId());
	}

	/**
	 * Uses the stored maps, so it needs configure() and initialize() to have run; the adapter
	 * calls it after a successful registration.
	 */
	public void runInitServices2() {
		runInitServices2(configParameter, workParameter);
	}

	private void runInitServicesLocal(boolean late, Map<String, Object> configParameter, Map<String, Object> workParameter) {
		// The flag picks which of the service manager's two init lists to run.
		List<Service> initServices = late ? getServiceManager().getInitServices2(configParameter, workParameter)
				: getServiceManager().getInitServices(configParameter, workParameter);

		// Null entries are skipped. Each service gets a new empty message, and its return value is
		// dropped.
		for (Service service : initServices) {
			if (service != null) {
				service.doService(new HashMap<String, Object>());
			}
		}
	}

	/* configuration functions */
	private void configureServiceInformation(Configuration configuration) {
		// worker, service result provider
		configureWorkers(configuration);
		// Worker and result-provider factories are registered ahead of the services that name them
		// by id.
		configureServiceResultProviders(configuration);

		// services
		configureServices(configuration);
		// Hidden services from the subclass are added after the configured ones; an empty manager
		// afterwards only logs a warning.
		registerHiddenServices(getServiceManager());

		if (getServiceManager().hasService() == false) {
			logger.warn("service configuration information (services, worker) is not valid");
		}
	}
	
	/**
	 * Configure engines
	 * 
	 * <container matcher-class="...">
	 *    <engine-groups>
	 *       <engine-group id="...">
	 *          <engine id="..." factory-class="..." init-services="..." />
	 *       </engine-group>
	 *    </engine-groups>
	 * </container>
	 * 
	 * @param configuration
	 * @param serverLicenseStatus
	 */
	private void configureEngineInformation(Configuration configuration, ServerLicenseStatus serverLicenseStatus) {
		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParameter);
		
		try {
			EngineContainer engineContainer = EngineContainer.getInstance();
			// Clears the shared singleton first, so a repeated configure() starts from no engines.
			engineContainer.removeEngines(); // Remove all managed engine groups
			
			Configuration containerElement = configuration.getChild("container");
			String matcherClass = containerElement.getAttribute("matcher-class", null);
			// Without a matcher class no engine is registered at all, even though the earlier ones
			// were already removed.
			if (matcherClass == null) {
				return;
			}
			Class<?> matcherClazz = Class.forName(matcherClass);
			// The class needs a no-argument constructor. Any failure here or below jumps to the
			// outer catch, which ends engine setup; engines registered before the failure stay
			// registered.
			EngineMatcher engineWrapperMatcher = (EngineMatcher) matcherClazz.getDeclaredConstructor().newInstance();
			engineContainer.setEngineWrapperMatcher(engineWrapperMatcher);
			
			if (serverLicenseStatus != null) {
				engineContainer.setServerLicenseStatus(serverLicenseStatus);
			}

			// engine-group elements may sit inside an engine-groups element or directly under
			// container.
			Configuration engineGroupsElement = engineGroupsConfiguration(containerElement);
			for (Configuration engineGroupElement : engineGroupsElement.getChildren("engine-group")) {
				String engineGrpId = engineGroupElement.getAttribute("id", null);
				// Groups without an id, and engines without an id or factory-class, are skipped
				// without a log line.
				if (engineGrpId == null) continue;

				for (Configuration engineElement : engineGroupElement.getChildren("engine")) {
					String engineId = engineElement.getAttribute("id", null);
					if (engineId == null) continue;

					String engineWrapperFactoryClass = engineElement.getAttribute("factory-class", null);
					if (engineWrapperFactoryClass == null) continue;

					logger.info("configure Engine Group: {}-{}", engineId, engineWrapperFactoryClass);
					Class<?> clazz = Class.forName(engineWrapperFactoryClass);
					AbstractEngine engineWrapper = (AbstractEngine) clazz.getDeclaredConstructor().newInstance();

					// Referenced sections are appended to a copy so the shared configuration tree
					// is left unchanged.
					Configuration cloneConfiguration = engineElement.cloneConfiguration();
					Map<String, Object> elementMap = engineElement.toMap();
					Object references = elementMap.get("references");
					if (references != null) {
						// Every top-level element named by refer is copied into the clone. For
						// example, reference refer="db" appends a copy of each top-level db
						// element. When the clone is not a MutableConfiguration, references are
						// ignored.
						for (Object refObj : Configuration.ConfigurationMapUtil.children(references, "reference")) {
							@SuppressWarnings("unchecked")
							Map<String, Object> ref = (Map<String, Object>) refObj;
							
							String target = (String) ref.get("refer");
							if (target != null && !"".equals(target)) 
							{
								if (cloneConfiguration instanceof MutableConfiguration)
								{
									Configuration[] refChildren = configuration.getChildren(target);
									for (Configuration child : refChildren) {
										((MutableConfiguration) cloneConfiguration).addChild(child.cloneConfiguration());
									}
								}
							}
						}
					}
					
					// The engine is configured with the augmented clone and the shared information
					// container; its id and group are set after configure.
					engineWrapper.configure(cloneConfiguration, informationContainer);
					engineWrapper.setId(engineId);
					engineWrapper.setGroupId(engineGrpId);

					String initServicesStr = engineElement.getAttribute("init-services", null);
					// The engine gets configParameter only when it has init services. The string
					// "a:b" becomes the array ["a","b"].
					if (initServicesStr != null) {
						engineWrapper.setConfigParameter(configParameter);
						// ':' 로 구분된 문자열을 분리
						String[] split = initServicesStr.split(":");
						engineWrapper.setInitServices(split);
					}

					engineContainer.register(engineWrapper);
				}
			}
		} catch (Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			logger.info("Engine configuration is not valid: {}", e.getMessage());
		}
	}

	/**
	 * Returns the first engine-groups child when one exists, otherwise the container element
	 * itself.
	 */
	private Configuration engineGroupsConfiguration(Configuration configuration) {
		if (configuration.hasChild("engine-groups")) {
			Configuration[] children = configuration.getChildren("engine-groups");
			if (children != null && children.length != 0 && children[0] != null) {
				return children[0];
			} else {
				return configuration;
			}
		} else {
			return configuration;
		}
	}

	private void configureServiceResultProviders(Configuration configuration) {
		// Any exception ends the whole loop, so later providers are not registered.
		try {
			for (Configuration servuceResultProvidersConfiguration : configuration.getChildren("result-providers")) {
				for (Configuration privider : servuceResultProvidersConfiguration.getChildren("result-provider")) {
					String id = privider.getAttribute("id", null);
					if (id == null) continue;

					String factoryClass = privider.getAttribute("factory-class", null);
					if (factoryClass == null) continue;

					ServiceResultProviderFactoryInterface factory = createServiceResultProviderFactory(factoryClass);
					if (factory != null) {
						getServiceManager().registerServiceResultProviderFactory(id, factory);
					} else {
						logger.warn("{} is not a valid Worker Factory. skip this information.", factoryClass);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Returns null on any reflection failure, so the caller skips only that entry.
	 */
	private ServiceResultProviderFactoryInterface createServiceResultProviderFactory(String factoryClass) {
		try {
			Class<?> clazz = Class.forName(factoryClass);
			return (ServiceResultProviderFactoryInterface) clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			logger.warn("exception occurs in creating ServiceResultProvider Factory with {} : {} {}", factoryClass, e.getClass().getSimpleName(), e.getMessage());
			return null;
		}
	}

	private void configureWorkers(Configuration configuration) {
		// Same pattern as the result providers: entries without an id or factory-class are
		// skipped, and an exception ends the loop.
		try {
			for (Configuration workersConfiguration : configuration.getChildren("workers")) {
				for (Configuration worker : workersConfiguration.getChildren("worker")) {
					String id = worker.getAttribute("id", null);
					if (id == null) continue;

					String factoryClass = worker.getAttribute("factory-class", null);
					if (factoryClass == null) continue;

					WorkerFactoryInterface factory = createWorkerFactory(factoryClass);
					if (factory != null) {
						getServiceManager().registerWorkerFactory(id, factory);
					} else {
						logger.warn("{} is not a valid Worker Factory. skip this information.", factoryClass);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
	}

	private WorkerFactoryInterface createWorkerFactory(String factoryClass) {
		try {
			// The two inner classes are non-static and bound to this server instance, so
			// reflection cannot build them with a no-argument constructor. Any class name
			// containing either simple name is mapped to them directly.
			if (factoryClass.contains("T3SimpleServerConfigurationWorker")) {
				return new T3SimpleServerConfigurationWorker();
			} else if (factoryClass.contains("LicenseInitializerWorker")) {
				return new LicenseInitializerWorker();
			} else {
				Class<?> clazz = Class.forName(factoryClass);
				return (WorkerFactoryInterface) clazz.getDeclaredConstructor().newInstance();
			}
		} catch (Exception e) {
			logger.warn("exception occurs in creating Worker Factory with {} : {} {}", factoryClass, e.getClass().getSimpleName(), e.getMessage());
			return null;
		}
	}

	private void configureServices(Configuration configuration) {
		// Stored before parsing, so the entry is present even if service parsing fails.
		configParameter.put("SERVICE_MANAGER", getServiceManager()); // 필수 항목 - 서비스 매니저를 등록한다.
		
		try {
			// The whole configuration as a map; makeInfoMap copies the referenced top-level
			// entries from it.
			Map<String, Object> configMap = configuration.toMap();

			for (Configuration servicesConfiguration : configuration.getChildren("services")) {
				for (Configuration serviceElement : servicesConfiguration.getChildren("service")) {
					String serviceId = serviceElement.getAttribute("id", null);
					if (serviceId == null) continue;

					String aliases = serviceElement.getAttribute("aliases", null);

					// 'init-step' xml 속성값이 있을 때, 다음을 수행 (1, 2, 3)
					int[] initSteps = new int[0]; // 35:67:88 과 같은 형태의 문자열을 파싱한 값
					// Without the attribute initSteps stays an empty array, so makeInfoMap always
					// receives a non-null array.
					String initStepStr = serviceElement.getAttribute("init-step");
					if (initStepStr != null) // 1. 'init-step' 속성값이 있을 때만 parsing 함
					{
						// ':' 로 구분된 문자열을 분리
						String[] split = initStepStr.split(":");
						initSteps = new int[split.length]; // 2. string 배열에서 길이 만큼 배열을 생성
						int s = split.length; // 3. int 배열에 string 값을 Integer로 변환하여 설정
						for (int i = 0; i < s; i++)
						{
							String e = split[i]; 
							// Parts that are not integers become -1; for example "35:x" gives {35,
							// -1}.
							initSteps[i] = ObjectUtil.toInteger(e, -1);
						}
					}

					// The declaration position is passed into each worker entry along with its id
					// and step, and the sorted map orders its keys.
					int cnt = 0;
					SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo = new TreeMap<ServiceWorkerEntry, Map<String, Object>>();
					// worker elements may sit inside a workers element or directly under the
					// service.
					Configuration workersElement = workersConfiguration(serviceElement);
					for (Configuration workerElement : workersElement.getChildren("worker")) {
						String workerId = workerElement.getAttribute("id", null);
						if (workerId == null) continue;

						int step = 0;
						// A missing or non-numeric step counts as 0.
						String stepStr = workerElement.getAttribute("step", "0");
						if (NumberUtil.isNumberString(stepStr)) {
							step = NumberUtil.toInteger(stepStr);
						}

						ServiceWorkerEntry workerEntry = new ServiceWorkerEntry(workerId, step, cnt++);
						Map<String, Object> elementMap = makeInfoMap(workerElement, initSteps, configMap, configuration);
						// When the map already holds an equal key, the later element replaces the
						// earlier one and only a warning is logged.
						Map<String, Object> prev = workersInfo.put(workerEntry, elementMap);
						if (prev != null) {
							logger.warn("find step duplication: {}-{}", serviceId, workerId);
						}
					}

					SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProvidersInfo = new TreeMap<ServiceWorkerEntry, Map<String, Object>>();
					// Result providers are read from output elements; their entries carry no
					// declaration position.
					for (Configuration resultProvidersElement : serviceElement.getChildren("output")) {
						for (Configuration resultProviderElement : resultProvidersElement.getChildren("result-provider")) {
							String resultProviderId = resultProviderElement.getAttribute("id", null);
							if (resultProviderId == null) continue;

							int step = 0;
							String stepStr = resultProviderElement.getAttribute("step", "0");
							if (NumberUtil.isNumberString(stepStr)) {
								step = NumberUtil.toInteger(stepStr);
							}

							ServiceWorkerEntry resultProviderEntry = new ServiceWorkerEntry(resultProviderId, step);
							Map<String, Object> elementMap = makeInfoMap(resultProviderElement, initSteps, configMap, configuration);
							Map<String, Object> prev = resultProvidersInfo.put(resultProviderEntry, elementMap);
							if (prev != null) {
								logger.warn("find step duplication: {}-{}", serviceId, resultProviderId);
							}
						}
					}

					// A service with no worker is not registered, even if it lists result
					// providers.
					if (workersInfo.isEmpty() == false) {
						getServiceManager().registerService(serviceId, aliases, initSteps, workersInfo, resultProvidersInfo);
					}
				}
			}
		} catch (Exception e) {
			// One failing service ends the loop, so later services in the configuration are not
			// registered.
			logger.warn(ExceptionUtils.getStackTrace(e));
			logger.warn("Service configuration is not valid");
		}
	}

	private Configuration workersConfiguration(Configuration configuration) {
		if (configuration.hasChild("workers")) {
			Configuration[] children = configuration.getChildren("workers");
			if (children != null && children.length != 0 && children[0] != null) {
				return children[0];
			} else {
				return configuration;
			}
		} else {
			return configuration;
		}
	}

	/**
	 * Builds a worker's or result provider's info map from its element, with a clone of the
	 * element under SERVICE_CONFIG. For each reference with a non-empty refer, for example "db",
	 * the map gets globalConfig's "db" entry under the same key, and the clone gets a copy of the
	 * first top-level db element. Engines, by contrast, copy every element with that name.
	 */
	private Map<String, Object> makeInfoMap(Configuration workerElement, int[] initStep, Map<String, Object> globalConfig, Configuration configuration) {
		Map<String, Object> elementMap = workerElement.toMap();
		Configuration cloneConfiguration = workerElement.cloneConfiguration();
		elementMap.put("SERVICE_CONFIG", cloneConfiguration);

		if (initStep == null) {
			return elementMap;
		}

		Object references = elementMap.get("references");
		if (references == null) {
			return elementMap;
		}

		for (Object refObj : Configuration.ConfigurationMapUtil.children(references, "reference")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> ref = (Map<String, Object>) refObj;
			String target = (String) ref.get("refer");
			if (target == null || "".equals(target)) continue;

			Object targetObject = globalConfig.get(target);
			if (targetObject != null) {
				elementMap.put(target, targetObject);
			}

			if (cloneConfiguration instanceof MutableConfiguration) {
				Configuration child = configuration.getChild(target);
				if (child != null) {
					((MutableConfiguration) cloneConfiguration).addChild(child.cloneConfiguration());
				}
			}
		}

		return elementMap;
	}

	/**
	 * The factory behind a worker that re-reads the configuration from disk and rebuilds services,
	 * then re-runs the subclass hooks and both init stages. It does not touch engines. An empty
	 * configuration only logs a warning. It returns the parameter unchanged and always reports
	 * RESULT_CODE_SUCCESS.
	 */
	public final class T3SimpleServerConfigurationWorker implements WorkerFactoryInterface {
		@Override
		public WorkerInterface createWorker() {
			return new WorkerInterface() {
				@Override
				public void configure(Map<String, ?> configParameter) {
				}

				@Override
				public Map<String, Object> work(Map<String, Object> parameter) {
					T3SimpleServerAbstract simpleServer = T3SimpleServerAbstract.this;
					Configuration configuration = simpleServer.getConfiguration();
					if (configuration == null || configuration.isEmpty()) {
						T3SimpleServerAbstract.logger.warn("cannot work ReadConfiguration - configuration is null!!");
					} else {
						// Services are registered again into the same service manager that already
						// holds the earlier ones.
						simpleServer.configureServiceInformation(configuration);
						simpleServer.configureOther(configuration);
						// configParameter stands in for workParameter in this call and in both
						// init-stage calls.
						simpleServer.initializeOther(simpleServer.configParameter, simpleServer.configParameter);
						simpleServer.runInitServices(simpleServer.configParameter, simpleServer.configParameter);
						simpleServer.runInitServices2(simpleServer.configParameter, simpleServer.configParameter);
					}
					return parameter;
				}

				@Override
				public boolean isServiceSucceed() {
					return true;
				}

				@Override
				public boolean workOnFail() {
					return false;
				}

				@Override
				public boolean isServiceComplete() {
					return false;
				}

				@Override
				public String getResultMessage() {
					return null;
				}

				@Override
				public String getResultCode() {
					return "RESULT_CODE_SUCCESS";
				}
			};
		}
	}

	/**
	 * The factory behind a worker that resets the shared license status and re-runs both init
	 * stages when the license was not in a good state before. configure must run before work,
	 * because it fetches the status object that the server's configure() stored in the information
	 * container.
	 */
	public final class LicenseInitializerWorker extends AbstractWorker implements WorkerFactoryInterface {
		private ServerLicenseStatus serverLicenseStatus;

		@Override
		public WorkerInterface createWorker() {
			// Each worker is a new instance of this inner class, bound to the same server.
			return new LicenseInitializerWorker();
		}

		@Override
		public void configure(Map<String, ?> configParams) {
			SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
			serverLicenseStatus = (ServerLicenseStatus) informationContainer.getInformation("SERVER_LICENSE_STATUS");
		}

		@Override
		public Map<String, Object> work(Map<String, Object> parameter) {
			// The previous state counts as good only when it was checked and not invalid.
			boolean previousLicenseSuccess = serverLicenseStatus.isLicenseChecked() && !serverLicenseStatus.isInvalid();
			serverLicenseStatus.clear();
			setSuccess(true);
			setResultMessage("SUCCESS");

			// The init stages run again only if the previous state was not good and the status,
			// after clear(), reports no valid license. For example, a status that was never
			// checked and has a count of 0 triggers the re-run.
			if (!previousLicenseSuccess && serverLicenseStatus.validLicenseCount() <= 0) {
				T3SimpleServerAbstract.logger.info("run init services after initializing license..");
				T3SimpleServerAbstract simpleServer = T3SimpleServerAbstract.this;
				simpleServer.runInitServices(simpleServer.configParameter, simpleServer.configParameter);
				simpleServer.runInitServices2(simpleServer.configParameter, simpleServer.configParameter);
			}
			return parameter;
		}
	}
}
