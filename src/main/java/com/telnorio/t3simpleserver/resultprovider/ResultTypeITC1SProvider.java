/*
 * Builds an ITC1S service result from a raw result map, using named key pairs taken from
 * configuration. configure collects one entry per "parameter" element. Each entry holds a column
 * path and a table-data path, whose "||"-separated segments walk nested maps. appliable accepts a
 * successful result when, for every entry, some segment of each path is a top-level key;
 * getServiceResult resolves each path fully and groups both values under the entry's name. Entries
 * start empty, so configure must run first; with no entries, appliable passes a successful result
 * yet getServiceResult returns a failure content.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultTypeITC1SProvider implements ServiceResultProviderInterface, ServiceResultProviderFactoryInterface {
	/*
	 * use static logger object
	 */
	protected static final Logger logger = LoggerFactory.getLogger(ResultTypeITC1SProvider.class);

	/*
	 * static final String members
	 */
	protected static final String KEY_COLUMN = "column-data";
	protected static final String KEY_TABLE = "table-data";
	protected static final String KEY_NAME = "name";

	/*
	 * non-static members
	 */
	private Set<ProviderKeyEntry> providerKeyEntries = new HashSet<>();

	/**
	 * Returns a fresh instance with no entries, so configuration is not shared between the
	 * providers this factory creates.
	 */
	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new ResultTypeITC1SProvider();
	}

	@Override
	public void configure(Map<String, ?> configParams) {
		List<Object> children = ConfigurationMapUtil.children(configParams, "parameters");
		for (Object child : children) {
			List<Object> parameterList = ConfigurationMapUtil.children(child, "parameter");
			for (Object eachParameter : parameterList) {
				String keyTable = ConfigurationMapUtil.attribute(eachParameter, KEY_TABLE);
				String keyColumn = ConfigurationMapUtil.attribute(eachParameter, KEY_COLUMN);
				// Only an exact empty string skips a parameter; a null value passes this check and
				// reaches the constructor, which calls trim() on it.
				if ("".equals(keyTable) || "".equals(keyColumn)) {
					continue;
				}
				String name = ConfigurationMapUtil.attribute(eachParameter, KEY_NAME);
				ProviderKeyEntry providerKeyEntry = new ProviderKeyEntry(name, keyColumn, keyTable);
				providerKeyEntries.add(providerKeyEntry);
			}
		}
	}

	private boolean containsAny(Collection<?> collection, String[] targets) {
		for (String each : targets) {
			if (collection.contains(each)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		if (success) {
			Set<String> resultKeySet = result.keySet();
			for (ProviderKeyEntry each : providerKeyEntries) {
				// Only top-level keys are tested, and one segment is enough: column path
				// "data||cols" passes with a top-level "data" or "cols" key, even if the nested
				// lookup fails later.
				if (!containsAny(resultKeySet, each.getColumnKeys())
						|| !containsAny(resultKeySet, each.getTableDataKeys())) {
					logger.warn("cannot find columnKey ({}) or tableDataKey({}) into Result", each.getColumnKey(),
							each.getTableDataKey());
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode,
			String resultMessage) {
		Map<String, Object> columnNTabledataMap = new HashMap<>();
		List<String> names = new ArrayList<>();
		// Names follow HashSet iteration order, which is not fixed; two entries sharing one name
		// leave a single map value but put the name twice in the list.
		for (ProviderKeyEntry each : providerKeyEntries) {
			String name = each.getName();

			String[] columnKeys = each.getColumnKeys();
			Object columnDataObj = extract(result, columnKeys, 0);

			String[] tableDataKeys = each.getTableDataKeys();
			Object tableDataObj = extract(result, tableDataKeys, 0);

			// An entry with an unresolved path is dropped with a warning, and the other entries
			// still contribute.
			if (columnDataObj == null || tableDataObj == null) {
				logger.warn("cannot find columnData or tableData by columnKey - {} : tableKey - {}",
						Arrays.toString(columnKeys), Arrays.toString(tableDataKeys));
				continue;
			}

			Map<String, Object> eachDataSet = new HashMap<String, Object>();
			eachDataSet.put("COLUMNS_1", columnDataObj);
			eachDataSet.put("TABLEDATA", tableDataObj);

			columnNTabledataMap.put(name, eachDataSet);
			names.add(name);
		}

		if (names.isEmpty() || columnNTabledataMap.isEmpty()) {
			return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL",
					"cannot make find columns or tabledata");
		}
		// The caller's success flag, code and message pass through unchanged; success is not
		// checked here.
		return ServiceResultContentOperator.createITC1STypeContent(success, resultCode, resultMessage, names,
				columnNTabledataMap);
	}

	/**
	 * Resolves one segment per call, starting at index i: keys ["data","cols"] on
	 * {data={cols=[a,b]}} reads the map under "data", recurses with index 1 and returns [a,b]
	 * because that is the last segment.
	 */
	private Object extract(Map<String, Object> result, String[] columnKeys, int i) {
		int lastIdx = columnKeys.length - 1;
		if (lastIdx < i) {
			return null;
		}

		String key = columnKeys[i];
		Object object = result.get(key);
		if (object == null) {
			return null;
		}

		if (lastIdx == i) {
			return object;
		}

		// A non-map value before the last segment yields null instead of a cast failure.
		if (!(object instanceof Map)) {
			return null;
		}

		return extract((Map<String, Object>) object, columnKeys, ++i);
	}

	static class ProviderKeyEntry {
		/**
		 * Escaped because split takes a regex, in which a bare "|" matches empty text.
		 */
		private static final String KEY_DELIMETER = "\\|\\|";

		private final String columnKey;
		private final String tableDataKey;

		private final String[] columnKeys;
		private final String[] tableDataKeys;

		private final String name;

		public ProviderKeyEntry(String name, String columnKey, String tableDataKey) {
			super();

			// Only the whole string is trimmed, so "data || cols" splits to ["data ", " cols"].
			this.columnKey = columnKey.trim();
			this.tableDataKey = tableDataKey.trim();
			this.name = name.trim();

			this.columnKeys = this.columnKey.split(KEY_DELIMETER);
			this.tableDataKeys = this.tableDataKey.split(KEY_DELIMETER);
		}

		public String getColumnKey() {
			return columnKey;
		}

		public String getTableDataKey() {
			return tableDataKey;
		}

		public String getName() {
			return name;
		}

		public String[] getColumnKeys() {
			return columnKeys;
		}

		public String[] getTableDataKeys() {
			return tableDataKeys;
		}

	}
}
