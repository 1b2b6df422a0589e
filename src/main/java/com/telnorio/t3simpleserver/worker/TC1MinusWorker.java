/*
 * Combines a master and a secondary table by their key columns through TC1MergenceUtil.minus, and
 * stores the resulting columns and rows under the master's data key. configure reads both data
 * keys and both key column lists, and it must run before work. Each table is read from a service
 * result map under its data key or, when that entry is absent, from the <key>_TABLEDATA and
 * <key>_COLUMN entries an earlier worker left. The operation itself sits in workUtil, so a
 * subclass can change it and keep the loading and storing.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.ConfigurationException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TC1MinusWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(TC1MinusWorker.class);
	
	private static final String RESULT_KEY_TABLEDATA = "_TABLEDATA";
	private static final String RESULT_KEY_COLUMN = "_COLUMN";
	
	private String masterDataKey;
	private String[] masterKeyColumns;
	
	private String secondDataKey;
	private String[] secondKeyColumns;
	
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
		masterKeyColumns = keyColumns.split(",");
		
		
		Map<String, ?> secondInfo = (Map<String, ?>) configParams.get("secondary");
		
		secondDataKey = (String) ((Map<String, ?>) secondInfo.get("data-key")).get("data-key");
		
		keyColumns = (String) ((Map<String, ?>) secondInfo.get("key-columns")).get("key-columns");
		// Both key lists are split on bare commas with no trimming, so spaces stay part of the
		// names.
		secondKeyColumns = keyColumns.split(",");
		
		// Results replace the master's _COLUMN and _TABLEDATA entries.
		resultTo =  masterDataKey;
	}
	

	@SuppressWarnings("unchecked")
	@Override	
	public Map<String, Object> work(Map<String, Object> parameter) {
		
		// Keys pair up by position. Unequal counts fail the worker before any table is read.
		if( masterKeyColumns.length != secondKeyColumns.length ) {
			setSuccess(false);
			return parameter;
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
				logger.warn("master : {}", e.getMessage());
				setSuccess(false);
				return parameter;
			}
		} else {
			// When neither the map nor these entries exist, both stay null and are passed on as
			// they are.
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
				// A failure reading either table returns the parameter with no result entries and
				// fails the worker. The master is not passed through here.
				logger.warn("second : {}", e.getMessage());
				setSuccess(false);
				return parameter;
			}
			
		} else {
			secondTableData = (List<List<Object>>)parameter.get(this.secondDataKey + RESULT_KEY_TABLEDATA);
			secondColumnData = (List<Object>)parameter.get(this.secondDataKey + RESULT_KEY_COLUMN);
		}
		
		
		TC1MergenceUtil.TC1 masterTC1 = new TC1MergenceUtil.TC1(masterTableData, masterColumnData);
		TC1MergenceUtil.TC1 secondTC1 = new TC1MergenceUtil.TC1(secondTableData, secondColumnData);
		// Goes through the overridable hook rather than calling minus directly.
		TC1MergenceUtil.TC1 result = workUtil(masterTC1, secondTC1, masterKeyColumns, secondKeyColumns);
		
		parameter.put(resultTo + RESULT_KEY_COLUMN, result.getColumn());
		// Written under the suffixed keys that the fallback branch reads, so a following worker
		// can chain on this result.
		parameter.put(resultTo + RESULT_KEY_TABLEDATA, result.getData());
		return parameter;
	}
	
	/**
	 * Default operation. It receives the key arrays from configure unchanged.
	 */
	protected TC1MergenceUtil.TC1 workUtil(TC1MergenceUtil.TC1 masterTC1, TC1MergenceUtil.TC1 secondTC1, String[] masterKeyColumns, String[] secondaryKeyColumns) {
		return TC1MergenceUtil.minus(masterTC1, secondTC1, masterKeyColumns, secondaryKeyColumns);
	}


	@Override
	public WorkerInterface createWorker() {
		return new TC1MinusWorker();
	}
}
