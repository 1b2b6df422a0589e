/*
 * Runs every configured selection query concurrently and stores column names and rows in a copy of
 * the parameter map. If the message contents flag DATA_LOADED as true, the copy is returned
 * unchanged. Otherwise each query id takes its own QUERY_PARAM-<id> parameters, or the shared
 * QUERY_PARAM, and is built into a DataSelectionQuery that runs on a fixed pool sized to the
 * processor count. The pool is shut down and awaited before the results are summarized, and the
 * result and failure maps are synchronized because pool threads write to them.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.ObjectUtil;
import com.telnorio.t3simpleserver.data.DataSelectionQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSelectionWorker extends DBWorkerAbstract implements WorkerFactoryInterface {
	protected final Logger logger = LoggerFactory.getLogger(DBSelectionWorker.class);
	
	private static final String RESULT_KEY_TABLEDATA = "_TABLEDATA";
	private static final String RESULT_KEY_COLUMN = "_COLUMN";
	private static final String DATA_LOADED = "DATA_LOADED";
	
	/**
	 * Created when first needed and shut down at the end of each work call, so the next call
	 * builds a new pool.
	 */
	protected ExecutorService executorService;

	@Override
	public WorkerInterface createWorker() {
		return new DBSelectionWorker();
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		// Expects the message contents under init-parameter; a missing entry causes a
		// NullPointerException on the next line.
		Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");
		Map<String, Object> standardQueryParameters = (Map<String, Object>) messageContents.get("QUERY_PARAM");
		
		// written concurrently by the query tasks
		Map<String, Object> result = Collections.synchronizedMap(new HashMap<String, Object>());
		result.putAll(parameter);
		
		boolean skip = messageContents.containsKey(DATA_LOADED) && ObjectUtil.toBoolean(messageContents.get(DATA_LOADED));
		if (skip) {
			return result;
		}

		Map<String, String> queryInfoLocal = getQueryInfo(parameter);
		Map<String, String> failureInfos = Collections.synchronizedMap(new HashMap<String, String>());

		boolean success = false;

		for (final Map.Entry<String, String> entry : queryInfoLocal.entrySet()) {
			final String queryId = entry.getKey();
			
			Map<String, Object> queryParameters = (Map<String, Object>) messageContents.get(getQueryParameterKey(queryId));
			if (queryParameters == null) {
				queryParameters = standardQueryParameters;
			}
			
			final JdbcDataHandler jdbcDataHandler = getQueryDataSourceRelation(parameter).get(queryId);

			// A missing data handler is only logged and skipped, so it does not count as a failure
			// in the summary.
			if (jdbcDataHandler == null) {
				logger.warn("data handler is not defined for query id: {}", queryId);
				continue;
			}

			String queryString = queryInfoLocal.get(queryId);
			if (queryString == null) {
				failureInfos.put(queryId, "can not find query statement that is defined to the query id");
				continue;
			}

			final DataSelectionQuery selectionQuery = getDataSourceManager()
					.createDataSelectionQuery(jdbcDataHandler, queryString, parameter, queryParameters, standardQueryParameters,
							messageContents);

			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						// Passes null as the first argument and the fetch size configured for this
						// query id.
						boolean queryResult = selectionQuery.make(null, getFetchSize(queryId));
						
						if (queryResult) {
							Object[] columns = selectionQuery.columns();
							List<Object[]> data = selectionQuery.data();
							
							// Output keys use the alias: for example, alias users gives
							// users_COLUMN and users_TABLEDATA.
							String aliasId = DBSelectionWorker.this.getAlias(queryId);

							if (logger.isInfoEnabled()) {
								logger.info("{} DATA SIZE: {}", aliasId, data.size());
								logger.info("{} COLUMN NAME: {}", aliasId, Arrays.toString(columns));
							}

							result.put(aliasId + RESULT_KEY_COLUMN, Arrays.asList(columns));
							result.put(aliasId + RESULT_KEY_TABLEDATA, ArrayUtil.asListOfList(data));
						} 
						else {
							failureInfos.put(queryId, "selection query does not exist.");
						}

					} 
					catch (DataHandlerException e) {
						failureInfos.put(queryId, e.getMessage());
						logger.warn(ExceptionUtils.getStackTrace(e));
					}
				}
			};
			
			if (executorService == null || executorService.isShutdown()) {
				executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			}
			
			executorService.execute(task);
		}

		if (executorService != null) {
			executorService.shutdown();
			try {
				// Waits with no practical limit; on interrupt, shutdownNow cancels the remaining
				// tasks, so the result can be partial.
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} 
			catch (InterruptedException e) {
				executorService.shutdownNow();
			}
		}

		// Partial success means at least one query did not fail. For example, three queries with
		// one failure yield the "several executions fails" message.
		if (failureInfos.size() != queryInfoLocal.size()) {
			success = true;
		}

		if (failureInfos.size() == 0) {
			this.setSuccess(true);
			this.setResultCode("SUCCESS");
		} else {
			this.setSuccess(false);
			this.setResultCode("RESULT_CODE_FAIL");
		}

		String failMessage = null;
		if (failureInfos.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : failureInfos.entrySet()) {
				sb.append("[").append(entry.getKey()).append("] ");
				sb.append(entry.getValue());
			}
			failMessage = sb.toString();
		}

		if (failureInfos.size() == 0) {
			setResultMessage("execute selection query success");
		}
		else if (success) {
			setResultMessage("execute selection query success. several executions fails : " + failMessage);
		} 
		else {
			setResultMessage("execute selection query fail : " + failMessage);
		}

		return result;
	}
	
	/**
	 * For example, query id q1 gives QUERY_PARAM-q1.
	 */
	protected String getQueryParameterKey(String queryId) {
		return "QUERY_PARAM" + "-" + queryId;
	}

}
