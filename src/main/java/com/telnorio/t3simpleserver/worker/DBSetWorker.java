/*
 * Runs each configured query id in sequence as a data-changing statement through its data handler
 * and puts the setData return value under the query id in a copy of the parameter map. It uses the
 * parent's query lookup and the same QUERY_PARAM-<id> fallback to QUERY_PARAM, but uses no thread
 * pool and does not check DATA_LOADED.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DBSetWorker extends DBSelectionWorker {
	
	@Override
	public WorkerInterface createWorker() {
		return new DBSetWorker();
	}
	
	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		
		Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");
		
		Map<String, Object> standardQueryParameters = (Map<String, Object>) messageContents.get("QUERY_PARAM");
		
		Map<String, Object> result = new HashMap<String, Object>();

		result.putAll(parameter);

		Map<String, String> queryInfoLocal = getQueryInfo(parameter);
		
		for (Map.Entry<String, String> entry : queryInfoLocal.entrySet()) {
			String queryId = entry.getKey();
			
			Map<String, Object> queryParameters = (Map<String, Object>) messageContents.get(getQueryParameterKey(queryId));
			if (queryParameters == null) {
				queryParameters = standardQueryParameters;
			}
			
			// The statement text is built from the query id and parameters before the data handler
			// is checked.
			String excuteQuery = getDataSourceManager()
					.getQuery(queryId, parameter, queryParameters, standardQueryParameters, messageContents);
			logger.debug("execute query: {}", excuteQuery);
			
			JdbcDataHandler jdbcDataHandler = this.getQueryDataSourceRelation(parameter).get(queryId);
			if (jdbcDataHandler == null) {
				// A query id with no data handler gets an empty list and is not flagged as a
				// failure.
				result.put(queryId, new ArrayList<Object[]>());
			}
			else {
				try {
					result.put(queryId, jdbcDataHandler.setData(excuteQuery));
				}
				catch (DataHandlerException e) {
					logger.error(ExceptionUtils.getStackTrace(e));
					// The loop goes on after a failure, and each later failure replaces the result
					// message; nothing in this method sets success back to true.
					setSuccess(false);
					setResultMessage("[" + queryId + "] " + e.getMessage());
				}
			}
		}
		
		return result;
	}
}
