/*
 * Builds IMTC1 content, which needs both a map part and a column/table part from one service
 * result. configure keeps only parameters that name column and table keys plus a map key or data
 * keys, and stores them in this class's own sorted set. appliable and getServiceResult walk that
 * set by step and then configuration order. If no entry supplies both lists, the result is a
 * failing I-type content.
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

/**
 * -T3Platform의 IMTC1의 ServiceResultContentOperator.createIMTC1TypeContent를 문제없이 생성하기 위해서는
 *  어떤 서비스 결과가 들어오더라도(MapData라고 하더라도) List 형태의 컬럼(column-data)과 테이블 데이터(table-data)를 만들어 낼 수 있어야 한다.
 * -이 Provider는 ResultTypeITC1Provider를 확장하여 사용한다.
 * 
 */
public class ResultTypeIMTC1Provider extends ResultTypeITC1Provider {

	/**
	 * This set is separate from the parent's, which stays empty here because configure is
	 * overridden. Same-step entries keep the order of the configuration, as in the parent.
	 */
	private SortedSet<IMTCProviderKeyEntry> providerKeyEntries = new TreeSet<IMTCProviderKeyEntry>();

	/**
	 * The new instance starts with no entries and must be configured on its own.
	 */
	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new ResultTypeIMTC1Provider();
	}

	@Override
	public void configure(Map<String, ?> configParams) {
		List<Object> children = Configuration.ConfigurationMapUtil.children(configParams, ResultTypeIMProvider.ELEMENT_PARAMETERS);

		for (Object child : children) {
			List<Object> parameterList = Configuration.ConfigurationMapUtil.children(child, ResultTypeIMProvider.ELEMENT_PARAMETER);
			for (Object eachParameter : parameterList) {
				// Column and table attribute names come from the parent's protected constants;
				// element and map attribute names come from ResultTypeIMProvider.
				String keyTable = Configuration.ConfigurationMapUtil.attribute(eachParameter, KEY_TABLE);
				String keyColumn = Configuration.ConfigurationMapUtil.attribute(eachParameter, KEY_COLUMN);
				
				// Both the column key and the table key are required before the map part is read.
				if("".equals(keyTable) || "".equals(keyColumn))
					continue;
				
				String keyMap = Configuration.ConfigurationMapUtil.attribute(eachParameter, ResultTypeIMProvider.KEY_MAP);
				String keysData = Configuration.ConfigurationMapUtil.attribute(eachParameter, ResultTypeIMProvider.KEYS_DATA);
				
				// The map part also needs a map key or data keys, as in ResultTypeIMProvider.
				if("".equals(keyMap) && "".equals(keysData))
					continue;

				String stepString = Configuration.ConfigurationMapUtil.attribute(eachParameter, "step");
				int step = 0;
				// A missing or non-numeric step becomes 0, so such entries sort before entries
				// with a positive step.
				if (NumberUtil.isNumberString(stepString))
					step = NumberUtil.toInteger(stepString);

				// The column key and table key go first because the parent entry's constructor
				// takes them in that order.
				IMTCProviderKeyEntry providerKeyEntry = new IMTCProviderKeyEntry(keyColumn, keyTable, step, keyMap, keysData);
				providerKeyEntries.add(providerKeyEntry);
			}
		}
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		// A null result is answered here, before any key lookup.
		if (!success || result == null)
			return false;

		for (IMTCProviderKeyEntry each : providerKeyEntries) {
			if (result.containsKey(each.getColumnKey()) && result.containsKey(each.getTableDataKey())) {
				// An entry applies only when both list keys are present together with its map key
				// or all of its data keys.
				if(result.containsKey(each.getMapKey()) || each.existAllDataKeys(result)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode, String resultMessage) {
		List<Object> columns = null;
		List<List<Object>> tableData = null;
		Map<String, Object> mapData = new HashMap<String, Object>();

		for (IMTCProviderKeyEntry each : providerKeyEntries) {
			if (result.containsKey(each.getColumnKey()) && result.containsKey(each.getTableDataKey())) {
				// Both lists are kept even if this entry's map part then fails and the loop
				// continues. A later match overwrites them; if none matches, the last pair found
				// is used with an empty map.
				columns = (List<Object>) result.get(each.getColumnKey());
				tableData = (List<List<Object>>) result.get(each.getTableDataKey());
				
				if(result.containsKey(each.getMapKey())) {
					// Unchecked cast: the value under the map key must be a Map.
					mapData = (Map<String, Object>)result.get(each.getMapKey());
					break;
				} else {
					if(!each.existAllDataKeys(result))
						continue;
					
					// Copies only the listed keys into the fresh map, as in ResultTypeIMProvider.
					for(String eachDataKey : each.getDataKeys()) {
						mapData.put(eachDataKey, result.get(eachDataKey));
					}
					break;
				}
			}
		}
		
		// Both lists are non-null only if at least one entry had both its column key and its table
		// key in the result.
		if(columns != null && tableData != null) {
			return ServiceResultContentOperator.createIMTC1TypeContent(success, resultCode, resultMessage, mapData, columns, tableData);
		}
		
		// No entry supplied both lists, so the content is marked as failed whatever success was.
		return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL", "cannot make find columns or tabledata");
	}
	
	/**
	 * Adds a map key and data keys to the parent entry. columnKey and tableDataKey pass to the
	 * parent in that order, and ordering is the parent's.
	 */
	static class IMTCProviderKeyEntry extends ProviderKeyEntry {
		private final String mapKey;
		private final String[] dataKeys;

		public IMTCProviderKeyEntry(String columnKey, String tableDataKey, int step, String mapKey, String dataKeys) {
			super(columnKey, tableDataKey, step);
			this.mapKey = mapKey;
			// An empty data-keys attribute becomes null, which existAllDataKeys treats as no
			// match.
			this.dataKeys = !"".equals(dataKeys) ? StringUtil.split2Array(dataKeys, ",") : null;
		}
		
		public String getMapKey() {
			return this.mapKey;
		}
		
		public String[] getDataKeys() {
			return this.dataKeys;
		}

		/**
		 * True only when the data-key list is set and the target holds every listed key.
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
