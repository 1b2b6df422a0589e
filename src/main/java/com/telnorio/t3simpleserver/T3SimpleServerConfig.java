/*
 * Registers named worker factories, result-provider factories and service definitions on a
 * ServiceManager, where each service refers to its workers and providers only by the string key
 * used at registration. configureDefault takes the server, fetches its manager and sets up the
 * core entries plus four services. configureSimpleServer takes a manager and a Configuration
 * directly and sets up the database, email and job entries plus ten services, one of which copies
 * values out of the configuration. In both methods the factories are registered before the
 * services that name them. The class itself holds no state beyond its singleton reference, so each
 * call depends only on its arguments.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeIMProvider;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeIMTC1Provider;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeITC1Provider;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeITC1SProvider;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeITC1toITC1CrosstabDataProvider;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeITC1toITC2CrosstabDataProvider;
import com.telnorio.t3simpleserver.resultprovider.ResultTypeITC1toITC2toITC1CrosstabDataProvider;
import com.telnorio.t3simpleserver.service.ServiceInfo;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.service.ServiceWorkerEntry;
import com.telnorio.t3simpleserver.worker.CommandExecutorWorker;
import com.telnorio.t3simpleserver.worker.CommandRuntimeWorker;
import com.telnorio.t3simpleserver.worker.DBMergenceWorker;
import com.telnorio.t3simpleserver.worker.DBProcedureWorker;
import com.telnorio.t3simpleserver.worker.DBSelectionWorker;
import com.telnorio.t3simpleserver.worker.DatasourceInitializerWorker;
import com.telnorio.t3simpleserver.worker.EmailWorker;
import com.telnorio.t3simpleserver.worker.ExternalServiceRunWorker;
import com.telnorio.t3simpleserver.worker.ExternalSingleServiceRunWorker;
import com.telnorio.t3simpleserver.worker.GetJobWorker;
import com.telnorio.t3simpleserver.worker.InitializeJobScheduleWorker;
import com.telnorio.t3simpleserver.worker.InternalServiceRunWorker;
import com.telnorio.t3simpleserver.worker.LicenseValueWorker;
import com.telnorio.t3simpleserver.worker.PauseJobWorker;
import com.telnorio.t3simpleserver.worker.RegisterJobWorker;
import com.telnorio.t3simpleserver.worker.RemoveJobWorker;
import com.telnorio.t3simpleserver.worker.ResumeJobWorker;
import com.telnorio.t3simpleserver.worker.ScriptExecutorWorker;
import com.telnorio.t3simpleserver.worker.ServerRestartWorker;
import com.telnorio.t3simpleserver.worker.SimpleDBProcedureWorker;
import com.telnorio.t3simpleserver.worker.TC1IntersectWorker;
import com.telnorio.t3simpleserver.worker.TC1MergenceWorker;
import com.telnorio.t3simpleserver.worker.TC1MinusWorker;
import com.telnorio.t3simpleserver.worker.TC1UnionWorker;
import com.telnorio.t3simpleserver.worker.TerminateJobScheduleWorker;
import com.telnorio.t3simpleserver.worker.ValueExtractorWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton with a private constructor, so getInstance is the only way to reach the configuration
 * methods.
 */
public class T3SimpleServerConfig {
	/**
	 * Created eagerly when the class is loaded, so getInstance needs no null check or locking.
	 */
	private static T3SimpleServerConfig instance = new T3SimpleServerConfig();
	private T3SimpleServerConfig() {
	}

	/**
	 * Always returns the same object created at class load.
	 */
	public static T3SimpleServerConfig getInstance() {
		return instance;
	}

