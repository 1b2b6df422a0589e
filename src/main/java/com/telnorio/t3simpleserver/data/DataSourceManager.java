/*
 * Stores SQL text keyed by query id plus database type, resolves it against registered JDBC data
 * handlers, and passes the text and parameters to the selection and mergence query factories. A
 * lookup tries the handler's representative type first and then the DEFAULT entry, so one id can
 * hold a generic query with per-database overrides. Data handlers live in a DataHandlerManager,
 * and the default one is found through the alias keys "ENGINE"/"DEFAULT". The deprecated
 * parameter-map overload of getQuery substitutes ${name} placeholders as text and strips [ ... ]
 * optional segments.
 */
package com.telnorio.t3simpleserver.data;

import com.telnorio.t3series.data.DataHandler;
import com.telnorio.t3series.data.DataHandlerManager;
import com.telnorio.t3series.data.JdbcDataHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceManager {
	private Logger logger = LoggerFactory.getLogger(DataSourceManager.class);
	
	public static final String TYPE_DEFALUT 			= "DEFAULT";
	
	public static final String IDENTITY					= "DataSourceManager";

	private DataHandlerManager dataHandlerManager = new DataHandlerManager();
	/**
	 * Keys have the form "id#type", so addQuery("find", q) stores under "find#DEFAULT"; getQueries
	 * returns this same map rather than a copy.
	 */
	private Map<String, String> queryTub = new HashMap<>();

	public void addQuery(String id, String query) {
		addQuery(id, TYPE_DEFALUT, query);
	}
	/**
	 * for data base specific query
	 * @param id query id
	 * @param type data base type
	 * @param query
	 */
	public void addQuery(String id, String type, String query) {
		// A second call with the same id and type replaces the earlier text.
		this.queryTub.put(querykey(id, type), query);//$NON-NLS-1$
	}
	

	public String getQuery(String queryId) {
		// The cast selects the handler overload; with a null handler only the "#DEFAULT" entry can
		// be found.
		return getQuery(queryId, (JdbcDataHandler)null);
	}

	private String querykey(String id, String type) {
		return id + "#" + type;
	}

	/**
	 * Example: if the handler's representative type prints as T, "q1#T" is tried, then
	 * "q1#DEFAULT"; if both are absent it logs a warning and returns null.
	 */
	public String getQuery(String queryId, JdbcDataHandler dataHandler) {
		String type = TYPE_DEFALUT;
		if(dataHandler != null) {
			type = dataHandler.getType().getRepresentativeType().toString();
		}
		String query = queryTub.get(querykey(queryId, type));
		if(query == null) {
			query = queryTub.get(querykey(queryId, TYPE_DEFALUT));
		}
		
		if(query == null) {
			logger.warn("({}) query not found : {}",type, queryId);
		}
		return query;
	}
	
	@SuppressWarnings("unchecked")
	@Deprecated
	public String getQuery(String queryId, Map<String, Object>... queryParameters) {
		String query = getQuery(queryId);
		
		// A missing query is returned as null without organizing, so callers must check for null.
		return (query == null) ? query : organizeQuery(query, queryParameters);
	}
	
	/**
	 * Returns null when the data source id is not registered or no query text exists for its type
	 * or DEFAULT.
	 */
	public DataMergenceQuery createDataMergenceQuery(String datasourceId, String queryId, List<Map<String, Object>> parameterList, Map<String, Object>... parameters) {
		JdbcDataHandler dataSource = getDataSource(datasourceId);
		String queryString = getQuery(queryId, dataSource);
		if(queryString != null && dataSource != null) {
			return createDataMergenceQuery(dataSource, queryString, parameterList, parameters);
		} else {
			return null;
		}
	}
	
	public DataMergenceQuery createDataMergenceQuery(JdbcDataHandler datasource, String query, List<Map<String, Object>> parameterList, Map<String, Object>... parameters) {
		return DataMergenceQuery.createDataMergenceQuery(datasource, query, parameterList, parameters);
	}
	
	public DataSelectionQuery createDataSelectionQuery(String datasourceId, String queryId, Map<String, Object>... parameters) {
		JdbcDataHandler dataSource = getDataSource(datasourceId);
		String queryString = getQuery(queryId, dataSource);
		if(queryString != null && dataSource != null) {
			return createDataSelectionQuery(dataSource, queryString, parameters);
		} else {
			return null;
		}
	}
	
	public DataSelectionQuery createDataSelectionQuery(JdbcDataHandler datasource, String query, Map<String, Object>... parameters) {
		return DataSelectionQuery.createDataSelectionQuery(datasource, query, parameters);
	}
	
	public Map<String, String> getQueries() {
		return queryTub;
	}
	
	public void addDataSource(String id, JdbcDataHandler handler) {
		dataHandlerManager.addDataHandler(handler);
	}
	
	public JdbcDataHandler getDataSource(String id) {
		return (JdbcDataHandler) dataHandlerManager.lookup(id);
	}
	
	public Set<String> getDataSourceIds() {
		return dataHandlerManager.getDataHandlers().keySet();
	}
	
	public void debug() {
		logger.debug("query map : {}", queryTub);
	}
	
	public void setDefaultDatasourceId(String defaultDatasourceId) {
		// The alias keys here must match the ones getDefaultDatasource looks up with.
		dataHandlerManager.setAlias(defaultDatasourceId, "ENGINE", "DEFAULT");
	}
	
	public JdbcDataHandler getDefaultDatasource() {
		return (JdbcDataHandler) dataHandlerManager.lookupWithAlias("ENGINE",  "DEFAULT");
	}
	
	public Map<String, Map<String, Object>> getDatasourceInformation() {
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String,Object>>();
		
		// Ids whose lookup yields null are skipped, so the result can have fewer entries than
		// there are ids.
		for(String key : dataHandlerManager.getDataHandlerIds()) {
			DataHandler dataHandler = dataHandlerManager.lookup(key);
			if(dataHandler != null) {
				result.put(key, dataHandler.getDataSourceInformation());
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private String organizeQuery(String query, Map<String, Object>... queryParameterMaps) {
		
		if(query == null) {
			return ""; //$NON-NLS-1$
		} else if(queryParameterMaps == null || queryParameterMaps.length == 0) {
			// With no parameters, each bracketed segment that still holds a placeholder is
			// dropped, and the remaining brackets are then removed; "WHERE 1=1 [AND a = ${a}] [AND
			// b = 2]" becomes "WHERE 1=1  AND b = 2".
			query = query.replaceAll("[\\[]([^\\[\\]]+)[\\$\\{]([^\\[\\]]+)[\\}]([^\\[\\]]*)[\\]]", ""); //$NON-NLS-1$
			query = query.replaceAll("\\[", ""); //$NON-NLS-1$
			query = query.replaceAll("\\]", ""); //$NON-NLS-1$
			return query;
		} else {
			String sql = query;

			Map<String,String> targets = new HashMap<String, String>();
			// Matches ${name} only when the name has no '$', '{' or '.'; the map keeps each
			// distinct name once, and String.replace later replaces every occurrence.
			Matcher m = Pattern.compile("\\$\\{[^\\$\\{.]*\\}").matcher(query); //$NON-NLS-1$

			while (m.find()) {
				 String findValue = m.group();
				 String value = findValue.substring(2, findValue.length() - 1);

				targets.put(value, findValue);
			}

			for(String key : targets.keySet()) {
				Object value = null;

				// Maps are searched in argument order, null maps are skipped, and the first
				// non-null value wins.
				for(Map<String, Object> map : queryParameterMaps) {
					if(map == null) {
						continue;
					}
					value = map.get(key);

					if(value == null) {
						continue;
					}

					break;
				}

				if(value != null) {
					// The value is inserted as text through String.valueOf with no quoting; ${id}
					// with id=7 becomes 7.
					sql = sql.replace(targets.get(key), String.valueOf(value));
				} else {
					// An unresolved placeholder stays in the text; if it sits inside brackets, the
					// strip below removes that whole segment.
					logger.error("DBWorkerAbstract organizeQuery : replace value not found"); //$NON-NLS-1$
				}
			}

			sql = sql.replaceAll("[\\[]([^\\[\\]]+)[\\$\\{]([^\\[\\]]+)[\\}]([^\\[\\]]*)[\\]]", ""); //$NON-NLS-1$
			sql = sql.replaceAll("\\[", ""); //$NON-NLS-1$
			sql = sql.replaceAll("\\]", ""); //$NON-NLS-1$

			return sql;
		}
	}
}
