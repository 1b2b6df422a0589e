/*
 * Keeps the registry of service definitions, their aliases, two step-ordered tables of start-up
 * services, and the worker and result-provider factories keyed by id, and builds Service objects
 * from it. registerService stores a ServiceInfo. When the id is already known, it first removes
 * that id's init-step and alias entries so the new definition replaces them. getService and the
 * init-service getters resolve an id directly or through an alias. They then pass the stored
 * worker and result-provider maps, together with this manager, to Service factory methods.
 */
package com.telnorio.t3simpleserver.service;

import com.telnorio.t3simpleserver.T3SimpleServerAbstract;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderFactoryInterface;
import com.telnorio.t3simpleserver.worker.LicenseWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManager {

	public static final String SERVICE_MANAGER = "SERVICE_MANAGER";
	
	private final Logger logger = LoggerFactory.getLogger(ServiceManager.class);

    private Map<String, ServiceInfo> serviceInfos = new HashMap<String, ServiceInfo>();
    /**
     * Maps an alias name to the real service id. registerService fills it from the
     * semicolon-separated alias string, and lookups consult it only when a direct id lookup
     * misses.
     */
    private Map<String, String> serviceAliases = new HashMap<String, String>();
    /**
     * Maps an init step to a service id, for services whose first non-negative init step sits at
     * array index 0. As a TreeMap it yields values in ascending step order, which is the order
     * getInitServices builds them in.
     */
    private Map<Integer, String> initServices = new TreeMap<Integer, String>();
    /**
     * Works like initServices, but for services whose first non-negative init step is at any index
     * after 0.
     */
    private Map<Integer, String> initServices2 = new TreeMap<Integer, String>();
	private Map<String, WorkerFactoryInterface> workerFactories = new HashMap<String, WorkerFactoryInterface>();
	private Map<String, ServiceResultProviderFactoryInterface> serviceResultProviderfactories = new HashMap<String, ServiceResultProviderFactoryInterface>();
    
    private final T3SimpleServerAbstract serviceHolder;

	public ServiceManager(T3SimpleServerAbstract holder) {
		this.serviceHolder = holder;
	}
	
	T3SimpleServerAbstract getServiceHolder() {
		return serviceHolder;
	}
	
	/**
	 * Returns the live map, not a copy, so callers see and can change the registered services.
	 */
	public Map<String, ServiceInfo> getServiceInfos() {
		return serviceInfos;
	}
	
	public WorkerFactoryInterface getWorkerFactory(String id) {
		return workerFactories.get(id);
	}
	
	public ServiceResultProviderFactoryInterface getServiceResultProviderFactory(String id) {
		return serviceResultProviderfactories.get(id);
	}
	
	/**
	 * Resolves serviceId through getServiceInfo (id first, then alias) and returns null after a
	 * warning when neither matches. The dispatcher only chooses the factory method and is not
	 * passed on: makeService for a T3SimpleServerAbstract, makePureService otherwise.
	 */
	public Service getService(String serviceId
			, Map<String, ?> configParameter, Map<String, Object> workParameter
			, ServiceDispatcher serviceDispatcher) {
		
		ServiceInfo serviceInformation = getServiceInfo(serviceId);
		if (serviceInformation == null) {
			logger.warn("cannot find sevice: {}", serviceId);
			return null;
		}
		
		if (serviceDispatcher instanceof T3SimpleServerAbstract) {
			return Service.makeService(serviceInformation.getServiceId(), serviceInformation.getWorkersInfo(), serviceInformation.getResultProvidersInfo()
					, this, configParameter, workParameter);
		}else {
			return Service.makePureService(serviceInformation.getServiceId(), serviceInformation.getWorkersInfo(), serviceInformation.getResultProvidersInfo()
					, this, configParameter, workParameter);
		}
	}
	
	/**
	 * Returns true only when at least one service and at least one worker factory are registered;
	 * result-provider factories are not counted.
	 */
	public boolean hasService() {
		return !serviceInfos.isEmpty() && !workerFactories.isEmpty();
	}
	
	/**
	 * A later registration under the same id replaces the earlier factory; the redefinition is
	 * only logged.
	 */
	public void registerWorkerFactory(String id, WorkerFactoryInterface factory) {
		logger.info("{} worker factory register {}", serviceHolder.getId(), id);
		if (workerFactories.containsKey(id)) {
			logger.info("{} worker is re-defined {}", id, factory.toString());
		}
		workerFactories.put(id, factory);
	}

	/**
	 * Unlike worker factories, a replaced provider factory is overwritten without any redefinition
	 * log.
	 */
	public void registerServiceResultProviderFactory(String id, ServiceResultProviderFactoryInterface factory) {
		logger.info("{} service result provider factory register {}", serviceHolder.getId(), id);
		serviceResultProviderfactories.put(id, factory);
	}

	public void registerService(String serviceId, String aliases, int[] initSteps
			, SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo
			, SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProvidersInfo) {
		
		registerService(new ServiceInfo(serviceId, workersInfo, resultProvidersInfo, aliases, initSteps));
	}

	public void registerService(ServiceInfo serviceInfo) {

		String serviceId = serviceInfo.getServiceId();
		int[] initSteps = serviceInfo.getInitSteps();
		SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo = serviceInfo.getWorkersInfo();

		logger.info("{} service register: {}, init step: {}", new Object[] {serviceHolder.getId()
				, serviceId, (initSteps == null ? "" : Arrays.toString(initSteps))});
		logger.debug("service workers: {}, workersInfo: {}", serviceId, workersInfo);

		// The cleanup runs before serviceInfos.put, so old init-step and alias entries pointing at
		// this id are removed first; the old ServiceInfo itself is simply overwritten.
		if (serviceInfos.containsKey(serviceId)) {
			logger.info("{} service is re-defined", serviceId);
			// Delete init services
			Iterator<Map.Entry<Integer, String>> it = initServices.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> entry = it.next();
				if (serviceId.equals(entry.getValue())) {
					it.remove();
				}
			}
			it = initServices2.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> entry = it.next();
				if (serviceId.equals(entry.getValue())) {
					it.remove();
				}
			}
			// Delete service aliases
			Iterator<Map.Entry<String, String>> aliasIterator = serviceAliases.entrySet().iterator();
			while (aliasIterator.hasNext()) {
				Map.Entry<String, String> entry = aliasIterator.next();
				if (serviceId.equals(entry.getValue())) {
					aliasIterator.remove();
				}
			}
		}

		serviceInfos.put(serviceId, serviceInfo);

		// Only the first non-negative entry of initSteps is used, and its array index picks the
		// table. Example: {-1, 3} skips -1, puts the service at step 3 of initServices2 and stops;
		// {0, 5} uses step 0 of initServices and ignores 5. A step that is already taken keeps its
		// earlier owner, and only a warning is logged.
		if (initSteps != null) {
			int s = initSteps.length;
			for(int i = 0; i < s; i++) {
				int initStep = initSteps[i];
				if (initStep > -1) {
					Map<Integer, String> initServicesLocal = (i == 0) ? initServices : initServices2;
					if (initServicesLocal.containsKey(initStep)) {
						logger.warn("{} has initial service with step {}. but {} is already registered with this step."
								, new Object[] {serviceId, initStep, initServicesLocal.get(initStep)});
					} else {
						initServicesLocal.put(initStep, serviceId);
					}
					break;
				}
			}
		} 

		// Aliases are split on ';', trimmed, and blanks are skipped; for example " a ; ;b" yields
		// a and b. An alias already in the alias table, or equal to a registered service id, is
		// rejected with a warning, so the first claim wins.
		String aliases = serviceInfo.getAliases();
		if (aliases != null) {
			String[] split = aliases.split(";");
			for (String aliase : split) {
				if (aliase == null || aliase.trim().isEmpty()) {
					continue;
				}

				aliase = aliase.trim();

				if (serviceAliases.containsKey(aliase)) {
					logger.warn("alias {} is already defined in aliases table.", aliase);
				} else if (serviceInfos.containsKey(aliase)) {
					logger.warn("alias {} is already defined in service table.", aliase);
				} else {
					serviceAliases.put(aliase, serviceId);
					logger.info("service alias: {} -> {}", serviceId, aliase);
				}
			}
		}
	}
	
	public List<Service> getInitServices(Map<String, Object> configParameter, Map<String, Object> workParameter) {
		return getInitServicesLocal(initServices, configParameter, workParameter);
	}
	
	public List<Service> getInitServices2(Map<String, Object> configParameter, Map<String, Object> workParameter) {
		return getInitServicesLocal(initServices2, configParameter, workParameter);
	}
	
	/**
	 * Builds services in the map's iteration order, which is ascending step for the TreeMaps
	 * passed by the two getters, and skips ids that no longer resolve. Only the worker map is
	 * passed to makeInitService, so result providers play no part in init services.
	 */
	public List<Service> getInitServicesLocal(Map<Integer, String> initSvces, Map<String, Object> configParameter, Map<String, Object> workParameter) {
		List<Service> services = new ArrayList<Service>();
		
		Collection<String> initServiceIds = initSvces.values();
		for (String serviceId : initServiceIds) {
			ServiceInfo serviceInformation = getServiceInfo(serviceId);
			if (serviceInformation == null) {
				continue;
			}
			
			Service initService = Service.makeInitService(serviceInformation.getServiceId(), serviceInformation.getWorkersInfo(), this, configParameter, workParameter);
			services.add(initService);
		}
		
		return services;
	}
	
	/**
	 * Creates a new LicenseWorker on every call instead of reusing one.
	 */
	public WorkerInterface getLicenseWorker() {
		return new LicenseWorker("LicenseServer");
	}
	
	/**
	 * A direct id match wins over an alias of the same name; returns null when neither matches.
	 */
	private ServiceInfo getServiceInfo(String serviceId) {
		ServiceInfo serviceInformation = serviceInfos.get(serviceId);
		if (serviceInformation == null) {
			String actual = serviceAliases.get(serviceId);
			if (actual != null) {
				serviceInformation = serviceInfos.get(actual);
			}
		}
		
		return serviceInformation;
	}
}