	/**
	 * The manager is read from the given server rather than passed in, so every registration below
	 * lands in that server's own manager.
	 */
	public void configureDefault(T3SimpleServerAbstract t3SimpleServer) {
		com.telnorio.t3simpleserver.service.ServiceManager serviceManager = t3SimpleServer.getServiceManager();

		// These two are inner-class instances created on the given server, so each is bound to
		// that server object; the entries below use constructor references instead, which build a
		// new object each time the factory is invoked.
		serviceManager.registerWorkerFactory("ConfigurationWorker", 
				t3SimpleServer.new T3SimpleServerConfigurationWorker());
		// The key here must equal LicenseInitializerWorker.class.getSimpleName(), which
		// registerInitializeLicenseService uses to refer to this factory.
		serviceManager.registerWorkerFactory("LicenseInitializerWorker", 
				t3SimpleServer.new LicenseInitializerWorker());
			
		// Several keys, such as "JythonExecutor" and "InternalServiceRunner", differ from their
		// class names, so any service that names them has to use the literal key rather than
		// getSimpleName.
		serviceManager.registerWorkerFactory("LicenseValueWorker", 
				LicenseValueWorker::new);
		serviceManager.registerWorkerFactory("JythonExecutor", 
				ScriptExecutorWorker::new);
		
		serviceManager.registerWorkerFactory("InternalServiceRunner", 
				InternalServiceRunWorker::new);
		serviceManager.registerWorkerFactory("ExternalServiceRunner", 
				ExternalServiceRunWorker::new);
		serviceManager.registerWorkerFactory("ExternalSingleServiceRunner", 
				ExternalSingleServiceRunWorker::new);
		serviceManager.registerWorkerFactory("ValueExtractor", 
				ValueExtractorWorker::new);
		serviceManager.registerWorkerFactory("TC1MergenceWorker", 
				TC1MergenceWorker::new);
		serviceManager.registerWorkerFactory("TC1MinusWorker", 
				TC1MinusWorker::new);
		serviceManager.registerWorkerFactory("TC1IntersectWorker", 
				TC1IntersectWorker::new);
		serviceManager.registerWorkerFactory("TC1UnionWorker", 
				TC1UnionWorker::new);
		serviceManager.registerWorkerFactory("ServerRestartWorker", 
				ServerRestartWorker::new);

		serviceManager.registerWorkerFactory("CommandRuntimeWorker", 
				CommandRuntimeWorker::new);		
		serviceManager.registerWorkerFactory("CommandExecutorWorker", 
				CommandExecutorWorker::new);
		
		// Result providers go through a separate registration call from workers, and each key
		// equals the class's simple name, which is what registerGetLicenseValuesService and
		// registerGetJobService pass.
		serviceManager.registerServiceResultProviderFactory("ResultTypeIMTC1Provider",
				ResultTypeIMTC1Provider::new);
		serviceManager.registerServiceResultProviderFactory("ResultTypeITC1Provider",
				ResultTypeITC1Provider::new);
		serviceManager.registerServiceResultProviderFactory("ResultTypeITC1SProvider",
				ResultTypeITC1SProvider::new);
		serviceManager.registerServiceResultProviderFactory("ResultTypeIMProvider",
				ResultTypeIMProvider::new);
		serviceManager.registerServiceResultProviderFactory("ResultTypeITC1toITC1CrosstabDataProvider",
				ResultTypeITC1toITC1CrosstabDataProvider::new);
		serviceManager.registerServiceResultProviderFactory("ResultTypeITC1toITC2CrosstabDataProvider",
				ResultTypeITC1toITC2CrosstabDataProvider::new);
		serviceManager.registerServiceResultProviderFactory("ResultTypeITC1toITC2toITC1CrosstabDataProvider",
				ResultTypeITC1toITC2toITC1CrosstabDataProvider::new);
		
		// Register service definitions
		registerReadConfigurationService(serviceManager);
		// These service registrations come after all the factory registrations above, so every
		// name a service refers to has already been registered by the time the service is added.
		registerInitializeLicenseService(serviceManager);
		registerGetLicenseValuesService(serviceManager);
		registerRestartServerService(serviceManager);
	}

