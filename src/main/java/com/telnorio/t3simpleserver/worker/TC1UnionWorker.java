/*
 * Concatenates the rows of several earlier results that share one column list, and publishes them
 * under DATA and COLUMN_NAME. configure reads a comma-separated list of result names. work then
 * looks up <name>_TABLEDATA and <name>_COLUMN for each name, in order.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TC1UnionWorker extends AbstractWorker implements WorkerFactoryInterface {
	protected final Logger logger = LoggerFactory.getLogger(TC1UnionWorker.class);
	
	private static final String RESULT_KEY_TABLEDATA = "_TABLEDATA";
	private static final String RESULT_KEY_COLUMN = "_COLUMN";
	
	private String[] unionTargets;

	@SuppressWarnings("unchecked")
	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		Map<String, ?> unionInfos = (Map<String, ?>)configParams.get("union-data");
		String unionInfo = (String)unionInfos.get("union-data");
		
		// Spaces around the commas are dropped. split drops trailing empty parts, so "a," gives
		// one target.
		unionInfo = unionInfo.trim();
		unionTargets = unionInfo.split("\\s*,\\s*");
		
		if( logger.isInfoEnabled() ) {
			logger.info("unionTarget : {}", ArrayUtils.toString(unionTargets));
		}
	}


	@SuppressWarnings("unchecked")
	@Override	
	public Map<String, Object> work(Map<String, Object> parameter) {
		
		// A union needs two or more names. With fewer, the worker fails and writes nothing.
		if( unionTargets.length < 2 ) {
			setSuccess(false);
			return parameter;
		}
		
		List<Object> basisColumnData = null;
		List<List<Object>> unionTableData = null;

		for( String unionTarget : unionTargets ) {
			
			List<List<Object>> tableData = (List<List<Object>>)parameter.get(unionTarget + RESULT_KEY_TABLEDATA);
			List<Object> columnData = (List<Object>)parameter.get(unionTarget+ RESULT_KEY_COLUMN);
			
			if( basisColumnData == null ) {
				basisColumnData = columnData;
				// The first target's row list is itself the accumulator, so addAll also grows that
				// entry in the parameter map.
				unionTableData = tableData;
			} else if( !basisColumnData.equals(columnData) ) {
				logger.warn("column info mismatch : {}", unionTarget);
			} else {
				unionTableData.addAll(tableData);
			}
		}
		
		parameter.put("DATA", unionTableData);
		parameter.put("COLUMN_NAME", basisColumnData);
		
		return parameter;
	}


	@Override
	public WorkerInterface createWorker() {
		return new TC1UnionWorker();
	}
}
