/*
 * Joins a secondary table onto a master table by matching key columns, and stores the merged
 * columns and rows under the master's data key. configure reads the data keys, the key columns and
 * the optional append columns, and it must run before work. Each table comes either from a service
 * result map under its data key, read through ServiceResultContentOperator, or from the
 * <key>_TABLEDATA and <key>_COLUMN entries an earlier worker left. Both tables and the column
 * lists go to TC1MergenceUtil.merge. When the secondary table is missing, the master is written
 * back unchanged.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.ConfigurationException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TC1MergenceWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(TC1MergenceWorker.class);
	
	private static final String RESULT_KEY_TABLEDATA = "_TABLEDATA";
	private static final String RESULT_KEY_COLUMN = "_COLUMN";
	
	private String masterDataKey;
	private String[] masterKeyColumns;
	
	private String secondDataKey;
	private String[] secondKeyColumns;
	
	private String[] targetColumns;
	private String[] targetToColumns;
	
	private String resultTo;

	@SuppressWarnings("unchecked")
	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		Map<String, ?> masterInfo = (Map<String, ?>) configParams.get("master");
		
		Map<String, ?> masterDataKeyInfo = (Map<String, ?>) masterInfo.get("data-key");
		masterDataKey = (String) masterDataKeyInfo.get("data-key");
		
		Map<String, ?> masterColumnsInfo = (Map<String, ?>) masterInfo.get("key-columns");
		String keyColumns = (String) masterColumnsInfo.get("key-columns");
		// Master keys are split on bare commas, so "a, b" gives "a" and " b". The secondary keys
		// below are trimmed around each comma.
		masterKeyColumns = keyColumns.split(",");
		
		
		Map<String, ?> secondInfo = (Map<String, ?>) configParams.get("secondary");
		
		secondDataKey = (String) ((Map<String, ?>) secondInfo.get("data-key")).get("data-key");
		
		keyColumns = (String) ((Map<String, ?>) secondInfo.get("key-columns")).get("key-columns");
		secondKeyColumns = keyColumns.trim().split("\\s*,\\s*");
		
		
		Map<String, ?> appendColmnsInfos = (Map<String, ?>) secondInfo.get("append-columns");
		// append-columns is optional. If it is left null, work derives the targets from the
		// secondary columns.
		if( appendColmnsInfos != null ) {
			String targetColumnInfos = (String) appendColmnsInfos.get("append-columns");
			targetColumns = targetColumnInfos.split(",");
		}

		Map<String, ?> appendColmnsToInfos = (Map<String, ?>) secondInfo.get("append-columns-to");
		if( appendColmnsToInfos != null ) {
			String targetToColumnInfos = (String) appendColmnsToInfos.get("append-columns-to");
			targetToColumns = targetToColumnInfos.split(",");
		}
		
		// The result replaces the master's own _COLUMN and _TABLEDATA entries.
		resultTo = masterDataKey;
	}
	

	@SuppressWarnings("unchecked")
	@Override	
	public Map<String, Object> work(Map<String, Object> parameter) {
		
		// Keys pair up by position, so the counts must match. On a mismatch no result entries are
		// written.
		if( masterKeyColumns.length != secondKeyColumns.length ) {
			setSuccess(false);
			return parameter;
		}
		
		// With 3 targets and 2 destinations, the destinations become the 3 target names, and the
		// field keeps this for later calls.
		if( targetColumns != null && targetToColumns != null ) {
			if( targetColumns.length != targetToColumns.length ) {
				// TODO warn log targetColumns, targetToColumns size mismatch;
				targetToColumns = targetColumns;
			}
		}
		
		List<List<Object>> masterTableData;
		List<Object> masterColumnData;
		
		Map<String, Object> master = (Map<String, Object>) parameter.get(this.masterDataKey);
		if( master != null ) {
			try {
				masterTableData = ServiceResultContentOperator.getTableData(master);
				masterColumnData = ServiceResultContentOperator.getColumn1(master);
			}
			catch (ServiceResultContentException e) {
				// An unreadable master returns the parameter unchanged, with no result entries, and
				// fails the worker.
				logger.warn(e.getMessage());
				setSuccess(false);
				return parameter;
			}
		} else {
			masterTableData = (List<List<Object>>)parameter.get(this.masterDataKey + RESULT_KEY_TABLEDATA);
			masterColumnData = (List<Object>)parameter.get(this.masterDataKey + RESULT_KEY_COLUMN);
		
		}
		
		List<List<Object>> secondTableData;
		List<Object> secondColumnData;
		
		Map<String, Object> second = (Map<String, Object>) parameter.get(this.secondDataKey);
		if( second != null ) {
			try {
				secondTableData = ServiceResultContentOperator.getTableData(second);
				secondColumnData = ServiceResultContentOperator.getColumn1(second);
			}
			catch (ServiceResultContentException e) {
				logger.warn(e.getMessage());
				
				// An unreadable secondary leaves the success flag as it is and passes the master
				// through under the result keys.
				parameter.put(resultTo + RESULT_KEY_COLUMN, masterColumnData);
				parameter.put(resultTo + RESULT_KEY_TABLEDATA, masterTableData);
				return parameter;
			}
			
		} else {
			secondTableData = (List<List<Object>>)parameter.get(this.secondDataKey + RESULT_KEY_TABLEDATA);
			secondColumnData = (List<Object>)parameter.get(this.secondDataKey + RESULT_KEY_COLUMN);
		}
		
		
		// A missing secondary table, from either source, also passes the master through.
		if( secondTableData == null ) {
			parameter.put(resultTo + RESULT_KEY_COLUMN, masterColumnData);
			parameter.put(resultTo + RESULT_KEY_TABLEDATA, masterTableData);
			return parameter;
		}
		
		
		// Without append-columns, every secondary column that is not a key column is appended, e.g.
		// 5 columns and 2 keys give 3 targets.
		if( targetColumns == null || targetColumns.length == 0 ) {
			
			targetColumns = new String[secondColumnData.size()];
			
			int idx = 0;
			for( Object column : secondColumnData ) {
				// Compares with equals against the trimmed secondary key names.
				if( ArrayUtils.contains(this.secondKeyColumns, column) )
					continue;
				
				targetColumns[idx] = (String) column;
				idx++;
			}
			// Drops the null slots left by skipped key columns. A non-empty derived list stays in
			// the field, so later calls reuse it instead of reading the columns again.
			targetColumns = Arrays.copyOf(targetColumns, idx);
		}
		
		// Without append-columns-to, each appended column keeps its secondary name.
		if( targetToColumns == null || targetToColumns.length == 0 )
			targetToColumns = targetColumns;
		
		TC1MergenceUtil.TC1 masterTC1 = new TC1MergenceUtil.TC1(masterTableData, masterColumnData);
		TC1MergenceUtil.TC1 secondTC1 = new TC1MergenceUtil.TC1(secondTableData, secondColumnData);
		TC1MergenceUtil.TC1 merge = TC1MergenceUtil.merge(masterTC1, secondTC1, masterKeyColumns, secondKeyColumns, targetColumns, targetToColumns);
		
		// Stored under the same suffixed keys that the fallback branch reads, so a later worker
		// can take this result as its input.
		parameter.put(resultTo + RESULT_KEY_COLUMN, merge.getColumn());
		parameter.put(resultTo + RESULT_KEY_TABLEDATA, merge.getData());
		
		return parameter;
	}


	@Override
	public WorkerInterface createWorker() {
		return new TC1MergenceWorker();
	}
}
