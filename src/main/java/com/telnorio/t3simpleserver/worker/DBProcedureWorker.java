/*
 * Runs each configured stored procedure in turn against its data source and copies OUT values and
 * any returned table into the work parameters. configure stores the data source manager and the
 * procedure definitions. For each procedure, work turns the parameter definitions into ordered IN
 * values taken from the message contents, plus OUT SQL types and result keys. It then calls the
 * data handler once, or once per row when a list in the message carries the IN ids. When the
 * transaction attribute is true, all calls for one procedure share one connection; an optional
 * rollback-check OUT value decides commit or rollback, and the connection is closed in the finally
 * block. Failures are gathered per procedure id and summarized in the worker's success flag,
 * result code and message.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.ConnectionKey;
import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.data.JdbcDataHandler.ProcedureExecutionResult;
import com.telnorio.t3series.data.RDBMSType;
import com.telnorio.t3series.data.SqlType;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.ObjectUtil;
import com.telnorio.t3simpleserver.data.DataSourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the worker and its own factory; createWorker returns a new instance that has not
 * been configured.
 */
public class DBProcedureWorker extends AbstractWorker implements WorkerFactoryInterface {

	
	private static final Logger logger = LoggerFactory.getLogger(DBProcedureWorker.class);

	/**
	 * Element and attribute names read from the configuration tree procedures → procedure →
	 * parameters → parameter.
	 */
	public final static String ELEMENT_PROCEDURES = "procedures";
	public final static String ELEMENT_PROCEDURE = "procedure";
	public final static String ELEMENT_PARAMETERS = "parameters";
	public final static String ELEMENT_PARAMETER = "parameter";
	public final static String ATTRIBUTE_ID = "id";
	public final static String ATTRIBUTE_DATASOURCE_ID = "data-source-id";
	public final static String ATTRIBUTE_TRANSACTION = "transaction";
	public final static String ATTRIBUTE_ROLLBACK = "rollback";
	public final static String ATTRIBUTE_PARAM_TYPE = "param-type";
	public final static String ATTRIBUTE_PARAM_ID = "param-id";
	/**
	 * Number of numbered IN ids that one list-expanding parameter produces.
	 */
	public final static String ATTRIBUTE_PARAM_CNT = "param-cnt";
	public final static String ATTRIBUTE_TARGET = "target";
	public final static String ATTRIBUTE_SQL_TYPE = "sql-type";
	public final static String ATTRIBUTE_RESULT_KEY = "result-key";
	/**
	 * The "to" attribute gives an alias that replaces the default spId_key name of an OUT value,
	 * or the spId prefix of the cursor's column and table keys.
	 */
	public final static String ATTRIBUTE_RESULT_KEY_ALIAS = "to";
	public final static String ATTRIBUTE_ROLLBACK_CHECK = "rollback-check";

	protected static final String VALUE_SQL_TYPE_IN = "IN";
	protected static final String VALUE_SQL_TYPE_OUT = "OUT";

	/**
	 * Suffixes appended to the procedure id, or to the cursor alias, to form the keys for the
	 * column-name list and the row list.
	 */
	protected static final String RESULT_KEY_TABLEDATA = "_TABLEDATA";
	protected static final String RESULT_KEY_COLUMN = "_COLUMN";

	/**
	 * Optional key in each row of an expanded list that says which numbered parameter the row
	 * fills; a row without it takes the previous seq plus one.
	 */
	protected static final String PARAMETER_SEQ = "SEQ";
	
