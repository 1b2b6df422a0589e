/*
 * Static accessors for objects shared through a worker's configuration map. The service manager,
 * service configuration and information container are read directly from map entries. The data
 * source manager, platform adaptor, mail servers and any other keyed value are read from or
 * written to that container. Getters return null when the container is absent, and setters then do
 * nothing.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.notification.EmailSender;
import com.telnorio.t3simpleserver.data.DataSourceManager;
import com.telnorio.t3simpleserver.service.ServiceManager;

import java.util.Map;

public class ConfigParameterUtil {

	public static final String MAIL_SERVER = "MAIL_SERVER";
	
	/**
	 * Throws so the class can only be used through its static methods.
	 */
	private ConfigParameterUtil() {
		throw new IllegalStateException("Utility class");
	}
	
	public static SingleInformationContainer getInformationContainer(Map<String, ?> configParams) {
		// The cast throws ClassCastException if the entry holds another type; a missing entry
		// gives null.
		return (SingleInformationContainer) (configParams.get("INFORMATION_CONTAINER"));
	}
	
	public static ServiceManager getServiceManager(Map<String, ?> configParams) {
		return (ServiceManager) (configParams.get("SERVICE_MANAGER"));
	}
	
	public static DataSourceManager getDataSourceManager(Map<String, ?> configParams) {
		SingleInformationContainer informationContainer = getInformationContainer(configParams);
		
		if(informationContainer == null) {
			return null;
		}
		
		// Read under the same key that setDataSourceManager writes.
		return (DataSourceManager) informationContainer.getInformation("DataSourceManager");
	}
	
	public static void setDataSourceManager(Map<String, ?> configParams, DataSourceManager dataSourceManager) {
		// A null manager is ignored, so this call never clears a manager already in the container.
		if(dataSourceManager == null) {
			return;
		}
		
		SingleInformationContainer informationContainer = getInformationContainer(configParams);
		
		if(informationContainer == null) {
			return;
		}
		
		informationContainer.addInformation("DataSourceManager", dataSourceManager);
	}
	
	public static Object getInformation(Map<String, ?> configParams, String key) {
		SingleInformationContainer informationContainer = getInformationContainer(configParams);
		
		if(informationContainer == null) {
			return null;
		}
		
		return informationContainer.getInformation(key);
	}
	
	public static Configuration getServiceConfiguration(Map<String, ?> configParams) {
		return (Configuration) (configParams.get("SERVICE_CONFIG"));
	}
	
	public static PlatformAdaptorAbstract getServerAdapter(Map<String, ?> configParams) {
		SingleInformationContainer informationContainer = getInformationContainer(configParams);

		if(informationContainer != null) {
			return (PlatformAdaptorAbstract) informationContainer.getInformation("PLATFORM_ADPTER");
		}
		
		return null;
	}
	
	public static void setMailServers(Map<String, ?> configParams, Map<String, EmailSender> mailServerMap) {
		SingleInformationContainer informationContainer = getInformationContainer(configParams);
		
		if(informationContainer == null) {
			return;
		}
		
		// Stored under the MAIL_SERVER key that getMailServers reads back.
		informationContainer.addInformation(MAIL_SERVER, mailServerMap);
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, EmailSender> getMailServers(Map<String, ?> configParams) {
		SingleInformationContainer informationContainer = getInformationContainer(configParams);
		
		if(informationContainer == null) {
			return null;
		}
		
		return (Map<String, EmailSender>) informationContainer.getInformation(MAIL_SERVER);
	}
	
}
