/*
 * Builds the data sources and query definitions once, at configuration time, and publishes them to
 * other workers. configure creates a fresh DataSourceManager and fills it from the same
 * configuration map, first with data sources and then with queries. It stores the manager back
 * through ConfigParameterUtil, where DBWorkerAbstract.configure reads it with
 * getDataSourceManager. work only reports success. The private remote path would instead fetch
 * data-source definitions from another service through the platform adapter and register them on a
 * given manager.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.InitializationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.data.DataSourceConfigurationReader;
import com.telnorio.t3simpleserver.data.DataSourceManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceInitializerWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(DatasourceInitializerWorker.class);
	
	@Override
	public WorkerInterface createWorker() {
		return new DatasourceInitializerWorker();
	}
	
	@Override
	public void configure(Map<String, ?> map) throws ConfigurationException {
		// A new manager is built on each call, so nothing carries over from an earlier configure.
		DataSourceManager dataSourceManager = new DataSourceManager();
		
		DataSourceConfigurationReader.configureDataSources(map, dataSourceManager);

		DataSourceConfigurationReader.configureQuery(map, dataSourceManager);
		
		// This must run before any DB worker configures from this map, because those workers look
		// the manager up rather than create one.
		ConfigParameterUtil.setDataSourceManager(map, dataSourceManager);
	}
	
	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		// configuration 단계에서 필요한데이터 소스를 설정했으므로 별도의 업무를 처리하지 않음.
		setSuccess(true);
		setResultMessage("SUCCESS");
		// Returns the incoming parameter map unchanged, since all setup happened in configure.
		return parameter;
	}
	
	/**
	 *  현재 호출하는 곳이 없음.
	 *  data-engine 에 요청하여 받은 데이터 소스 구성 정보를 등록한다.
	 */
	@SuppressWarnings("unused")
	private void configureRemoteDatasource(Map<String, ?> map, DataSourceManager dataSourceManager) {
		Map<String, Object> message;
		String SERVICE_ID = "service-id", 
				ENGINE_ID = "id",
				RESULT_KEY = "result-key";

		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(map);
		
		// Without an information container or a registered adapter the remote service cannot be
		// reached, so the method returns without registering anything.
		if ( informationContainer != null ) {

			PlatformAdaptorAbstract adapter = (PlatformAdaptorAbstract) informationContainer.getInformation("PLATFORM_ADPTER");
			
			if ( adapter == null ) {
				return;
			}
			
			Object dataEngineInformation = Configuration.ConfigurationMapUtil.firstChild(map, "data-info");
			
			Object serviceId = Configuration.ConfigurationMapUtil.firstChild(dataEngineInformation, SERVICE_ID);
			Object engineId = Configuration.ConfigurationMapUtil.firstChild(dataEngineInformation, ENGINE_ID);
			Object resultKeyTemp = Configuration.ConfigurationMapUtil.firstChild(dataEngineInformation, RESULT_KEY);
			
			serviceId = Configuration.ConfigurationMapUtil.value(serviceId, SERVICE_ID);
			engineId = Configuration.ConfigurationMapUtil.value(engineId, ENGINE_ID);
			Object resultKey = Configuration.ConfigurationMapUtil.value(resultKeyTemp, RESULT_KEY);
			
			// service-id, id and result-key must all be present and non-blank, otherwise nothing
			// is requested.
			if ( serviceId == null || engineId == null || resultKey == null ) {
				return;
			}
			
			if ( "".equals(serviceId.toString().trim()) || "".equals(engineId.toString().trim()) || "".equals(resultKey.toString().trim()) ) {
				return;
			}
			
			logger.info("configure datasources from data-engine [{}#{}]", serviceId, engineId);
			
			// The request carries an empty content map. The reply is read below as a map, under
			// result-key, from data-source id to that source's settings.
			message = MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(), adapter.getId(), engineId.toString(), serviceId.toString(), "request to datasource-info", new HashMap<String,Object>());
			
			Map<String,Object> datasourceInfos = adapter.doSyncService(message);
			
			if ( datasourceInfos == null ) {
				logger.warn("service fails : {}#{} is not ready", serviceId, engineId);
				return;
			}
	
			try {
				
				if ( MessageOperator.isValidMessage(false, datasourceInfos) ) {
					
					Map<String, Map<String,?>> contents = (Map<String, Map<String,?>>) MessageOperator.getContents(datasourceInfos);
					
					Map<String,?> infos = contents.get(resultKey.toString());
					
					// Each id and settings pair is registered on the given manager. A reply
					// lacking the result key surfaces here as a NullPointerException, which is
					// caught below.
					for ( String id : infos.keySet() ) {
						
						Map<String,?> info = (Map<String,?>) infos.get(id);
						
						logger.info("configure datasource [{}] from data-engine", id);
						logger.trace("configure datasource [{}] from data-engine : {}", id, info);
						
						DataSourceConfigurationReader.registerDatasource(dataSourceManager, info, id);
					}
				}
				else {
					logger.warn("service fails : maybe result of {}#{} has invalid message contents", serviceId, engineId);
					logger.warn("service fails : {}", datasourceInfos);
				}
			} catch ( ClassCastException | NullPointerException | InitializationException e ) {
				logger.warn(ExceptionUtils.getStackTrace(e));
			}
		}
	}
}
