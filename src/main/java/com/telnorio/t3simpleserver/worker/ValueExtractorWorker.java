/*
 * Copies values found anywhere in the nested parameter structure to top-level keys. configure
 * collects id-to-name pairs from the value children. work searches the parameter map through maps,
 * collections and arrays for each id, and stores the first non-null hit under its target name.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueExtractorWorker extends AbstractWorker implements WorkerFactoryInterface {

	private static final Logger logger = LoggerFactory.getLogger(ValueExtractorWorker.class);
	
	private Map<String, String> values = new HashMap<>();

	@Override
	public WorkerInterface createWorker() {
		return new ValueExtractorWorker();
	}
	
	
	@Override
	public void configure(Map<String, ? extends Object> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		List<Object> valuesLocal = Configuration.ConfigurationMapUtil.children(configParams, "value");
		
		for(Object value : valuesLocal) {
			String id = Configuration.ConfigurationMapUtil.attribute(value, "id");
			String to = Configuration.ConfigurationMapUtil.attribute(value, "to");
			
			// Entries that lack either attribute are dropped.
			if(id == null || id.isEmpty() || to == null || to.isEmpty()) {
				// TODO warn
				continue;
			}
			
			// A repeated id keeps the last to value.
			values.put(id, to);
		}
		
	}
	

	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		
		// HashMap order decides which id runs first. A value stored for one id can be found by a
		// later id's search.
		for(String id : values.keySet()) {
			Object value = extract(id, parameter);
			
			if(value != null) {
				parameter.put(values.get(id), value);
				logger.info("extract value : " + id + "=" + value + ". save it as " + values.get(id) );
			}
		}
		
		return parameter;
	}

	
	private Object extract(String id, Map<String, Object> map) {
		
		// The current map's own key wins before its children are searched. Children are tried in
		// iteration order, so a deep hit in an earlier child beats a shallow one in a later child.
		Object object = map.get(id);
		if(object != null)
			return object;
		
		for(Object each : map.values()) {
			Object value = extract1(id, each);
			if(value != null)
				return value;
		}
		
		return null;
	}
	
	private Object extract(String id, Collection<Object> collection) {
	
		for(Object each : collection) {
			Object value = extract1(id, each);
			if(value != null)
				return value;
		}
		
		return null;
	}
	
	private Object extract(String id, Object[] array) {
	
		for(Object each : array) {
			Object value = extract1(id, each);
			if(value != null)
				return value;
		}
		
		return null;
	}
	
	/**
	 * Only non-empty maps, collections and arrays are searched. Any other value gives null.
	 */
	@SuppressWarnings("unchecked")
	private Object extract1(String id, Object obj) {
		if(obj instanceof Map) {
			if(!((Map<String, Object>) obj).isEmpty()) {
				return extract(id, (Map<String, Object>)obj);
			}
		} else if(obj instanceof Collection) {
			if(!((Collection<Object>) obj).isEmpty()) {
			return extract(id, (Collection<Object>)obj);
			}
		} else if(obj instanceof Object[]) {
			Object[] arrObj = (Object[])obj;
			if(arrObj.length > 0) {
				return extract(id, arrObj);
			}
		}
		
		return null;
	}
}