	protected DataSourceManager dataSourceManager;
	/**
	 * Stays null when the configuration has no procedures element, and work then reports
	 * RESULT_CODE_NOTHING.
	 */
	protected List<Object> procedureList;
	
	
	@Override
	public void configure(Map<String, ? extends Object> configParams) throws ConfigurationException {
		super.configure(configParams);
		dataSourceManager = 
				ConfigParameterUtil.getDataSourceManager(configParams);
		Object proceduresObj = 
				ConfigurationMapUtil.firstChild(configParams, ELEMENT_PROCEDURES);
		if (proceduresObj != null) {
			procedureList = ConfigurationMapUtil.children(proceduresObj, ELEMENT_PROCEDURE);
		}
	}
	
	
	@Override
	public WorkerInterface createWorker() {
		return new DBProcedureWorker();
	}
	
	
	/**
	 * Returns the same workParams map it was given, with OUT values and table data added under
	 * per-procedure keys.
	 */
	@Override
	public Map<String, Object> work(Map<String, Object> workParams) {
		
		if (procedureList == null) {
			setSuccess(false);
			setResultCode("RESULT_CODE_NOTHING");
			setResultMessage("No stored procedure to execute.");
			return workParams;
		}
		
		// messageContents is read and written throughout the loop: expanded ids are added and OUT
		// values are stored under their result keys. A procedure later in the list can therefore
		// read an earlier procedure's OUT value as an IN parameter when the ids match.
		Map<Object, Object> messageContents = WorkerParameterUtil.getMessageContentsToMap(workParams);

		// Keyed by procedure id, so a second failure of the same id replaces the first; success
		// becomes true as soon as any one procedure completes.
		Map<String, String> failureInfos = new HashMap<String, String>();
		boolean success = false;

		for (Object procedureObj : procedureList) {

			String spId = ConfigurationMapUtil.attribute(procedureObj, ATTRIBUTE_ID);
			String dsId = ConfigurationMapUtil.attribute(procedureObj, ATTRIBUTE_DATASOURCE_ID);
			// Transaction mode defaults to false, so without this attribute each call goes through
			// the handler's own connection.
			boolean transactionable = ObjectUtil.toBoolean(
					ConfigurationMapUtil.attribute(procedureObj, ATTRIBUTE_TRANSACTION, ATTRIBUTE_ROLLBACK), false);

			// An unknown data source id falls back to the default data source; only when that is
			// also missing is the procedure recorded as failed and skipped.
			JdbcDataHandler dh = dataSourceManager.getDataSource(dsId);
			if (dh == null) {
				dh = dataSourceManager.getDefaultDatasource();
				
				if (dh == null) {
					failureInfos.put(spId, "Not found '" + dsId + "' data source");
					continue;
				}
			}
			
			// spOutParams and spResultKeys grow together, so index i in both refers to the same
			// OUT parameter; the alias map is keyed by result key, or by "CURSOR" for the cursor
			// alias.
			List<String> spInParamIds = new ArrayList<String>();
			List<SqlType> spOutParams = new ArrayList<SqlType>();
			List<String> spResultKeys = new ArrayList<String>();
			Map<String, String> spResultKeyAliasts = new HashMap<>();
			String rollbackCheckResultKey = null;
			
			Object parametersObj = 
					ConfigurationMapUtil.firstChild(procedureObj, ELEMENT_PARAMETERS);
			
			if (parametersObj != null) {
				
				for (Object parameterObj : ConfigurationMapUtil.children(parametersObj, ELEMENT_PARAMETER)) {
					String paramType = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_PARAM_TYPE);
					String paramId = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_PARAM_ID);

					// IN parameters store only their id here; the value is looked up in the
					// message contents when the call is built.
					if (VALUE_SQL_TYPE_IN.equalsIgnoreCase(paramType)) {
						spInParamIds.add(paramId);
					}
					else if (VALUE_SQL_TYPE_OUT.equalsIgnoreCase(paramType)) {
						String sqlType = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_SQL_TYPE);
						SqlType parseType = SqlType.parseType(sqlType);
						// cursor OUT parameters are only registered for Oracle; other databases return the result set directly
						if (RDBMSType.ORACLE == dh.getType() || RDBMSType.ORACLE_2 == dh.getType() || parseType != SqlType.CURSOR) {
							spOutParams.add(parseType);
	
							String resultKey = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_RESULT_KEY);
							spResultKeys.add(resultKey);
							
							// Only the first OUT parameter flagged with rollback-check is used for
							// the commit decision; later flags are ignored.
							if (rollbackCheckResultKey == null) {
								rollbackCheckResultKey = findRollbackCheckKey(resultKey, parameterObj);
							}

							
							String resultAlias = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_RESULT_KEY_ALIAS);
							if (resultAlias != null && resultAlias.isEmpty() == false) {

								// A cursor alias names the table outputs rather than an OUT value,
								// so it is stored under "CURSOR" and read again when the column
								// and table keys are built.
								if (parseType == SqlType.CURSOR) {
									spResultKeyAliasts.put(SqlType.CURSOR.name(), resultAlias);
								}
								else {
									spResultKeyAliasts.put(resultKey, resultAlias);
								}
							}

						}
						else {
							// A cursor on a database other than Oracle registers no OUT slot, but
							// its alias still renames the column and table keys; an empty alias is
							// stored here yet ignored later by the isEmpty check.
							String resultAlias = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_RESULT_KEY_ALIAS);
							if (resultAlias != null) {
								spResultKeyAliasts.put(SqlType.CURSOR.name(), resultAlias);
							}
						}
					}
					else {
						// expands a list found under the target key into a fixed number of numbered IN parameters
						String target = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_TARGET);
						
						// param-cnt must be present and numeric: Integer.parseInt otherwise throws
						// NumberFormatException, which the DataHandlerException handler below does
						// not catch.
						int count = Integer.parseInt(ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_PARAM_CNT));
						
						if (messageContents.containsKey(target)) {
							Object value = messageContents.get(target);
							// When target holds something other than a List, no IN ids are added
							// for this parameter.
							if (value instanceof List) {
								Map<Integer, Object> dataMap = new HashMap<Integer, Object>();
								List<Map<String, Object>> iterableValues = (List<Map<String, Object>>) value;
								// Example: rows [{SEQ:3, x:a}, {x:b}] with param-id x give dataMap
								// {3:a, 4:b}, and with count 4 the ids x1..x4 get null, null, a,
								// b. A duplicate seq overwrites the earlier row.
								int seq = 0;
								for (Map<String, Object> valueMap : iterableValues) {
									if (valueMap.containsKey(PARAMETER_SEQ)) {
										seq = ObjectUtil.toInteger(valueMap.get(PARAMETER_SEQ));
									}
									else {
										seq++;
									}
									
									dataMap.put(seq, valueMap.get(paramId));
								}

								// Numbered ids start at 1 here; dataMap entries above count are
								// dropped.
								for (int i=1; i<=count; i++) {
									Object inValue = null;
									if (dataMap.isEmpty() == false && dataMap.containsKey(i)) {
										inValue = dataMap.get(i);
									}
									
									String newParamId = paramId + i;
									
									spInParamIds.add(newParamId);
									
									messageContents.put(newParamId, inValue);
								}
								messageContents.remove(target);
							}
						}
						else {
							// When target is missing, count null entries are added as paramId0
							// through paramId(count-1), numbered from 0 rather than 1.
							for (int i=0; i<count; i++) {
								String newParamId = paramId + i;
								
								spInParamIds.add(newParamId);

								messageContents.put(newParamId, null);
							}
						}
					}
				}
			}
			
			// Stays null unless the procedure is transactional; the catch and finally blocks test
			// it before rolling back or closing.
			ConnectionKey connectivity = null;
			
			try {
				List<Map<String, Object>> iterableValues = null;
				Object[] inParams = null;
				if (spInParamIds.isEmpty()) {
					// With no parameter definitions, the IN values come from message keys that
					// start with the procedure id.
					inParams = findInParamsFromMessage(spId, messageContents).toArray();
				}
				else {
					// A non-null list switches execution below into one call per row.
					iterableValues = findIterableValue(messageContents, spInParamIds);
				
					inParams = new Object[spInParamIds.size()];
					for (int i=0; i<spInParamIds.size(); i++) {
						String paramId = spInParamIds.get(i);
						
						Object inValueFromMessage = messageContents.get(paramId);
						
						inParams[i] = inValueFromMessage;
					}
				}
				
				
				// Both arrays follow the order of spOutParams; cursor slots keep a null result
				// key, so they never produce an OUT output key further down.
				int[] outSqlTypes = new int[spOutParams.size()];
				String[] outResultKeys = new String[spOutParams.size()];
				
				for (int i=0; i<spOutParams.size(); i++) {
					SqlType sqlType = spOutParams.get(i);

					int type = sqlType.getTypeNumber();
					if (sqlType != SqlType.CURSOR) {
						outSqlTypes[i] = type;
						outResultKeys[i] = spResultKeys.get(i);
					}
					else {
						outSqlTypes[i] = type;
					}
				}

				if (transactionable) {
					// The connection is opened inside the try, so the finally block closes it even
					// when a call fails.
					connectivity = dh.openConnection();
				}
				
				// In per-row mode only the last call's result is kept, and that result drives the
				// commit decision and the outputs.
				ProcedureExecutionResult procedureResult = null;

					if (iterableValues != null) {
						for (Map<String, Object> valueMap : iterableValues) {
							Object[] newInParams = new Object[spInParamIds.size()];
							for (int i=0; i<spInParamIds.size(); i++) {
								String paramId = spInParamIds.get(i);
								
								Object inValue = valueMap.get(paramId);

								// A value in the row takes precedence; a null in the row falls
								// back to the message value under the same id.
								newInParams[i] = inValue != null ? inValue : messageContents.get(paramId);
							}

							logger.info("execute a stored procedure: {}, IN: {}", spId, Arrays.toString(newInParams));
							
							if (transactionable) {
								procedureResult = dh
										.executeProcedure(connectivity, spId, transactionable, newInParams, outResultKeys, outSqlTypes);
								// In transactional mode the loop stops at the first row whose
								// rollback-check value is false, and the check below then rolls
								// back every row run so far. Non-transactional runs execute all
								// rows without a check.
								if (checkRollbackKey(procedureResult, rollbackCheckResultKey) == false) {
									break;
								}
							}
							else {
								procedureResult = dh
										.executeProcedure(spId, transactionable, newInParams, outResultKeys, outSqlTypes);
							}
						}
					}
					else {
						logger.info("execute a stored procedure: {}, IN: {}", spId, Arrays.toString(inParams));
						
						if (transactionable) {
							procedureResult = dh.executeProcedure(connectivity, spId, transactionable, inParams, outResultKeys, outSqlTypes);
						}
						else {
							procedureResult = dh.executeProcedure(spId, transactionable, inParams, outResultKeys, outSqlTypes);
						}
					}
					
					// A true rollback-check value, or no configured check, commits the shared
					// connection; otherwise every call on it is rolled back.
					if (transactionable) {
						if (checkRollbackKey(procedureResult, rollbackCheckResultKey)) {
							dh.commit(connectivity);
						}
						else {
							dh.rollback(connectivity);
						}
					}
					
					// Empty defaults make sure the column and table keys are written even when the
					// procedure returns no result set.
					List<Object> tableColumns = new ArrayList<Object>();
					List<List<Object>> tableData = new ArrayList<List<Object>>();
					if (procedureResult != null) {
						Object[] columns = procedureResult.getColumnData();
						if (columns != null) {
							tableColumns = Arrays.asList(columns);
						}

						List<Object[]> data = procedureResult.getTableData();
						if (data != null) {
							tableData = ArrayUtil.asListOfList(data);
						}
						
						if (procedureResult.getOutParamDataSize() > 0) {
							
							for (String key : outResultKeys) {
								if (key != null) {
									
									// Example: procedure P1 with OUT key RET is stored as P1_RET,
									// or under its alias when "to" was given.
									String resultKey = spId + "_" + key;
									String alias = spResultKeyAliasts.get(key);
									if (alias != null) {
										resultKey = alias;
									}
									
									Object outValue = procedureResult.getOutParamData(key);
									workParams.put(resultKey, outValue);
									
									messageContents.put(resultKey, outValue);
									
									if (key.equals(rollbackCheckResultKey)) {
										// The rollback-check value is also exposed under the fixed
										// key _SP_SUCCESS_.
										workParams.put("_SP_SUCCESS_", outValue);
									}
								}
							}
							
							if (logger.isDebugEnabled()) {
								logger.debug("{} outparam key: {}", spId, ArrayUtils.toString(outResultKeys));
							}
						}
					}
					
					// Example: procedure P1 writes P1_COLUMN and P1_TABLEDATA; with cursor alias
					// list it writes list_COLUMN and list_TABLEDATA.
					String columnKey = spId + RESULT_KEY_COLUMN;
					String alias = spResultKeyAliasts.get(SqlType.CURSOR.name());
					if (alias != null && alias.isEmpty() == false) {
						columnKey = alias + RESULT_KEY_COLUMN;
					}
					workParams.put(columnKey, tableColumns);
					
					String tableKey = spId + RESULT_KEY_TABLEDATA;
					if (alias != null && alias.isEmpty() == false) {
						tableKey = alias + RESULT_KEY_TABLEDATA;
					}
					workParams.put(tableKey, tableData);
					
					logger.info("{} row size: {}", spId, tableData.size());
					success = true;
			}
			catch (DataHandlerException e) {
				// A failed rollback is only logged, so the original error is still the one
				// recorded for this procedure.
				if (transactionable && connectivity != null) {
					try {
						dh.rollback(connectivity);
					}
					catch (DataHandlerException rollbackException) {
						logger.warn(ExceptionUtils.getStackTrace(rollbackException));
					}
				}
				
				failureInfos.put(spId, e.getMessage());
				
				logger.error("Couldn't execute the procedure '{}' - {}", spId, e.getMessage());
				logger.error(ExceptionUtils.getStackTrace(e));
			}
			finally {
				// Runs for every transactional procedure that opened a connection, after a commit,
				// a rollback or an exception.
				if (transactionable && connectivity != null) {
					try {
						dh.closeConnection(connectivity);
					}
					catch (DataHandlerException e) {
						logger.error(ExceptionUtils.getStackTrace(e));
					}
				}
			}
		}
		
		// Any single failure makes the whole work call fail; the message tells a partial success
		// (at least one procedure ran) apart from a total failure.
		if (failureInfos.isEmpty()) {
			setSuccess(true);
			setResultCode("RESULT_CODE_SUCCESS");
			setResultMessage("execute stored procedures success");
		}
		else {
			setSuccess(false);
			setResultCode("RESULT_CODE_FAIL");
			
			String failureMessage = makeFailureMessage(failureInfos);
			
			if (success) {
				setResultMessage("execute stored procedures success. several executions fails : " + failureMessage);
			}
			else {
				setResultMessage("execute stored procedures fail : " + failureMessage);
			}
		}

		return workParams;
	}
	
	
	/**
	 * Joins entries as "[id] message" with no separator, in HashMap iteration order; returns null
	 * for an empty map.
	 */
	protected String makeFailureMessage(Map<String, String> failureInfos) {
		
		String failureMessage = null;
		if (failureInfos.isEmpty() == false) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : failureInfos.entrySet()) {
				sb.append("[").append(entry.getKey()).append("] ");
				sb.append(entry.getValue());
			}
			failureMessage = sb.toString();
		}

		return failureMessage;
	}
	
	
	// returns the first non-empty list in the message whose first row holds any of the IN parameter ids
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> findIterableValue(Map<Object, Object> messageContents, List<String> spInParamIds) {
		
		// Any exception, such as a ClassCastException when list elements are not maps, yields null
		// and therefore a single execution. When several lists match, the iteration order of the
		// map decides which one is used.
		try {
		
			for (Object value : messageContents.values()) {
				if (value instanceof List) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) value;
					if (list.isEmpty() == false) {
						Map<String, Object> map = list.get(0);
						for (String inParam : spInParamIds) {
							if (map.containsKey(inParam)) {   
								return list;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			return null;
		}
		
		return null;
	}
	

	/**
	 * Turns a plain java.util.Date into a java.sql.Timestamp with the same milliseconds;
	 * java.sql.Date, Timestamp and all other values are returned unchanged.
	 */
	protected Object checkDataType(Object inParam) {
		if (!(inParam instanceof java.sql.Timestamp) && !(inParam instanceof java.sql.Date) && inParam instanceof java.util.Date) {
			long milisecond = ((java.util.Date) inParam).getTime();
			return new java.sql.Timestamp(milisecond);
		}
		
		return inParam;
	}

	
	/**
	 * Collects every message value whose key starts with spId, ordered by a string sort of the
	 * keys, so P1_10 comes before P1_2. Each key is cast to String, so a non-String key throws
	 * ClassCastException.
	 */
	@Deprecated
	protected List<Object> findInParamsFromMessage(String spId, Map<Object, Object> messageContents) {

		List<Object> inList = new ArrayList<Object>();

		List<String> paramInKeys = null;
		for (Object paramKey : messageContents.keySet()) {
			String paramKeyStr = (String) paramKey;
			if (paramKeyStr.startsWith(spId)) {
				if (paramInKeys == null) {
					paramInKeys = new ArrayList<String>();
				}

				paramInKeys.add(paramKeyStr);
			}
		}
		
		if (paramInKeys != null) {
			Collections.sort(paramInKeys);

			Object inParam = null;
			for (String paramKey : paramInKeys) {
				inParam = messageContents.get(paramKey);
				
				inList.add(inParam);
			}
		}

		return inList;
	}
	
	
	/**
	 * Returns the OUT result key when that parameter's rollback-check attribute converts to true,
	 * and null otherwise.
	 */
	protected String findRollbackCheckKey(String resultKey, Object parameterObj) {
		
		String rollbackCheck = ConfigurationMapUtil.attribute(parameterObj, ATTRIBUTE_ROLLBACK_CHECK);
		if (rollbackCheck != null && ObjectUtil.toBoolean(rollbackCheck)) {
			return resultKey;
		}
		else {
			return null;
		}
	}
	
	/**
	 * With no check key the result is always true. Otherwise the OUT value is converted to boolean
	 * with true as the default, so the call commits unless that value reads as false.
	 */
	protected boolean checkRollbackKey(ProcedureExecutionResult procedureResult, String rollbackCheckResultKey) {
		if (rollbackCheckResultKey == null) {
			return true;
		}
		
		Object outParamData = procedureResult.getOutParamData(rollbackCheckResultKey);
		return ObjectUtil.toBoolean(outParamData, true);
	}

}
