/*
 * Runs one merge query per configured query id and reports how many succeeded. For each id it
 * looks up the JDBC handler and chooses the values to bind. It builds a DataMergenceQuery through
 * the data source manager and executes it with set(null). Exceptions and invalid queries are
 * recorded per id instead of stopping the loop. The worker succeeds only when no id fails.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3simpleserver.data.DataMergenceQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DBMergenceWorker extends DBSelectionWorker implements WorkerFactoryInterface {
	
	public WorkerInterface createWorker() {
		return new DBMergenceWorker();
	}
	
	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		@SuppressWarnings("unchecked")
		Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");
		Object standardQueryParametersObj = messageContents.get("QUERY_PARAM");
		Map<String, Object> standardQueryParameters = new HashMap<String, Object>();
		// Only a Map under QUERY_PARAM replaces the empty default; any other value leaves it
		// empty.
		if(standardQueryParametersObj instanceof Map) {
			standardQueryParameters = (Map<String, Object>) standardQueryParametersObj;
		} else if(standardQueryParametersObj instanceof List) {

		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		boolean success = false;
		
		Map<String, String> failureInfos = new HashMap<String, String>();
		Map<String, String> queryInfoLocal = getQueryInfo(parameter);
		
		for(Map.Entry<String, String> entry : queryInfoLocal.entrySet()) {
			String queryId = entry.getKey();
			
			JdbcDataHandler jdbcDataHandler = getQueryDataSourceRelation(parameter).get(queryId);
			
			// An id without a data source is skipped and not counted as a failure.
			if(jdbcDataHandler == null) {
				result.put(queryId, new ArrayList<Object>());
				continue;
			}
			
			String key = getQueryParameterKey(queryId);
			
			// Values come from the message under the id's parameter key, then from the top-level
			// map, then fall back to QUERY_PARAM; with neither key present, the QUERY_PARAM map is
			// bound.
			Object values = messageContents.get(key);
			
			if(values == null) {
				values = parameter.get(key);
			}
			
			if(values == null) {
				values = standardQueryParameters;
			}
			
			List<Map<String,Object>> iterableValues = null;
			Map<String,Object> valueParam = Collections.<String,Object> emptyMap();

			// A List is passed as the list of value maps and a Map as the single value map;
			// anything else leaves the list null and the map empty.
			if(values instanceof List) {
				iterableValues = (List<Map<String,Object>>) values;
			} else if(values instanceof Map) {
				valueParam = (Map<String,Object>) values;
			} 
			
			DataMergenceQuery dataMergenceQuery =  getDataSourceManager().createDataMergenceQuery(jdbcDataHandler, getQuery(queryId, jdbcDataHandler, parameter), iterableValues, valueParam, parameter, standardQueryParameters, messageContents);

			if(dataMergenceQuery.isValid()) {
				try {
					dataMergenceQuery.set(null);
					success = true;
					continue;
				} catch(Exception e){
					failureInfos.put(queryId,e.getMessage());
					logger.warn(ExceptionUtils.getStackTrace(e));
					continue;
				}
			}

			logger.info("{} is not to run. will be skipped...", queryId);
			failureInfos.put(queryId, queryId + " is not to run. will be skipped...");
		}

		if(failureInfos.size() == 0) {
			setSuccess(true);
			setResultCode("SUCCESS");
		} else {
			setSuccess(false);
			setResultCode("RESULT_CODE_FAIL");
		}
		String failMessage = null;

		// Entries are joined as "[id] message" with no separator between them, e.g. "[q1]
		// timeout[q2] q2 is not to run. will be skipped..."; their order follows the HashMap.
		if(failureInfos.size() > 0) {
			StringBuilder sb = new StringBuilder();
			
			for(Map.Entry<String, String> entry : failureInfos.entrySet()) {
				sb.append("[").append(entry.getKey()).append("] ");
				sb.append(entry.getValue());
			}
			
			failMessage = sb.toString();
		}
		
		if(failureInfos.size() == 0) {
			setResultMessage("execute mergence query success");
		}
		else if(success) {
			setResultMessage("execute mergence query success. several executions fails : " + failMessage);
		} else {
			setResultMessage("execute mergence query fail : " + failMessage);
		}
		
		return parameter;
	}
	
	/**
	 * Subclasses can override this to supply the query text; by default it is looked up by id and
	 * handler.
	 */
	protected String getQuery(String queryId, JdbcDataHandler jdbcDataHandler, Map<String, Object> parameter) {
		return getDataSourceManager().getQuery(queryId, jdbcDataHandler);
	}
	
}
