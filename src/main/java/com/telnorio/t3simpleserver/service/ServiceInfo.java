/*
 * Holds the definition of one service: its id, aliases, init steps, and the sorted worker and
 * result provider entries that Service turns into instances. The constructor stores the given maps
 * and array as they are. The nested builder collects entries into TreeMaps keyed by
 * ServiceWorkerEntry, so their sort order decides the run order.
 */
package com.telnorio.t3simpleserver.service;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServiceInfo {
    
    private final String          serviceId              ;
    private final String          aliases                ;
    private final int[]           initSteps              ;
    
    private final SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo            ;
    private final SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProvidersInfo    ;

    public ServiceInfo(String serviceId, SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo, SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProviderInfo) {
        // Leaves aliases and initSteps null.
        this(serviceId, workersInfo, resultProviderInfo, null, null);
    }

    public ServiceInfo(String serviceId, SortedMap<ServiceWorkerEntry, Map<String, Object>> workersInfo, SortedMap<ServiceWorkerEntry, Map<String, Object>> resultProviderInfo, String aliases, int[] initSteps) {
    	this.serviceId = serviceId;
        this.workersInfo = workersInfo;
        this.resultProvidersInfo = resultProviderInfo;
        this.aliases = aliases;
        this.initSteps = initSteps;
    }
    
	public Set<ServiceWorkerEntry> getWorkerEntries() {
	    // Returns an empty set instead of failing when no worker map was given.
	    return workersInfo!=null ? workersInfo.keySet() : Collections.emptySet();
	}

	String getServiceId () {
	    return this.serviceId;
	}

	String getAliases () {
	    return this.aliases;
	}
	
	SortedMap<ServiceWorkerEntry, Map<String, Object>> getWorkersInfo () {
	    return this.workersInfo;
	}
	
	SortedMap<ServiceWorkerEntry, Map<String, Object>> getResultProvidersInfo () {
	    return this.resultProvidersInfo;
	}

	int[] getInitSteps() {
		return this.initSteps;
	}

	public static ServiceInfoBuilder builder() {
		return new ServiceInfoBuilder();
	}


	public static class ServiceInfoBuilder {

		private String id;
		private String aliases;
		private int[] initSteps;
		/**
		 * Starts empty so build always yields a worker map; without a comparator the TreeMap needs
		 * Comparable ServiceWorkerEntry keys, and an entry comparing equal to an existing one
		 * replaces its config.
		 */
		private SortedMap<ServiceWorkerEntry, Map<String, Object>> workerEntryInfo = new TreeMap<>();
		/**
		 * Left null until a provider is added, which makes the resulting Service keep
		 * serviceResultProviders null and return successes unchanged.
		 */
		private SortedMap<ServiceWorkerEntry, Map<String, Object>> rtProviderInfo;

		public ServiceInfoBuilder setId(String serviceId) {
			this.id = serviceId;
			return this;
		}

		public ServiceInfoBuilder addWorkerEntryInfo(ServiceWorkerEntry workerEntry) {
			// Registers the entry with an empty, immutable config map, so configure uses only the
			// service-wide parameters for it.
			workerEntryInfo.put(workerEntry, Collections.emptyMap());
			return this;
		}

		public ServiceInfoBuilder addWorkerEntryInfo(ServiceWorkerEntry workerEntry, Map<String, Object> config) {
			workerEntryInfo.put(workerEntry, config);
			return this;
		}

		public ServiceInfoBuilder setWorkerEntryInfo(SortedMap<ServiceWorkerEntry, Map<String, Object>> workerEntries) {
			// Replaces the map instead of merging: entries added earlier are lost, and later add
			// calls write into the given map.
			workerEntryInfo = workerEntries;
			return this;
		}

		public ServiceInfoBuilder addResultProviderInfo(ServiceWorkerEntry rtProvider) {
			if (rtProviderInfo == null) {
				rtProviderInfo = new TreeMap<>();
			}
			rtProviderInfo.put(rtProvider, Collections.emptyMap());
			return this;
		}

		public ServiceInfoBuilder addResultProviderInfo(ServiceWorkerEntry rtProvider, Map<String, Object> config) {
			if (rtProviderInfo == null) {
				rtProviderInfo = new TreeMap<>();
			}
			rtProviderInfo.put(rtProvider, config);
			return this;
		}

		public ServiceInfoBuilder setResultProviderInfo(SortedMap<ServiceWorkerEntry, Map<String, Object>> rtProviders) {
			// Passing null here drops any providers added before.
			rtProviderInfo = rtProviders;
			return this;
		}

		public ServiceInfoBuilder setInitSteps(int[] initSteps) {
			this.initSteps = initSteps;
			return this;
		}

		public ServiceInfoBuilder setAliases(String aliases) {
			this.aliases = aliases;
			return this;
		}

		public ServiceInfo build() {
			// Passes the builder's maps and array without copying, so later builder calls still
			// change the built object.
			return new ServiceInfo(id, workerEntryInfo, rtProviderInfo, aliases, initSteps);
		}
	}
}
