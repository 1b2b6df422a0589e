/*
 * Turns a service result that holds a column list and table rows into ITC1 content. configure
 * reads each parameter's "column-data" and "table-data" key names and an optional step into
 * entries ordered by step and then creation order. appliable checks only that both keys are
 * present for some entry. getServiceResult further needs both values to be Lists, and otherwise
 * returns failing I-type content. ResultTypeIMTC1Provider reuses the constants, the logger and the
 * entry class.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.NumberUtil;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultTypeITC1Provider implements ServiceResultProviderInterface, ServiceResultProviderFactoryInterface {
	/**
	 * Static and protected, so the subclass logs through this same logger.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(ResultTypeITC1Provider.class);
	
	public static final String ELEMENT_PARAMETERS = "parameters";
	public static final String ELEMENT_PARAMETER = "parameter";
	
	/**
	 * Protected so ResultTypeIMTC1Provider reads the same attribute names.
	 */
	protected static final String KEY_COLUMN = "column-data";
	protected static final String KEY_TABLE = "table-data";

	/**
	 * Entries compare by step, and entries of the same step keep the order of the configuration.
	 */
	private SortedSet<ProviderKeyEntry> providerKeyEntries = new TreeSet<ProviderKeyEntry>();
	
	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		// The new instance starts with no entries and must be configured on its own.
		return new ResultTypeITC1Provider();
	}

	@Override
	public void configure(Map<String, ?> configParams) {
		List<Object> children = Configuration.ConfigurationMapUtil.children(configParams, ResultTypeITC1Provider.ELEMENT_PARAMETERS);
		for (Object child : children) {
			List<Object> parameterList = Configuration.ConfigurationMapUtil.children(child, ResultTypeITC1Provider.ELEMENT_PARAMETER);
			for (Object eachParameter : parameterList) {
				String keyTable = Configuration.ConfigurationMapUtil.attribute(eachParameter, KEY_TABLE);
				String keyColumn = Configuration.ConfigurationMapUtil.attribute(eachParameter, KEY_COLUMN);
				
				// Both attributes are required; a parameter missing either is skipped.
				if("".equals(keyTable) || "".equals(keyColumn))
					continue;
				
				String stepString = Configuration.ConfigurationMapUtil.attribute(eachParameter, "step");
				// A missing or non-numeric step becomes 0.
				int step = 0;
				if (NumberUtil.isNumberString(stepString))
					step = NumberUtil.toInteger(stepString);

				ProviderKeyEntry providerKeyEntry = new ProviderKeyEntry(keyColumn, keyTable, step);
				providerKeyEntries.add(providerKeyEntry);
			}
		}
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		if(success) {
			for(ProviderKeyEntry each : providerKeyEntries) {
				// Only key presence is tested here, so a result can pass this check and still get
				// failing content from getServiceResult when a value is not a List.
				if(result.containsKey(each.getColumnKey()) && result.containsKey(each.getTableDataKey())) {
					return true;
				} else {
					// Logged for each entry passed over before a match, so one call can log
					// several warnings.
					logger.warn("Not found : config columnKey: {} config datakey: {} result Keyset: {}",new Object[]{each.getColumnKey(), each.getTableDataKey(), result.keySet()});
				}
			}
		}
		
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode, String resultMessage) {
		
		for(ProviderKeyEntry each : providerKeyEntries) {
			// instanceof is also false for null values, so a key mapped to null is passed over.
			if(result.containsKey(each.getColumnKey()) && result.containsKey(each.getTableDataKey())
					&& result.get(each.getColumnKey()) instanceof List && result.get(each.getTableDataKey()) instanceof List) {
				return ServiceResultContentOperator.createITC1TypeContent(success, resultCode, resultMessage, (List<Object>) result.get(each.getColumnKey()),
						(List<List<Object>>) result.get(each.getTableDataKey()));
			}
			// Logged for each entry passed over, whether its keys were missing or its values were
			// not Lists.
			logger.warn("column or tabledata is not List");
		}
		
		// Reached when no entry had two List values; the content is marked as failed whatever
		// success was.
		return ServiceResultContentOperator.createITypeContent(false,  "RESULT_CODE_FAIL", "cannot make find columns or tabledata");
	}
	
	static class ProviderKeyEntry implements Comparable<ProviderKeyEntry> {
		/**
		 * Static and atomic, and shared with the IMTC1 subclass's entries, so every entry gets its
		 * own increasing number.
		 */
		private static final AtomicInteger ORDER = new AtomicInteger();
		private final String columnKey;
		private final String tableDataKey;
		private final int step;
		private final int order = ORDER.getAndIncrement();

		public ProviderKeyEntry(String columnKey, String tableDataKey, int step) {
			this.columnKey = columnKey;
			this.tableDataKey = tableDataKey;
			this.step = step;
		}

		/**
		 * Because each entry has its own order number, two distinct entries never compare equal,
		 * and the TreeSet keeps entries even when their keys and steps are identical.
		 */
		@Override
		public int compareTo(ProviderKeyEntry o) {
			if (this.step < o.step)
				return -1;
			else if (this.step > o.step)
				return 1;

			return Integer.compare(this.order, o.order); // equal steps: the one made first comes first
		}

		public String getColumnKey() {
			return columnKey;
		}
		
		public String getTableDataKey() {
			return tableDataKey;
		}
	}

}
