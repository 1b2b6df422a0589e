/*
 * Exposes the server's expected license values as a flat key-to-value map under MAPDATA in the
 * parameter map. configure fetches the ExpectedValueAbstract object from the information
 * container, and work turns each LicenseItem into one map entry. If the values are missing, or
 * reading them throws IOException, the worker fails with RESULT_CODE_LICENSE_INVALID.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.license.ExpectedValueAbstract;
import com.telnorio.t3series.license.LicenseItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValueWorker extends AbstractWorker implements WorkerFactoryInterface{
	private static final Logger logger = LoggerFactory.getLogger(LicenseValueWorker.class);
	
	private ExpectedValueAbstract licenseValues;
	
	public WorkerInterface createWorker() {
		return new LicenseValueWorker();
	}
	
	public void configure(Map<String,?> configParams) throws ConfigurationException {
		
		SingleInformationContainer informationContainer =  ConfigParameterUtil.getInformationContainer(configParams);
		
		if(informationContainer!=null){
			this.licenseValues = (ExpectedValueAbstract)informationContainer.getInformation("LICENSE_VALUES");
		}
	}

	public Map<String, Object> work(Map<String, Object> parameter) {
		if(licenseValues==null){
			setSuccess(false);
			String serviceResultMessage = "cannot find server license values";
			setResultCode("RESULT_CODE_LICENSE_INVALID");
			logger.warn(serviceResultMessage);
			setResultMessage(serviceResultMessage);

			return parameter;
		}
		
		Map<String,Object> licenseValueResult = new HashMap<String,Object>();
		try {
			List<LicenseItem> licenseItems = this.licenseValues.getExpectedValues();

			String key = null;
			Object value = null;
			// A duplicate key overwrites the earlier item's value. HashMap keeps no item order.
			for(LicenseItem item : licenseItems){
				key = item.getKey();
				value = item.getValue();
			
				licenseValueResult.put(key, value);
			}
			
			setSuccess(true);
			setResultCode("RESULT_CODE_SUCCESS");

			// MAPDATA is put only on success, so on failure the parameter map has no MAPDATA
			// entry.
			parameter.put("MAPDATA", licenseValueResult);
		} catch (IOException e) {
			setSuccess(false);
			setResultCode("RESULT_CODE_LICENSE_INVALID");
			// The message is the exception's toString joined directly to its message, with no
			// separator.
			setResultMessage(e+e.getMessage());
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
		return parameter;
	}
}