	/**
	 * Unlike configureDefault, this method takes no server object; the Configuration is read only
	 * by registerInitDatasourceService.
	 */
	public void configureSimpleServer(com.telnorio.t3simpleserver.service.ServiceManager serviceManager, Configuration configuration) {
		serviceManager.registerWorkerFactory("DatasourceInitializer", DatasourceInitializerWorker::new);
		serviceManager.registerWorkerFactory("DBSelectionWorker", DBSelectionWorker::new);
		serviceManager.registerWorkerFactory("DBMergenceWorker", DBMergenceWorker::new);
		serviceManager.registerWorkerFactory("DBProcedureWorker", DBProcedureWorker::new);
		// "SimpleDBProcedureWorker" and "EmailWorker" match their classes' simple names, which the
		// RunProcedure and SendEmail services rely on.
		serviceManager.registerWorkerFactory("SimpleDBProcedureWorker", SimpleDBProcedureWorker::new);
		
		serviceManager.registerWorkerFactory("EmailWorker", EmailWorker::new);
		
		// The job keys drop the "Worker" suffix of their classes, so the job services below refer
		// to them by literal strings.
		serviceManager.registerWorkerFactory("InitializeJobSchedule", InitializeJobScheduleWorker::new);
		serviceManager.registerWorkerFactory("TerminateJobSchedule", TerminateJobScheduleWorker::new);
		serviceManager.registerWorkerFactory("PauseJob", PauseJobWorker::new);
		serviceManager.registerWorkerFactory("ResumeJob", ResumeJobWorker::new);
		serviceManager.registerWorkerFactory("GetJob", GetJobWorker::new);
		serviceManager.registerWorkerFactory("RegisterJob", RegisterJobWorker::new);
		serviceManager.registerWorkerFactory("RemoveJob", RemoveJobWorker::new);
		
		// Register service definitions
		registerInitDatasourceService(serviceManager, configuration);		
		registerRunProcedureService(serviceManager);
		registerSendEmailService(serviceManager);
		registerInitializeJobScheduleService(serviceManager);
		registerTerminateJobScheduleService(serviceManager);
		registerPauseJobService(serviceManager);
		registerResumeJobService(serviceManager);
		registerGetJobService(serviceManager);
		registerRegisterJobService(serviceManager);
		registerRemoveJobService(serviceManager);
	}
	
