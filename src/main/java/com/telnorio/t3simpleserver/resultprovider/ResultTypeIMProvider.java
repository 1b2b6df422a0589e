/*
 * Turns a raw service result map into IM-type content. configure reads each "parameter" under
 * "parameters" into an entry holding a map key, a comma-separated list of data keys and an
 * optional step, and keeps the entries sorted by step and then by configuration order. appliable
 * reports whether a successful result holds, for some entry, its map key or all of its data keys.
 * getServiceResult takes the first such entry and passes either the map found under the map key or
 * a new map built from the data keys to createIMTypeContent.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3series.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class ResultTypeIMProvider implements ServiceResultProviderInterface, ServiceResultProviderFactoryInterface {
	public static final String ELEMENT_PARAMETERS = "parameters";
	public static final String ELEMENT_PARAMETER = "parameter";
	
	public static final String KEY_MAP = "map-key";
	public static final String KEYS_DATA = "data-keys";

	/**
	 * Entries compare by step, and entries of the same step keep the order of the configuration.
	 */
	private SortedSet<ProviderKeyEntry> providerKeyEntries = new TreeSet<ProviderKeyEntry>();
	
	/**
	 * The new instance starts with no entries and must be configured on its own.
	 */
	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new ResultTypeIMProvider();
	}

	@Override
	public void configure(Map<String, ?> configParams) {
		List<Object> children = Configuration.ConfigurationMapUtil.children(configParams, ResultTypeIMProvider.ELEMENT_PARAMETERS);

		for (Object child : children) {
			List<Object> parameterList = Configuration.ConfigurationMapUtil.children(child, ResultTypeIMProvider.ELEMENT_PARAMETER);
			for (Object eachPparameter : parameterList) {
				String keyMap = Configuration.ConfigurationMapUtil.attribute(eachPparameter, KEY_MAP);
				String keysData = Configuration.ConfigurationMapUtil.attribute(eachPparameter, KEYS_DATA);
				
				// A parameter needs at least one of map-key and data-keys.
				if("".equals(keyMap) && "".equals(keysData))
					continue;
				
				String stepString = Configuration.ConfigurationMapUtil.attribute(eachPparameter, "step");
				// A missing or non-numeric step becomes 0. Example: steps "2", "x" and "1" give
				// the entry order 0, 1, 2.
				int step = 0;
				if (NumberUtil.isNumberString(stepString))
					step = NumberUtil.toInteger(stepString);

				ProviderKeyEntry providerKeyEntry = new ProviderKeyEntry(keyMap, keysData, step);
				providerKeyEntries.add(providerKeyEntry);
			}
		}
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		if(success) {
			for(ProviderKeyEntry each : providerKeyEntries) {
				// For each entry the map key is tried before the data keys, and the first entry
				// that matches either way decides.
				if(result.containsKey(each.getMapKey())) {
					return true;
				} else {
					if(each.existAllDataKeys(result)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode, String resultMessage) {
		// If no entry matches, this empty map goes out as the map data.
		Map<String, Object> mapData = new HashMap<String, Object>();;

		for (ProviderKeyEntry each : providerKeyEntries) {
			if(result.containsKey(each.getMapKey())) {
				// Unchecked cast: the value under the map key must be a Map, and it replaces the
				// empty map.
				mapData = (Map<String, Object>)result.get(each.getMapKey());
				break;
			} else {
				if(!each.existAllDataKeys(result))
					continue;

				for(String eachDataKey : each.getDataKeys()) {
					// Copies only the listed keys. Example: data-keys "a,b" with result {a=1, b=2,
					// c=3} gives {a=1, b=2}.
					mapData.put(eachDataKey, result.get(eachDataKey));
				}
				break;
			}
		}

		return ServiceResultContentOperator.createIMTypeContent(success, resultCode, resultMessage, mapData);
	}

	static class ProviderKeyEntry implements Comparable<ProviderKeyEntry> {
		/**
		 * Static and atomic, so every entry made in the process gets its own increasing number;
		 * only the relative order matters.
		 */
		private static final AtomicInteger ORDER = new AtomicInteger();
		private final String mapKey;
		private final String[] dataKeys;
		private final int step;
		private final int order = ORDER.getAndIncrement();

		public ProviderKeyEntry(String mapKey, String dataKeys, int step) {
			this.mapKey = mapKey;
			// An empty data-keys attribute becomes null, which existAllDataKeys treats as no
			// match.
			this.dataKeys = !"".equals(dataKeys) ? StringUtil.split2Array(dataKeys, ",") : null;
			this.step = step;
		}

		@Override
		public int compareTo(ProviderKeyEntry o) {
			if (this.step < o.step)
				return -1;
			else if (this.step > o.step)
				return 1;

			return Integer.compare(this.order, o.order); // equal steps: the one made first comes first
		}
		
		public String getMapKey() {
			return this.mapKey;
		}
		
		public String[] getDataKeys() {
			return this.dataKeys;
		}

		/**
		 * True only when the data-key list is set and the target holds every key in it.
		 */
		public boolean existAllDataKeys(Map<String, Object> target) {
			if (this.getDataKeys() == null)
				return false;

			for (String eachDataKey : this.getDataKeys()) {
				if (!target.containsKey(eachDataKey)) {
					return false;
				}
			}
			return true;
		}
	}

}