	/**
	 * A literal key is used because the factory it refers to is an instance of
	 * T3SimpleServerConfigurationWorker, whose simple name differs from "ConfigurationWorker".
	 */
	private void registerReadConfigurationService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("ReadConfiguration")
				.addWorkerEntryInfo(new ServiceWorkerEntry("ConfigurationWorker", 1))
				.build()
				);
	}

	/**
	 * getSimpleName on a nested class returns only the inner name, "LicenseInitializerWorker"
	 * without the outer class, which matches the key registered in configureDefault.
	 */
	private void registerInitializeLicenseService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("InitializeLicense")
				.addWorkerEntryInfo(new ServiceWorkerEntry(
						T3SimpleServerAbstract.LicenseInitializerWorker.class.getSimpleName(), 1))
				.build()
				);
	}
	
	/**
	 * Builds a three-level map, config → "parameters" → "parameter" → {step: "1", map-key:
	 * "MAPDATA"}, with all leaf values stored as strings.
	 */
	private void registerGetLicenseValuesService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("step", "1");
		parameter.put("map-key", "MAPDATA");
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("parameter", parameter);
		
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("parameters", parameters);
		
		// The nested config is attached to the result-provider entry only; the worker entry is
		// added without a config.
		serviceManager.registerService(
				ServiceInfo.builder().setId("GetLicenseValues")
				.addWorkerEntryInfo(new ServiceWorkerEntry(
						LicenseValueWorker.class.getSimpleName(), 1))
				.addResultProviderInfo(new ServiceWorkerEntry(
						ResultTypeIMProvider.class.getSimpleName(), 1), config).build()
				);
	}

	/**
	 * This config is a flat single-key map attached to the worker entry, unlike the nested shape
	 * given to result providers.
	 */
	private void registerRestartServerService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("script-file", "server");
		serviceManager.registerService(
				ServiceInfo.builder().setId("RestartServer")
				.addWorkerEntryInfo(new ServiceWorkerEntry(
						ServerRestartWorker.class.getSimpleName(), 0), config)
				.build()
				);
	}
	
	/**
	 * SimpleDBProcedureWorker.class.getSimpleName() yields "SimpleDBProcedureWorker", the key
	 * registered in configureSimpleServer, so renaming that class changes this reference but not
	 * the literal key.
	 */
	private void registerRunProcedureService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("RunProcedure")
				.addWorkerEntryInfo(new ServiceWorkerEntry(
						SimpleDBProcedureWorker.class.getSimpleName(), 0))
				.build()
				);
	}
	
	/**
	 * As with RunProcedure, the reference comes from the class name and must stay equal to the
	 * literal "EmailWorker" key.
	 */
	private void registerSendEmailService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("SendEmail")
				.addWorkerEntryInfo(new ServiceWorkerEntry(
						EmailWorker.class.getSimpleName(), 0))
				.build()
				);
	}
	
	/**
	 * Each job service from here down has the same id as the worker key it names.
	 */
	private void registerInitializeJobScheduleService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("InitializeJobSchedule")
				.addWorkerEntryInfo(new ServiceWorkerEntry("InitializeJobSchedule", 0))
				.build()
				);
	}
	
	private void registerTerminateJobScheduleService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("TerminateJobSchedule")
				.addWorkerEntryInfo(new ServiceWorkerEntry("TerminateJobSchedule", 0))
				.build()
				);
	}
	
	private void registerPauseJobService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("PauseJob")
				.addWorkerEntryInfo(new ServiceWorkerEntry("PauseJob", 0))
				.build()
				);
	}
	
	private void registerResumeJobService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("ResumeJob")
				.addWorkerEntryInfo(new ServiceWorkerEntry("ResumeJob", 0))
				.build()
				);
	}
	
	/**
	 * Same nested shape as GetLicenseValues, but the innermost map holds step "1", column-data
	 * "COLUMN" and table-data "TABLEDATA", and the config goes to the ResultTypeITC1Provider
	 * entry.
	 */
	private void registerGetJobService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("step", "1");
		parameter.put("column-data", "COLUMN");
		parameter.put("table-data", "TABLEDATA");
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("parameter", parameter);
		
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("parameters", parameters);
		
		serviceManager.registerService(
				ServiceInfo.builder().setId("GetJob")
				.addWorkerEntryInfo(new ServiceWorkerEntry("GetJob", 1))
				.addResultProviderInfo(new ServiceWorkerEntry(
						ResultTypeITC1Provider.class.getSimpleName(), 1), config).build()
				);
	}
	
	/**
	 * Registers a single worker entry with no config or result provider; the numeric argument is
	 * passed through exactly as written.
	 */
	private void registerRegisterJobService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("RegisterJob")
				.addWorkerEntryInfo(new ServiceWorkerEntry("RegisterJob", 10))
				.build()
				);
	}
	
	private void registerRemoveJobService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager) {
		serviceManager.registerService(
				ServiceInfo.builder().setId("RemoveJob")
				.addWorkerEntryInfo(new ServiceWorkerEntry("RemoveJob", 1))
				.build()
		);
	}
	
	/**
	 * Copies only the "data-sources" and "queries" entries from the configuration's map into a
	 * fresh map for the DatasourceInitializer entry; all other configuration keys are left out.
	 */
	private void registerInitDatasourceService(com.telnorio.t3simpleserver.service.ServiceManager serviceManager, Configuration configuration) {
		Map<String, Object> configMap = configuration.toMap();
		Map<String, Object> workConfig = new HashMap<String, Object>();
		Object dataSources = configMap.get("data-sources");
		// Map.get returns null both for an absent key and for a key mapped to null, so in either
		// case the entry is left out of workConfig rather than stored as null.
		if (dataSources != null)
			workConfig.put("data-sources", dataSources);
		Object qeuries = configMap.get("queries");
		if (qeuries != null)
			workConfig.put("queries", qeuries);
		// If the configuration has neither key, workConfig is passed as an empty map, not null.
		// This is the only service in the file that sets init steps, using the single value 10.
		serviceManager.registerService(
				ServiceInfo.builder().setId("InitDatasource")
				.addWorkerEntryInfo(new ServiceWorkerEntry("DatasourceInitializer", 0), workConfig)
				.setInitSteps(new int[]{10}).build()
				);
	}
	
}
